package app.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;

import standin.Host;
import standin.core.Core;

/**
 * The org's subscription is cancelled (status 200, the billing system's) while Dana uses the app: when she comes
 * back to it, the portal-cannot-be-accessed dialog blocks it, and Log out signs her out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BillingExpiredTest {

    @Test
    public void cancelledSubscriptionBlocksThePortal() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a15-billing"));
        Core.get().setOrgProperty("subscription_status", 200);
        host.away(2);

        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Portal_cannot_be_accessed)));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Contact_Administrator)));
        host.tap(host.top().getString(R.string.Log_Out));
        assertNull(Core.get().signedInUser());
        assertEquals(host.texts().toString(), "OnBoardingActivity", host.top().getClass().getSimpleName());
    }
}
