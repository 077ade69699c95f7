/*
 * Has Sam, a new org member, create a board and invite Dana, so that Dana is a member but not the
 * owner. Dana then leaves the conversation from its settings. The test checks that she lands on
 * MainActivity without the conversation and that none of the board's users is her.
 */
package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A member who is not the owner leaves a conversation from its settings (Leave, confirmed): the
 * conversation leaves her timeline and the server no longer lists her among its members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaveConversationTest {

    @Test
    public void memberLeavesFromTheSettings() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-leave-test"));
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        // Sam must exist in the org before any request can be sent as him.
        core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        String answer = core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c09l\","
                + "\"data\":{\"name\":\"Harbor launch plan\"}}");
        // The text is parsed from the first '{' onward, which skips anything the answer carries
        // before its JSON.
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"c09li\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + dana + "\"],\"access_type\":200}}");
        // Lets the invite reach Dana's timeline so the conversation can be long-pressed.
        host.settle();
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));

        host.tap("conversation_settings_leave");
        // Confirms the leave in the dialog.
        host.tap(host.top().getString(R.string.Leave));

        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        // Checks every remaining member's user_id; an empty member list also passes.
        for (String m : core.arrayValue(board, null, "users")) {
            assertNotEquals(dana, core.stringValue(board, m, "user_id"));
        }
    }
}
