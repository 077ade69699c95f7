package app.binder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.Remote;
import app.chat.TestAccount;
import app.update.TracerManager;
import com.belrazo.isdk.BinderSdkConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A03, signing in with email and password, from the LOGIN request through the SDK bridge to the
 * signed-in session (backend: the stand-in core and its one account).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginInteractorImplTest {

    /** The stand-in core lives as long as the test JVM: sign out so later tests start signed out. */
    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void signsInWithTheAccountPasswordAndRefusesAWrongOne() throws IOException {
        Properties account = TestAccount.account();
        Remote.ApiClient sdk = TracerManager.getTracer();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        sdk.init(RuntimeEnvironment.getApplication(), config);
        List<String> results = new ArrayList<>();
        ResultCallback2<Void> callback = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                results.add("signed in");
            }

            @Override
            public void onError(int errorCode, String message) {
                results.add("error " + errorCode);
            }
        };
        String email = account.getProperty("email");

        new LoginInteractorImpl().updateMeetingSettings(email, null, "not-" + account.getProperty("password"),
                null, null, false, null, null, callback);
        shadowOf(Looper.getMainLooper()).idle();

        new LoginInteractorImpl().updateMeetingSettings(email, null, account.getProperty("password"),
                null, null, false, null, null, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error 400", "signed in"), results);
        assertEquals(Remote.ApiClient.UserState.ONLINE, sdk.getUserState());
        assertEquals(account.getProperty("name"), MyProfileInteractorImpl.getInstance().getPermissions().getName());
    }
}
