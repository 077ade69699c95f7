package app.fenvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import flow.Invitees;
import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * Dana asks her client Leo for a meeting from their workspace. Leo is free only on one weekday
 * from 10:00 to 11:30 (UTC), a meeting of his fills its first half hour and an event in Dana's connected
 * Outlook calendar its last: the org's server offers the one half hour both are free, and Next is on.
 * She sends the request: the chat tells that it is assigned to Leo, and the server holds a meeting
 * request whose one step is his.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRequestTest {

    public static final String LEO = "leo.marsh@example.com";

    @Test
    public void sheRequestsAMeetingAtATimeBothAreFree() throws Exception {
        String leoEmail = LEO;
        long slot = leoIsFree("113000");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s05-test"));
        // Dana connects her Outlook calendar on her availability page; it holds an event in Leo's last half hour.
        Integrations.addCalendarEvent("outlook_calendar", "dana.reyes@example.com", "Calendar", "Pier visit",
                slot + 30 * 60 * 1000L, slot + 60 * 60 * 1000L);
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap("int_profile_availability_meet_request");
        host.tap("tv_add_calendar");
        host.tap(host.top().getString(R.string.Outlook_Calendar));
        host.waitFor(1);
        host.back();
        host.back();
        host.back();
        host.tap("Home");
        UserBinder workspace = requestOpened(host);
        // The result band holds its text (light on its colour), both participants are listed, the topic field says what it takes.
        Activity page = host.top();
        assertEquals(R.id.layout_check_result, ((View) page.findViewById(R.id.tv_result).getParent()).getId());
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        assertEquals(page.getString(R.string.Topic), String.valueOf(((android.widget.TextView) page.findViewById(R.id.tie_topic)).getHint()));

        sent(host);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String sent = host.top().getString(R.string.Meeting_Request_assigned_to_user_title, "Leo", "Budget review call");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(sent)));
        Core core = Core.get();
        String board = workspace.getBoardId();
        String[] actions = core.arrayValue(board, null, "transactions");
        assertEquals(1, actions.length);
        assertEquals(40, core.intValue(board, actions[0], "type"));
        List<String> assignees = new ArrayList<>();
        for (String step : core.arrayValue(board, null, "steps")) {
            if (actions[0].equals(core.stringValue(board, step, "parent"))) {
                assignees.add(core.stringValue(board, core.stringValue(board, step, "assignee"), "user_id"));
            }
        }
        assertEquals(List.of(core.userId(leoEmail)), assignees);
    }

    /**
     * The opening's console part: Leo (the client) is free only on a weekday two or more days on, from
     * 10:00 to 11:00 UTC, a meeting of his fills its first half hour, and he is Dana's contact. Returns the
     * one free half hour's start (ms).
     */
    public static long leoIsFreeForHalfAnHour() throws Exception {
        return leoIsFree("110000");
    }

    /** The same, Leo free from 10:00 until the time given (HHmmss). */
    static long leoIsFree(String until) throws Exception {
        String leoEmail = LEO;
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(2);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        JSONArray closed = new JSONArray();
        for (int d = 0; d < 7; d++) {
            closed.put(new JSONObject().put("day_of_week", d).put("is_close", true));
        }
        String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        Core.get().sendAs(leoEmail, new JSONObject().put("type", "UPDATE_ME_BUSY_TIME").put("request_id", "b1")
                .put("data", new JSONObject().put("timezone", "UTC").put("weekdays", closed).put("special_days",
                        new JSONArray().put(new JSONObject().put("start_date", date).put("end_date", date).put("is_close", false)
                                .put("time_slots", new JSONArray().put(new JSONObject().put("start_time", "100000")
                                        .put("end_time", until)))))).toString());
        long ten = day.atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        Core.get().sendAs(leoEmail, new JSONObject().put("type", "SCHEDULE_MEET").put("request_id", "m1")
                .put("data", new JSONObject().put("topic", "Tax check").put("scheduled_start_time", ten)
                        .put("scheduled_end_time", ten + 30 * 60 * 1000L)).toString());
        leoIsDanasContact();
        return ten + 30 * 60 * 1000L;
    }

    /** Leo scanned Dana's quick-connect code: they are contacts. */
    public static void leoIsDanasContact() throws Exception {
        String leoEmail = LEO;
        String dana = Core.get().userId("dana.reyes@example.com");
        String token = new JSONObject(Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}"))
                .getJSONObject("data").getString("qr_token");
        Core.get().sendAs(leoEmail, "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\",\"object_id\":\""
                + Core.get().userId(leoEmail) + "\",\"data\":{\"qr_token\":\"" + token + "\"}}");
    }

    /**
     * The opening, Dana signed in: her workspace "Budget review" with Leo, its new Meeting Request
     * "Budget review call" inviting Leo, up to its time slots (NewActionActivity). Returns the workspace.
     */
    public static UserBinder requestOpened(Host host) {
        String leoEmail = LEO;
        UserBinder workspace = TestAccount.newWorkspace("Budget review");
        Invitees leo = new Invitees();
        leo.setEmails(Collections.singletonList(leoEmail));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, leo, 200, null, false, false, TestAccount.collect(invited));
        host.settle();

        host.tap("Budget review");
        host.waitFor(2);
        host.tap("iv_addbutton");
        Activity chat = host.top();
        RecyclerView panel = chat.findViewById(R.id.add_file_recyclerView);
        panel.scrollToPosition(9);
        host.settle();
        host.tap(chat.getString(R.string.Meeting_Request));
        host.type("Title*", "Budget review call");
        host.tap(chat.getString(R.string.Next));
        host.type("tie_topic", "Budget review call");
        host.tap("tv_invite");
        host.tap("Leo Marsh");
        host.tap(chat.getString(R.string.Done));
        host.waitFor(1);
        return workspace;
    }

    /** The opening's end: the request, its time slots found, goes on to the preview and is sent. */
    public static void sent(Host host) {
        Activity request = host.top();
        assertEquals("NewActionActivity", request.getClass().getSimpleName());
        assertTrue(host.texts().toString(),
                host.texts().contains(request.getString(R.string.New_Meeting_Request_result_complete, "1")));
        View next = null;
        for (View v : request.getWindow().getDecorView().getTouchables()) {
            if (v instanceof android.widget.TextView && request.getString(R.string.Next).equals(((android.widget.TextView) v).getText().toString())) {
                next = v;
            }
        }
        assertTrue(next != null && next.isEnabled());

        // The preview: Leo, the one invited, is the request's assignee (he picks the time); she sends it.
        next.performClick();
        host.settle();
        host.tap(request.getString(R.string.Send));
        host.waitFor(2);
    }
}
