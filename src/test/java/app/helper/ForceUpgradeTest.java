package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.quicklink.QuickLinkTest;

import standin.Host;
import standin.core.Core;

/**
 * The org's server demands a newer app than the one signing in (its minimum version above the
 * device's): the dashboard shows the update dialog (off Wi-Fi, as this device is, it may be put off
 * until Wi-Fi), and Update opens the org's download link in the store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForceUpgradeTest {

    @Test
    public void outdatedAppMustUpdateFromTheStore() {
        Core.get().setOrgProperty("min_app_version", "11.0");
        Core.get().setOrgTag("OrgConfig_DownloadLink_Android", "https://apps.example.com/harbor-client");
        QuickLinkTest.installAppFor("https");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a21-upgrade"),
                "stubs/host/standin/client-login.steps");

        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Required_update_available)));
        host.tap(host.top().getString(R.string.update_app));
        assertEquals(QuickLinkTest.OtherApp.class, host.top().getClass());
        assertEquals("https://apps.example.com/harbor-client", host.top().getIntent().getDataString());
    }

    /** While the core rebuilds the user's data after an upgrade, the app shows the upgrading screen; then the dashboard. */
    @Test
    public void dataUpgradeHoldsTheAppUntilDone() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a21-data"),
                "stubs/host/standin/client-login.steps");
        Core.get().upgradeUserData(false);
        host.away(1);
        assertEquals("DataUpgradingActivity", host.top().getClass().getSimpleName());

        Core.get().upgradeUserData(true);
        host.waitFor(3);
        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
    }
}
