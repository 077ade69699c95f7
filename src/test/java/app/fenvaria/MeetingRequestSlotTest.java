package app.fenvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;

/**
 * The participant's side: Dana sends Leo a meeting request (MeetingRequestTest's opening) and
 * logs out; Leo logs in on the device, opens the request in their workspace, picks its one free half
 * hour and confirms. The org's server schedules the meet at that time with the two of them, and the
 * request is complete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRequestSlotTest {

    @Test
    public void leoPicksTheTimeAndTheMeetIsScheduled() throws Exception {
        long slot = MeetingRequestTest.leoIsFreeForHalfAnHour();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s05-slot-test"));
        UserBinder workspace = MeetingRequestTest.requestOpened(host);
        MeetingRequestTest.sent(host);

        leoLogsIn(host);
        // Leo finds the workspace by the dashboard's search and opens the request in its chat.
        host.tap("btn_search_app");
        host.type("global_search_input", "Budget");
        ((android.widget.EditText) host.top().findViewById(R.id.global_search_input))
                .onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        host.tap(host.top().getString(R.string.Workspaces) + "(1)");
        host.waitFor(1);
        host.tap("Budget review");
        host.waitFor(2);
        String row = host.texts().stream().filter(t -> t.contains("Budget review call")).reduce((a, b) -> b).orElse("Budget review call");
        host.tap(row);
        host.waitFor(2);
        // Its participants page opens, titled with their count.
        host.tap("layout_item_flow_participants");
        assertEquals("FenvaRiaParticipantActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Participants) + " (2)"));
        assertFalse(host.texts().toString(), host.texts().contains("MEP"));
        host.back();
        // the one half hour both are free (UTC)
        host.tap(host.texts().stream().filter(t -> t.contains("10:30")).findFirst().orElse("10:30"));
        host.tap(host.top().getString(R.string.Confirm));
        host.waitFor(2);

        // The server: a meet at the half hour picked, of the two of them; the request complete (Leo's step booked).
        Core core = Core.get();
        String leo = core.userId(MeetingRequestTest.LEO);
        String meet = null;
        for (String m : core.arrayValue(leo, null, "meets")) {
            String board = core.stringValue(leo, m, "board_id");
            if (core.longValue(board, null, "scheduled_start_time") == slot) {
                meet = board;
            }
        }
        assertTrue(meet != null);
        java.util.Set<String> members = new java.util.HashSet<>();
        for (String m : core.arrayValue(meet, null, "users")) {
            members.add(core.stringValue(meet, m, "user_id"));
        }
        assertEquals(java.util.Set.of(core.userId("dana.reyes@example.com"), leo), members);
        String board = workspace.getBoardId();
        String action = core.arrayValue(board, null, "transactions")[0];
        assertEquals(30, core.intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Booked)));
        // the booked meet, at the half hour picked (its times as the device shows them, here UTC)
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("10:30") && t.contains("11:00")));
    }

    /** Dana (in the request's chat) logs out; Leo logs in on the device (the client's login steps, the first-run pages aside). */
    public static void leoLogsIn(Host host) throws Exception {
        for (int i = 0; i < 3 && "ChatActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap(host.top().getString(R.string.Account));
        host.tap(host.top().getString(R.string.Log_Out));
        host.tap(host.top().getString(R.string.Log_Out));
        host.waitFor(1);
        for (String line : Files.readAllLines(new File("stubs/host/standin/client-login.steps").toPath(), StandardCharsets.UTF_8)) {
            if (!line.contains("Agree") && !line.contains("tap Ok") || host.texts().contains(line.substring(4).trim())) {
                host.step(line);
            }
        }
        host.waitFor(2);
    }
}
