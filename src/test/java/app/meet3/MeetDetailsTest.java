package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.binder.UserMeetsInteractor;
import app.meetinglink.MeetingLinks;
import app.model.UserBinder;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * A meeting of the calendar opens its details: topic and the join link with its meeting number, and
 * Edit, as it is one's own; Start opens it with its audio joined. A weekly series (in its own time zone, which
 * its edit page shows and keeps) is renamed, one of its
 * meetings changed and another deleted, which the series then leaves out, its start row takes a new date, and
 * the series deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetDetailsTest {

    @Test
    public void calendarMeetingOpensItsDetails() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s03-test"));
        long start = System.currentTimeMillis() + 3600_000L;
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Design review", start, false, null);
        host.tap("Calendar");
        // The day list shows the meeting as a row: its times left of its topic, no higher than 120dp.
        View row = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Design review");
        int[] time = new int[2], topic = new int[2];
        row.findViewById(R.id.tv_start_time).getLocationOnScreen(time);
        row.findViewById(R.id.tv_meet_topic).getLocationOnScreen(topic);
        assertTrue(row.getHeight() + " px", row.getHeight() <= 120 * host.top().getResources().getDisplayMetrics().density
                && time[0] + row.findViewById(R.id.tv_start_time).getWidth() <= topic[0]);
        host.tap("Design review");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Design review"));
        String key = meet.getMeetSessionKey();
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.endsWith("sessioncode=" + key)));
        // One's own meeting offers Edit.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Edit)));
        // The link's share button shows its word, as its plain shape has no picture.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Share)));
        // The details are drawn across the page (not an 80 px column): Start is wider than half the page.
        int page = host.top().getWindow().getDecorView().getWidth();
        int width = host.top().findViewById(R.id.btn_action_2).getWidth();
        assertTrue(width + " of " + page, width > page / 2);
        // The date is a tile, its month and day on its square; the reminder a row of a finger's height.
        float dp = host.top().getResources().getDisplayMetrics().density;
        View tile = (View) host.top().findViewById(R.id.tv_month).getParent();
        assertTrue(tile.getWidth() + " px", tile.getWidth() <= 64 * dp && tile.getHeight() <= 64 * dp && tile.getBackground() != null
                && tile == host.top().findViewById(R.id.tv_day).getParent());
        assertTrue(host.top().findViewById(R.id.layout_remind_me).getHeight() >= 48 * dp);
        // The owner's warning of no participants has its words beside its picture.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.meet_no_participants_warning)));
        // Start (early: confirmed): the meeting opens with its audio joined (Mute or Unmute, not Join audio).
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Start));
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Start));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Meet_join_audio)));
    }

    @Test
    public void weeklySeriesIsSavedThenCancelled() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s03-series-test"));
        Core core = Core.get();
        String me = core.signedInUser();
        // tomorrow at 10 AM: its 30 minutes end on the day they start, whatever the hour the test runs
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
        long start = tomorrow.getTimeInMillis();
        new UserMeetsInteractor().scheduleMeet2("Weekly sync", start, start + 1800_000L, "Pacific/Tahiti",
                null, "Plans", false, "FREQ=WEEKLY;INTERVAL=1", 0, false, false, false, 0, null, false, null, null, null);
        host.settle();
        String series = core.arrayValue(me, "", "meets")[0];
        String board = core.stringValue(me, series, "board_id");
        host.tap("Calendar");
        host.tap("Weekly sync");
        String save = host.top().getString(R.string.Save);
        // The series renamed: Save closes the edit page, back on the details.
        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.All_meetings));
        // The series keeps its time zone: the edit page shows it, and saving stores it again.
        String tahiti = TimeZone.getTimeZone("Pacific/Tahiti").getDisplayName();
        assertTrue(host.texts().toString(), host.texts().contains(tahiti));
        // Its agenda field says what it takes.
        assertEquals(host.top().getString(R.string.Agenda), String.valueOf(((android.widget.TextView) host.top().findViewById(R.id.et_meet_agenda)).getHint()));
        host.type("et_meet_title", "Weekly review");
        host.tap(save);
        assertEquals("Weekly review", core.stringValue(board, "", "name"));
        assertEquals("Pacific/Tahiti", core.stringValue(board, "", "meet_timezone"));
        assertFalse(host.texts().toString(), host.texts().contains(save));
        assertTrue(host.texts().toString(), host.texts().contains("Weekly review"));
        // This meeting only: a meeting of its own, and Save closes the page too.
        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.This_meeting));
        host.type("et_meet_title", "One review");
        host.tap(save);
        assertEquals(2, core.arrayValue(me, "", "meets").length);
        assertFalse(host.texts().toString(), host.texts().contains(save));
        // The meeting made for that date does not repeat, and keeps the series' time zone and agenda.
        String[] meets = core.arrayValue(me, "", "meets");
        String one = core.stringValue(me, meets[series.equals(meets[0]) ? 1 : 0], "board_id");
        assertFalse(core.stringValue(one, "", "rrule"), core.boolValue(one, "", "is_recurring_meet"));
        assertEquals("Pacific/Tahiti", core.stringValue(one, "", "meet_timezone"));
        assertEquals("Plans", core.stringValue(one, "", "meet_agenda"));
        // The series leaves that date out: the calendar has the series at its next week's meeting.
        long week = 7 * 86400_000L;
        assertEquals((start + week) / 1000, core.longValue(me, series, "scheduled_start_time") / 1000);
        host.back();
        host.tap("Weekly review");
        assertTrue(host.texts().toString(), host.texts().contains(day(start + week)));
        // This meeting deleted: the page closes, and the series leaves that date out too.
        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.This_meeting));
        host.tap(host.top().getString(R.string.Delete));
        host.tap(host.top().getString(R.string.Confirm));
        assertFalse(host.texts().toString(), host.texts().contains(save));
        assertEquals((start + 2 * week) / 1000, core.longValue(me, series, "scheduled_start_time") / 1000);
        assertEquals(2, core.arrayValue(me, "", "meets").length);
        // The meeting made for the first date deleted as This meeting: it goes, and the series keeps its dates out.
        host.back();
        host.tap("One review");
        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.This_meeting));
        host.tap(host.top().getString(R.string.Delete));
        host.tap(host.top().getString(R.string.Confirm));
        assertEquals(1, core.arrayValue(me, "", "meets").length);
        assertEquals((start + 2 * week) / 1000, core.longValue(me, series, "scheduled_start_time") / 1000);
        host.tap("Weekly review");
        // On the edit page a finger on the start row opens the date picker, and the next day picked shows on
        // the row (not saved). Deleting all meetings removes the series, and the meeting made of its
        // occurrence, from the server and the calendar.
        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.All_meetings));
        host.tap("layout_start_time");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(start + 2 * week + 86400_000L);
        ((DatePickerDialog) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Datepickerdialog"))
                .onDayOfMonthSelected(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        host.tap("mdtp_ok");
        host.tap("mdtp_ok");
        String shown = ((TextView) host.top().findViewById(R.id.tv_start_time)).getText().toString();
        assertTrue(shown, shown.contains(" " + next.get(Calendar.DAY_OF_MONTH) + ","));
        host.tap(host.top().getString(R.string.Delete));
        host.tap(host.top().getString(R.string.Confirm));
        assertEquals(0, core.arrayValue(me, "", "meets").length);
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("Weekly review"));
    }

    private static String day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%td", c);
    }
}
