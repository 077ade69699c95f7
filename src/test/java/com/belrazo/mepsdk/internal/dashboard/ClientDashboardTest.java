package com.belrazo.mepsdk.internal.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.fenvaria.MeetingRequestTest;
import standin.Host;
import standin.core.Core;

/**
 * A client (external user) signs in and the main window is the dashboard, greeting them by name. Dana, his
 * contact, shares a workspace with him, gives him two actions at once and a to-do in it, and invites him to a meeting:
 * the action items card counts them and its list shows them; the workspace is among his projects; the meeting, the
 * workspace and Dana (his team) each show in a row of their own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientDashboardTest {

    @Test
    public void clientSignsInToTheDashboard() throws Exception {
        MeetingRequestTest.leoIsDanasContact();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b01-test"),
                "stubs/host/standin/client-login.steps");
        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
        // The dashboard is the window's root: Back closes it rather than leaving the window blank.
        assertEquals(0, ((androidx.fragment.app.FragmentActivity) host.top()).getSupportFragmentManager().getBackStackEntryCount());
        // The client account of the stand-in (client.name in account.properties), by first name.
        assertTrue(host.texts().toString(), host.texts().contains("Leo"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.dashboard_no_upcoming_meetings)));
        // The org's name and the search, account and mentions buttons (each with its word) are on the band, the
        // greeting on the header band below it: drawn in the band's text color, they read.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(host.top().getString(R.string.Search),
                host.top().getString(R.string.Account), host.top().getString(R.string.Mentions))));
        assertWithin(host, R.id.tv_brand_name, R.id.app_bar);
        assertWithin(host, R.id.btn_entry_mentions, R.id.app_bar);
        assertWithin(host, R.id.tv_welcome, R.id.v_dashboard_head2);
        assertWithin(host, R.id.tv_user_name, R.id.v_dashboard_head2);

        String leo = Core.get().signedInUser();
        String answer = Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b01\","
                + "\"data\":{\"name\":\"Harbor Deal\",\"type\":100}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b01-i\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + leo + "\"],\"access_type\":200}}");
        for (String title : new String[]{"Sign the term sheet", "Send the bank details"}) {
            Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"b01-t\",\"object_id\":\""
                    + board + "\",\"data\":{\"title\":\"" + title + "\",\"type\":10,\"steps\":[{\"assignee_user_id\":\""
                    + leo + "\",\"order_number\":100,\"type\":0}]}}");
        }
        // ... and a to-do.
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TODO\",\"request_id\":\"b01-d\",\"object_id\":\""
                + board + "\",\"data\":{\"name\":\"Call the bank\"}}");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"ASSIGN_TODO\",\"request_id\":\"b01-da\",\"object_id\":\""
                + board + "\",\"item_id\":\"" + Core.get().arrayValue(board, "", "todos")[0]
                + "\",\"data\":{\"assignee_user_id\":\"" + leo + "\"}}");
        // ... and a meeting tomorrow.
        long start = System.currentTimeMillis() + 86_400_000L;
        String meet = new JSONObject(Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"SCHEDULE_MEET\",\"request_id\":"
                + "\"b01-m\",\"data\":{\"topic\":\"Loan review\",\"scheduled_start_time\":" + start
                + ",\"scheduled_end_time\":" + (start + 1800_000L) + "}}")).getJSONObject("data").getString("board_id");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"MEET_INVITE\",\"request_id\":\"b01-mi\",\"object_id\":\""
                + meet + "\",\"data\":{\"user_ids\":[\"" + leo + "\"]}}");
        host.waitFor(2);
        String three = host.top().getResources().getQuantityString(R.plurals.x_Action_Items, 3, 3);
        assertTrue(host.texts().toString(), host.texts().contains(three));
        // The meeting follows the action items card; the workspace she shared with him, a plain one, is among his
        // projects; the meeting, the workspace and Dana, his team, each take a row as high as what it shows.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Loan review", "Dana Reyes")));
        ViewGroup projects = host.top().findViewById(R.id.recyclerView_projects);
        assertTrue(host.texts().toString(), projects.getChildCount() == 1
                && "Harbor Deal".contentEquals(((TextView) projects.getChildAt(0).findViewById(R.id.tv_title)).getText()));
        View count = host.top().findViewById(R.id.tv_total_count);
        View meeting = ((ViewGroup) host.top().findViewById(R.id.recyclerView_meets)).getChildAt(0);
        View member = ((ViewGroup) host.top().findViewById(R.id.recyclerView_team_members)).getChildAt(0);
        assertTrue(top(meeting) - top(count) + " / " + meeting.getHeight() + " / " + member.getHeight(),
                top(meeting) - top(count) < 4 * count.getHeight()
                && meeting.getHeight() < 3 * meeting.findViewById(R.id.tv_title).getHeight()
                && projects.getChildAt(0).getHeight() < 3 * projects.getChildAt(0).findViewById(R.id.tv_title).getHeight()
                && member.getHeight() < 3 * member.findViewById(R.id.tv_title).getHeight());
        host.tap(three);
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Sign the term sheet"));
        assertTrue(host.texts().toString(), host.texts().contains("Send the bank details"));
        assertTrue(host.texts().toString(), host.texts().contains("Call the bank"));
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    /** The view is drawn inside the other's bounds on the screen. */
    private static void assertWithin(Host host, int inner, int outer) {
        Rect in = new Rect();
        Rect out = new Rect();
        host.top().findViewById(inner).getGlobalVisibleRect(in);
        host.top().findViewById(outer).getGlobalVisibleRect(out);
        assertTrue(in + " in " + out, !in.isEmpty() && out.contains(in));
    }
}
