package com.belrazo.mepwl.onboarding;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.login.LoginPage;
import standin.Host;

/**
 * The app on a tablet held in landscape. The login pages stay free to turn (a phone layout
 * locks them to portrait, OnBoardingActivity.setContentView), and signing in opens the home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-xhdpi")
public class TabletStartTest {

    @Test
    public void signsInOnATabletInLandscape() {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "o03-test"));
        host.tap("Agree");
        host.tap("Ok");
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.top().getRequestedOrientation());
        LoginPage.startNow(host);
        LoginPage.portal(host);
        host.type("login_email", "dana.reyes@example.com");
        host.type("login_password", "Harbor-Lights-42");
        host.tap("login_button");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }
}
