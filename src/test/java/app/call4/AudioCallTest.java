package app.call4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * The user calls a contact from the contact's profile; the call rings the contact, who answers:
 * the call is connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioCallTest {

    @Test
    public void callingAContactRingsThem() throws IOException {
        Properties account = TestAccount.account();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m09-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap(account.getProperty("client.name"));
        String me = Core.get().signedInUser();
        int workspaces = Core.get().arrayValue(me, null, "boards").length;
        host.tap("profile_detail_misc_call");
        host.waitFor(1);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Calling_)));
        // A call from a profile leaves its audio to the Join audio button.
        assertFalse(LiveMeetManager.getInstance().isAudioSharing());
        // The server holds the call's meeting, started, with the contact invited to it.
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(Core.get().boolValue(board, "", "is_meet_started"));
        List<String> emails = new ArrayList<>();
        for (String member : Core.get().arrayValue(board, "", "users")) {
            emails.add(Core.get().stringValue(Core.get().stringValue(board, member, "user_id"), "", "email"));
        }
        assertTrue(emails.toString(), emails.contains(account.getProperty("client.email")));
        // He is invited into the call's own meeting: no other workspace is made for him.
        assertEquals(workspaces, Core.get().arrayValue(me, null, "boards").length);
        // The server rang him: he and the user each keep a log of the call.
        String callee = Core.get().userId(account.getProperty("client.email"));
        assertEquals(1, Core.get().arrayValue(callee, "", "call_logs").length);
        String his = Core.get().arrayValue(callee, "", "call_logs")[0];
        String mine = Core.get().arrayValue(me, "", "call_logs")[0];

        // The contact answers on his own device: he joins the call's meeting and its audio.
        String client = account.getProperty("client.email");
        Core.get().sendAs(client, "{\"type\":\"JOIN_MEET\",\"request_id\":\"j\",\"data\":{\"meet_key\":\""
                + Core.get().stringValue(board, "", "meet_session_key") + "\"}}");
        for (String roster : Core.get().arrayValue(board, "", "rosters")) {
            if (Core.get().userId(client).equals(Core.get().stringValue(board, roster, "user_id"))) {
                Core.get().audio(board, roster, true, false);
            }
        }
        host.waitFor(2);
        // The call is connected: its duration in place of "Calling".
        List<String> texts = host.texts();
        assertTrue(texts.toString(), !texts.contains(host.top().getString(R.string.Calling_))
                && texts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));
        assertEquals(130, Core.get().intValue(callee, his, "status"));
        assertEquals(130, Core.get().intValue(me, mine, "status"));
    }
}
