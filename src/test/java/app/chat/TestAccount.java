package app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.Remote;
import api.json.JsonRequest;
import app.binder.LoginInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;
import app.model.UserBinder;
import app.update.TracerManager;
import com.belrazo.isdk.BinderSdkConfig;
import flow.Invitees;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/** A test's session on the stand-in backend: sign in as its one account, open a workspace, sign out. */
public final class TestAccount {

    private TestAccount() {
    }

    /** The stand-in's accounts (stubs/host/standin/account.properties): the org's user and its client. */
    public static Properties account() throws IOException {
        Properties account = new Properties();
        try (Reader in = new FileReader("stubs/host/standin/account.properties")) {
            account.load(in);
        }
        return account;
    }

    public static void signIn() throws IOException {
        Properties account = account();
        Remote.ApiClient sdk = TracerManager.getTracer();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        sdk.init(RuntimeEnvironment.getApplication(), config);
        new LoginInteractorImpl().loginWithLocalUser(account.getProperty("email"), null, account.getProperty("password"),
                null, null, false, null, null, null);
        idle();
        assertEquals(Remote.ApiClient.UserState.ONLINE, sdk.getUserState());
    }

    /** The stand-in core lives for the whole test JVM: sign out so later tests start signed out. */
    public static void signOut() {
        JsonRequest logout = new JsonRequest("LOGOUT");
        logout.setRequestId(UUID.randomUUID().toString());
        TracerManager.getTracer().sendRequest(logout, null);
        idle();
    }

    /** A new workspace of the signed-in user, made as the app makes one (CREATE_BOARD). */
    public static UserBinder newWorkspace(String name) {
        List<UserBinder> created = new ArrayList<>();
        new UserBindersInteractorImpl().createBinder(name, collect(created));
        idle();
        assertEquals(1, created.size());
        return created.get(0);
    }

    /** A new workspace of the signed-in user (as newWorkspace) with the users of those emails invited as its members. */
    public static UserBinder newWorkspaceWith(String name, String... emails) {
        UserBinder workspace = newWorkspace(name);
        Invitees members = new Invitees();
        members.setEmails(new ArrayList<>(Arrays.asList(emails)));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, members, 200, null, false, false, collect(invited));
        idle();
        return workspace;
    }

    public static <T> ResultCallback2<T> collect(List<? super T> into) {
        return new ResultCallback2<T>() {
            @Override
            public void onResult(T result) {
                into.add(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("error " + errorCode + " " + message);
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
