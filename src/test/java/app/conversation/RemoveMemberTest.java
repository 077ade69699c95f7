package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * P05 (remove a member): the owner of a group invites Sam, an internal colleague of her org (he
 * scanned her quick-connect code), then removes him from the group through his row's menu
 * (Remove From Workspace, YES): the settings no longer list him, and the server no longer holds
 * him as a member.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemoveMemberTest {

    @Test
    public void ownerRemovesAColleagueFromTheGroup() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-remove"));
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String sam = core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        String answer = core.sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\","
                + "\"object_id\":\"" + sam + "\",\"data\":{\"qr_token\":\"" + key + "\"}}");
        host.settle();

        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(R.string.Create));
        host.waitFor(2);
        host.back();
        host.back();
        host.tap(host.top().getString(R.string.Home));
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));
        host.tap("layout_add_members");
        host.tap("Sam Ortiz");
        host.tap(host.top().getString(R.string.Invite));
        assertTrue(host.texts().toString(), host.texts().contains("sam.ortiz@example.com"));
        assertTrue(membersOf(core, dana, "Harbor launch plan").contains(sam));

        rowOf(host.top().getWindow().getDecorView(), "sam.ortiz@example.com").findViewById(R.id.iv_more).performClick();
        host.settle();
        host.tap(host.top().getString(R.string.Remove_From_Workspace));
        host.tap(host.top().getString(R.string.YES));

        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("sam.ortiz@example.com"));
        assertFalse(membersOf(core, dana, "Harbor launch plan").contains(sam));
    }

    /** The row (the nearest parent holding a "more" button) of the member shown with that text. */
    private static View rowOf(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View row = v;
            while (row.findViewById(R.id.iv_more) == null) {
                row = (View) row.getParent();
            }
            return row;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View row = rowOf(((android.view.ViewGroup) v).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The user ids of the members of the user's workspace of that name, as the server holds them. */
    private static List<String> membersOf(Core core, String userId, String name) {
        List<String> out = new ArrayList<>();
        for (String ub : core.arrayValue(userId, null, "boards")) {
            String board = core.stringValue(userId, ub, "board_id");
            if (name.equals(core.stringValue(board, null, "name"))) {
                for (String m : core.arrayValue(board, null, "users")) {
                    out.add(core.stringValue(board, m, "user_id"));
                }
            }
        }
        return out;
    }
}
