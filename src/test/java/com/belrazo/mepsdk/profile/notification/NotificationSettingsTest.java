/*
 * Opens notification settings from the Account tab, picks the mentions-only option and saves.
 * After a wait, it checks that MainActivity is on top again and that the profile interactor's
 * permissions report a board notification level of 10.
 */
package com.belrazo.mepsdk.profile.notification;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.binder.MyProfileInteractorImpl;
import standin.Host;

/** The notification level chosen on the Account tab's settings is saved to the user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationSettingsTest {

    @Test
    public void mentionsOnlyIsSavedAsTheUsersNotificationLevel() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r06-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap(host.top().getString(R.string.l8_profile_notification_settings));
        assertEquals("NotificationSettingsActivity", host.top().getClass().getSimpleName());
        host.tap(host.top().getString(R.string.l8_notify_mentions));
        host.tap(host.top().getString(R.string.Save));
        // The wait sits between Save and the checks, so the top activity and the stored level are
        // read only after it.
        host.waitFor(1);
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        // The level is read from the interactor's singleton rather than from the screen, so the
        // check covers the value held for the user.
        assertEquals(10, MyProfileInteractorImpl.getInstance().getPermissions().getBoardNotificationLevel());
    }
}
