package com.belrazo.mepsdk.profile.fenvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import standin.Host;
import standin.core.Integrations;

/**
 * The own profile's meeting-request row opens the availability screen, and its general hours open for editing.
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
        assertTrue(host.texts().toString(), host.texts().contains("[ ] " + host.top().getString(R.string.Custom_window_length)));

        host.tap("tv_edit_availability");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Edit_General_Availability)));
        // A day's start time shows whole in its field.
        EditText start = host.top().findViewById(R.id.ed_start);
        assertTrue(start.getWidth() + " px", start.getPaint().measureText(start.getText().toString())
                <= start.getWidth() - start.getTotalPaddingLeft() - start.getTotalPaddingRight());
        // A start time changed alone (08:00 on the picker, then OK) can be saved.
        host.tap("ed_start");
        ViewFinder.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadialPickerLayout.class)
                .setTime(new Timepoint(8, 0));
        host.tap("mdtp_ok");
        assertTrue(ViewFinder.find(host.top().getWindow().getDecorView(), ActionButtonView.class).isEnabled());

        long now = System.currentTimeMillis();
        Integrations.addCalendarEvent("outlook_calendar", "dana.reyes@example.com", "Calendar", "Board review", now, now + 3600_000);
        Integrations.addCalendarEvent("outlook_calendar", "dana.reyes@example.com", "Harbor trips", "Pier visit", now, now + 7200_000);
        host.back();
        host.tap("tv_add_calendar");
        host.tap(host.top().getString(R.string.Outlook_Calendar));
        host.waitFor(1);
        // Outlook's Connected badge: its text stands out from its fill.
        TextView badge = ((ViewGroup) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("AddCalendarFragment")
                .requireView().findViewById(R.id.calendar_layout)).getChildAt(1).findViewById(R.id.tv_login_status);
        Bitmap fill = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fill);
        canvas.drawColor(Color.WHITE);
        badge.getBackground().setBounds(0, 0, badge.getWidth(), badge.getHeight());
        badge.getBackground().draw(canvas);
        double contrast = ColorUtils.calculateContrast(badge.getCurrentTextColor(), fill.getPixel(fill.getWidth() / 2, fill.getHeight() / 2));
        assertTrue("contrast " + contrast, contrast >= 3);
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
