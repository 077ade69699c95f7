package com.belrazo.mepsdk.internal.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/** B01: a client (external user) signs in and the main window is the dashboard, greeting them by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientDashboardTest {

    @Test
    public void clientSignsInToTheDashboard() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b01-test"),
                "stubs/host/standin/client-login.steps");
        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
        // The client account of the stand-in (client.name in account.properties), by first name.
        assertTrue(host.texts().toString(), host.texts().contains("Leo"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.dashboard_no_upcoming_meetings)));
    }
}
