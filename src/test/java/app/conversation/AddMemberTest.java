package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pageview.ViewFinder;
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
 * Add a member: the owner of a group made from New Group opens its settings, taps Add (the
 * owner's member is the board's owner), picks a contact (Leo, who scanned her quick-connect code,
 * is her client contact) and invites him: the settings list him, and the server holds him as a
 * member of the group; the group's last line tells that she added him, and so does the chat opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddMemberTest {

    @Test
    public void ownerAddsAContactToTheGroup() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-add"));
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String leo = core.userId("leo.marsh@example.com");
        groupSettingsWithContact(host, "leo.marsh@example.com", leo);
        View add = host.top().findViewById(R.id.layout_add_members);
        assertEquals(host.top().getString(R.string.Add_Guest), ((TextView) add).getText().toString());
        host.tap("layout_add_members");
        // The picker is titled; a contact's row is his cover beside his name and e-mail, its box at the end.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Add_Members)));
        View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Leo Marsh");
        assertTrue(String.valueOf(row), row != null && row.getHeight() <= 72 * host.top().getResources().getDisplayMetrics().density);
        host.tap("Leo Marsh");
        host.tap(host.top().getString(R.string.Invite));

        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        assertEquals(host.texts().toString(), 1, java.util.Collections.frequency(host.texts(), "leo.marsh@example.com"));
        assertTrue(membersOf(core, dana, "Harbor launch plan").contains(leo));
        // The group's last line, on the timeline, tells that she added him.
        host.back();
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.Msg_Added_Binder_Member, "Dana Reyes", "Leo Marsh")));
        // The chat, opened again, shows that line among its rows.
        host.tap("Harbor launch plan");
        host.waitFor(1);
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String added = host.top().getString(R.string.Msg_Added_Binder_Member, "Dana Reyes", "Leo Marsh");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(added)));
    }

    /** The user ids of the members of the user's workspace of that name, as the server holds them. */
    static List<String> membersOf(Core core, String userId, String name) {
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

    /**
     * The contact (email, id) scans Dana's quick-connect code; Dana makes the group "Harbor launch
     * plan" from New Group and opens its settings.
     */
    static void groupSettingsWithContact(Host host, String email, String id) throws Exception {
        scansCode(host, email, id);
        ChatSteps.newConversation(host, "Harbor launch plan");
        host.waitFor(2);
        host.back();
        host.tap(host.top().getString(R.string.Home));
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));
    }

    /** The contact (email, id) scans Dana's quick-connect code. */
    static void scansCode(Host host, String email, String id) throws Exception {
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String answer = core.sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        core.sendAs(email, "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\","
                + "\"object_id\":\"" + id + "\",\"data\":{\"qr_token\":\"" + key + "\"}}");
        host.settle();
    }
}
