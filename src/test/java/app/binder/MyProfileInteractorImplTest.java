package app.binder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.Remote;
import app.chat.TestAccount;
import app.update.TracerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A16, logging out: the session interactor's unlink (LOGOUT, what MEPClient.unlink runs) ends the
 * signed-in session, and the client is no longer linked.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileInteractorImplTest {

    @Test
    public void unlinkSignsTheUserOut() throws IOException {
        TestAccount.signIn();
        Remote.ApiClient sdk = TracerManager.getTracer();
        assertEquals(true, sdk.isConnected());

        List<String> results = new ArrayList<>();
        MyProfileInteractorImpl.getInstance().unlink(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                results.add("unlinked");
            }

            @Override
            public void onError(int errorCode, String message) {
                results.add("error " + errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("unlinked"), results);
        assertEquals(Remote.ApiClient.UserState.NONE, sdk.getUserState());
        assertEquals(false, sdk.isConnected());
    }
}
