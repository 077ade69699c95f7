package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import standin.Host;
import standin.core.Core;

/** Schedule a meeting from the home menu; the calendar then lists what the backend stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleMeetTest {

    @Test
    public void scheduledMeetingShowsInTheCalendar() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s02-test"));
        host.tap("fab_home");
        host.tap("layout_schedule_meeting");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        // The page is titled and has its back control.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.schedule_meet)));
        assertTrue(((androidx.appcompat.widget.Toolbar) host.top().findViewById(com.belrazo.mepwl.R.id.toolbar_schedule_meeting)).getNavigationIcon() != null);
        // Its option switches say what they set; the member list's rows leave the Start row on the first screen.
        String mute = host.top().getString(com.belrazo.mepwl.R.string.zoom_option_mute_upon_entry);
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.endsWith("] " + mute)));
        View start = host.top().findViewById(com.belrazo.mepwl.R.id.layout_start_time);
        int[] at = new int[2];
        start.getLocationOnScreen(at);
        assertTrue(at[1] + " px", at[1] + start.getHeight() <= start.getResources().getDisplayMetrics().heightPixels);
        host.type("et_meet_title", "Quarterly review");
        startTomorrow(host);
        // Its repeat page is titled Repeat; its frequency row picks Weekly, Confirm brings it back, and the
        // meeting is saved as a weekly series.
        host.tap("layout_repeat");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Repeat)));
        host.tap("title_container");
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Weekly));
        host.tap("btn_menu");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Repeats weekly")));
        host.tap("btn_menu");
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        Core core = Core.get();
        String me = core.signedInUser();
        String board = core.stringValue(me, core.arrayValue(me, "", "meets")[0], "board_id");
        assertTrue(core.stringValue(board, "", "rrule"), core.stringValue(board, "", "rrule").contains("FREQ=WEEKLY"));

        host.tap("Calendar");
        assertTrue(host.texts().toString(), host.texts().contains("Quarterly review"));
        String hostedBy = host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Dana Reyes");
        assertTrue(host.texts().toString(), host.texts().contains(hostedBy));
    }

    /**
     * The scheduler proposes the current minute and refuses a start in the past, so the start is moved
     * to the next day, which stays in the future however slow the steps are: the start's date picker,
     * its cell for tomorrow (the month grid draws its days, so the picker is handed the tapped day),
     * then the date and the proposed time are confirmed.
     */
    static void startTomorrow(Host host) {
        host.tap("layout_start_time");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.tap("mdtp_ok");
        host.tap("mdtp_ok");
    }
}
