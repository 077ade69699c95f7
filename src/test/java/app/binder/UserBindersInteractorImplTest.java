package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import api.Remote;
import api.json.JsonRequest;
import app.model.UserBinder;
import app.update.TracerManager;
import com.belrazo.isdk.BinderSdkConfig;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C01, starting a workspace: CREATE_BOARD through the binder interactor, then finding the user's
 * binder of the new board again (QUERY_USERBOARDS), and no binder for a board the user is not in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBindersInteractorImplTest {

    /** The stand-in core lives for the whole test JVM: sign out so later tests start signed out. */
    @After
    public void signOut() {
        JsonRequest logout = new JsonRequest("LOGOUT");
        logout.setRequestId(UUID.randomUUID().toString());
        TracerManager.getTracer().sendRequest(logout, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsAWorkspaceAndFindsItByItsBoardId() throws IOException {
        signIn();
        TransactionManager binders = new UserBindersInteractorImpl();
        List<UserBinder> created = new ArrayList<>();
        binders.createBinder("Project X", collect(created));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        String boardId = created.get(0).getBoardId();
        assertFalse(TextUtils.isEmpty(boardId));

        List<UserBinder> found = new ArrayList<>();
        binders.queryBinder(boardId, collect(found));
        binders.queryBinder("no-such-board", collect(found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.size());
        assertEquals(created.get(0).getId(), found.get(0).getId());
        assertNull(found.get(1));
    }

    private static ResultCallback2<UserBinder> collect(List<UserBinder> into) {
        return new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder result) {
                into.add(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("error " + errorCode + " " + message);
            }
        };
    }

    private static void signIn() throws IOException {
        Properties account = new Properties();
        try (Reader in = new FileReader("stubs/host/standin/account.properties")) {
            account.load(in);
        }
        Remote.ApiClient sdk = TracerManager.getTracer();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        sdk.init(RuntimeEnvironment.getApplication(), config);
        new LoginInteractorImpl().updateMeetingSettings(account.getProperty("email"), null, account.getProperty("password"),
                null, null, false, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Remote.ApiClient.UserState.ONLINE, sdk.getUserState());
    }
}
