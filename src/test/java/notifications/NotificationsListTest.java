package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * B06: the Account tab's Updates opens the user's notifications; with none on the server the list
 * says so and there is nothing to dismiss.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsListTest {

    @Test
    public void updatesOpensTheNotificationsWithNothingToDismiss() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b06-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_updates_group");

        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.notifications_no_updates)));
        View dismissAll = host.top().getWindow().getDecorView().findViewById(R.id.btn_menu);
        assertFalse(dismissAll.isEnabled());
    }
}
