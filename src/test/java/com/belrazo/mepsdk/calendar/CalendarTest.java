package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.image.DateFormatUtils;
import app.meetinglink.MeetingLinks;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;

/**
 * The calendar tab lists the meetings the backend holds for the signed-in user, each with its
 * host, under the month's title, and follows a colleague's changes to hers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTest {

    @Test
    public void calendarListsTheUsersMeetings() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s01-test"));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Home holds today's meetings: this one starts later today, whatever the hour.
        long start = System.currentTimeMillis() + (today.getTimeInMillis() + 86_400_000L - System.currentTimeMillis()) / 4;
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Budget check-in", start, false, null);
        assertTrue(meet != null);
        // Home's card of a meeting on another day reads its start time too: one that began yesterday at
        // 11:59:59 PM is not over, so Home holds it.
        long lastDay = today.getTimeInMillis() - 1000L;
        MeetingLinks.scheduleMeet(host, "Dock survey", lastDay, false, null);
        String from = DateFormatUtils.formatTime(lastDay) + "-";
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains(from)));
        // A meeting six days ahead is not today's: Home keeps today's, in their order, with no See all, as
        // its loading shows them again after a tab switch.
        List<String> home = host.texts();
        MeetingLinks.scheduleMeet(host, "Pier inspection", start + 6 * 86_400_000L, false, null);
        assertEquals(home, host.texts());
        host.tap("Calendar");
        host.tap("Home");
        assertEquals(home, host.texts());
        // Home's filter field says what it takes.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(com.belrazo.mepwl.R.string.Filter_) + ")"));
        // Its row's menu control has a size a finger reaches, beside Join, and opens the row's menu (Dismiss).
        android.view.View menu = host.top().findViewById(com.belrazo.mepwl.R.id.timeline_meet_drop_down);
        float dp = host.top().getResources().getDisplayMetrics().density;
        assertTrue(menu.getWidth() + " x " + menu.getHeight(), menu.getHeight() >= 40 * dp && menu.getWidth() <= 48 * dp);
        host.tap("timeline_meet_drop_down");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Dismiss)));
        // Dismiss takes the meeting's row (the last, the later start) off Home, and the server's update leaves it off.
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Dismiss));
        host.settle();
        assertFalse(host.texts().toString(), host.texts().contains("Budget check-in"));
        // Nora, a colleague, schedules a meeting on her own device and invites the user.
        String nora = "nora.hale@example.com";
        Core.get().addOrgMember(nora, "Nora Hale");
        String board = new JSONObject(Core.get().sendAs(nora, "{\"type\":\"SCHEDULE_MEET\",\"request_id\":\"s\",\"data\":{"
                + "\"topic\":\"Harbor walk\",\"scheduled_start_time\":" + (start + 3600_000L) + ",\"scheduled_end_time\":"
                + (start + 5400_000L) + "}}")).getJSONObject("data").getString("board_id");
        Core.get().sendAs(nora, "{\"type\":\"MEET_INVITE\",\"request_id\":\"i\",\"object_id\":\"" + board
                + "\",\"data\":{\"user_ids\":[\"" + Core.get().signedInUser() + "\"]}}");
        host.tap("Calendar");
        assertTrue(host.texts().toString(), host.texts().contains("Budget check-in"));
        // The main screen's title names the calendar's month while the Calendar tab is open.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date());
        assertTrue(host.texts().toString(), host.texts().contains(month));
        // a meeting to come has no recording to play
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Play).toUpperCase()));
        String hostedBy = host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Dana Reyes");
        assertTrue(host.texts().toString(), host.texts().contains(hostedBy));
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Nora Hale")));

        // Nora renames her meeting, then deletes it: the list follows while it is shown.
        Core.get().sendAs(nora, "{\"type\":\"UPDATE_MEET\",\"request_id\":\"u\",\"object_id\":\"" + board
                + "\",\"data\":{\"topic\":\"Harbor tour\"}}");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Harbor tour") && !host.texts().contains("Harbor walk"));
        Core.get().sendAs(nora, "{\"type\":\"DELETE_USERBOARD\",\"request_id\":\"d\",\"data\":{\"board_id\":\""
                + board + "\"}}");
        host.settle();
        assertFalse(host.texts().toString(), host.texts().contains("Harbor tour"));

        // Meetings scheduled from the app while Home is away (the tab beside it): two of today's (the later first)
        // and one four days ahead. Home lists today's in the order of their start (Dock survey's first), not the other.
        host.tap("Home");
        host.tap("Overview");
        long left = today.getTimeInMillis() + 86_400_000L - System.currentTimeMillis();
        MeetingLinks.scheduleMeet(host, "Net mending", System.currentTimeMillis() + left * 2 / 3, false, null);
        MeetingLinks.scheduleMeet(host, "Quay walk", System.currentTimeMillis() + left / 3, false, null);
        MeetingLinks.scheduleMeet(host, "Breakwater lantern survey", start + 4 * 86_400_000L, false, null);
        host.tap("Home");
        List<String> meets = host.texts();
        String seeAll = host.top().getString(com.belrazo.mepwl.R.string.see_all_x, 3);
        meets.retainAll(List.of("Dock survey", "Quay walk", "Net mending", "Budget check-in", "Breakwater lantern survey", seeAll));
        assertEquals(host.texts().toString(), List.of("Dock survey", "Quay walk", seeAll), meets);
    }
}
