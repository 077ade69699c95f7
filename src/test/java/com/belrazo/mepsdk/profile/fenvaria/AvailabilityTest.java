package com.belrazo.mepsdk.profile.fenvaria;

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
import standin.core.Integrations;

/**
 * S04: the own profile's meeting-request row opens the availability screen, and its general hours open for editing.
 * Dana connects her Outlook calendar (the central auth service's page) and its account's calendars are listed;
 * back on the list, she connects her Google calendar (its sign-in in the browser) and its calendars are listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AvailabilityTest {

    @Test
    public void availabilityOpensFromTheProfile() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s04-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap("int_profile_availability_meet_request");
        assertEquals("FenvaRiaAvailabilityActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meeting_Request_Availability)));

        host.tap("tv_edit_availability");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Edit_General_Availability)));

        long now = System.currentTimeMillis();
        Integrations.addCalendarEvent("outlook_calendar", "dana.reyes@example.com", "Calendar", "Board review", now, now + 3600_000);
        Integrations.addCalendarEvent("outlook_calendar", "dana.reyes@example.com", "Harbor trips", "Pier visit", now, now + 7200_000);
        host.back();
        host.tap("tv_add_calendar");
        host.tap(host.top().getString(R.string.Outlook_Calendar));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Outlook_Calendar));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("dana.reyes@example.com"));
        assertTrue(host.texts().toString(), host.texts().contains("[x] Calendar"));
        assertTrue(host.texts().toString(), host.texts().contains("[x] Harbor trips"));
        // She unticks Harbor trips and saves: opened again, it stays unticked.
        host.tap("Harbor trips");
        host.tap(host.top().getString(R.string.Save));
        host.tap(host.top().getString(R.string.Outlook_Calendar));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("[ ] Harbor trips"));

        // Back to the list (the availability page under it built again, with the Outlook row); Google's sign-in runs in
        // the browser, which the central auth service sends back to the app: that account and its calendars too.
        host.back();
        assertTrue(host.texts().toString(), host.texts().contains("dana.reyes@example.com"));
        Integrations.addCalendarEvent("google_calendar", "dana.reyes@example.com", "Calendar", "Dentist", now, now + 1800_000);
        host.tap(host.top().getString(R.string.Google_Calendar));
        host.waitFor(1);
        assertEquals("FenvaRiaAvailabilityActivity", host.top().getClass().getSimpleName());
        host.tap(host.top().getString(R.string.Google_Calendar));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("[x] " + host.top().getString(R.string.My_Calendar)));
    }
}
