/*
 * Drives an ownership transfer end to end. The fixture server is first seeded by raw requests sent
 * as the owner: a board with one workflow step assigned to her, then an invite of a colleague at
 * access type 200. The UI then opens the board's settings with a long press and picks Transfer
 * Ownership from the colleague's row menu. The result is checked twice: on the redrawn member
 * rows, through the owner badge's visibility, and on the server's board record, where accessOf
 * scans the users array for a member's access_type.
 */
package app.conversation;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
 * Transfer ownership: Dana's flow workspace "Budget review" (made on her desktop) has Sam,
 * an internal colleague, as an editor. In its settings she opens Sam's row menu and transfers the
 * ownership to him: the server holds Sam as the owner and her as an editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransferOwnershipTest {

    @Test
    public void ownerTransfersTheWorkspaceToAnEditor() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-transfer"));
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String sam = core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        // The step JSON is built first because the board request embeds it; it assigns the step to
        // the owner's own user id, fetched just above.
        String step = "{\"type\":40,\"transaction\":{\"title\":\"Approve the budget\",\"type\":10,\"steps\":[{"
                + "\"assignee_user_id\":\"" + dana + "\",\"order_number\":100,\"type\":0}]}}";
        String answer = core.sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"p05\","
                + "\"data\":{\"name\":\"Budget review\",\"type\":100,\"workflows\":[{\"name\":\"Budget review\","
                + "\"steps\":[" + step + "]}]}}");
        // The reply is parsed from its first '{', so any text before the JSON body is skipped;
        // data.board_id names the new board for the invite and for every later lookup.
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        core.sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"p05i\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + sam + "\"],\"access_type\":200}}");
        // settle lets the client take in the board and the invite before the UI looks for the
        // "Budget review" row.
        host.settle();
        host.hold("Budget review");
        host.tap(host.top().getString(R.string.Settings));
        View decor = host.top().getWindow().getDecorView();
        // The colleague's row is found by email through RemoveMemberTest.rowOf, and its menu
        // button is clicked directly rather than by tapping text.
        RemoveMemberTest.rowOf(decor, "sam.ortiz@example.com").findViewById(R.id.iv_more).performClick();
        host.settle();
        host.tap(host.top().getString(R.string.Transfer_Ownership));
        host.waitFor(1);

        // The decor view is fetched again after the wait, because the member list is redrawn after
        // the transfer and the old row views may no longer be shown.
        decor = host.top().getWindow().getDecorView();
        assertEquals(View.VISIBLE, RemoveMemberTest.rowOf(decor, "sam.ortiz@example.com").findViewById(R.id.iv_owner).getVisibility());
        assertEquals(View.GONE, RemoveMemberTest.rowOf(decor, "dana.reyes@example.com").findViewById(R.id.iv_owner).getVisibility());
        // The board's owner field holds a key into the board record; the inner lookup reads that
        // key and the outer one reads its user_id.
        assertEquals(sam, core.stringValue(board, core.stringValue(board, null, "owner"), "user_id"));
        // 200 matches the access type the invite granted, so the former owner is now held at the
        // same level the colleague had, and the new owner holds 300.
        assertEquals(200, accessOf(core, board, dana));
        assertEquals(300, accessOf(core, board, sam));
    }

    /** The access type the server holds for that member of the board. */
    private static int accessOf(Core core, String board, String userId) {
        // Scans the board's users entries in order and returns the access_type of the first entry
        // whose user_id matches.
        for (String m : core.arrayValue(board, null, "users")) {
            if (userId.equals(core.stringValue(board, m, "user_id"))) {
                return core.intValue(board, m, "access_type");
            }
        }
        // -1 marks a user with no entry, which fails both callers' assertions, since they expect
        // 200 or 300.
        return -1;
    }
}
