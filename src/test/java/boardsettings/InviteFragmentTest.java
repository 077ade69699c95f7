package boardsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** The home menu's "invite internal user" shows the user's internal invite link; a client invited by his details
 * is talked to in the relation's 1:1 workspace ("New direct conversation"); a new client invited by her name is
 * shown by it there; a new client is invited by phone (the org allows it); a client invited through a social channel
 * is talked to in the channel's chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InviteFragmentTest {

    @Test
    public void inviteInternalShowsTheInternalInviteLink() throws Exception {
        Core.get().setOrgCapability("enable_phone_number_sign_up", true);  // the org allows phone invites
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p02-test"));
        host.tap("fab_home");
        host.tap("fab_invite_internal");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        String link = inviteLink(host);
        assertNotNull(host.texts().toString(), link);
        assertTrue(link, link.endsWith("&internal=1"));

        Properties account = TestAccount.account();
        host.back();
        host.tap("fab_home");
        host.tap("fab_invite_client");
        // The ways to share the client link: each a cell, its label centred under its picture.
        View cell = ViewFinder.rowOf(host.top().getWindow().getDecorView(), host.top().getString(R.string.More_Options));
        View icon = cell.findViewById(R.id.iv_shared_app_icon), label = cell.findViewById(R.id.tv_shared_app_name);
        assertTrue(icon.getLeft() + " / " + label.getLeft(), Math.abs(icon.getLeft() + icon.getRight() - label.getLeft() - label.getRight()) <= 2
                && label.getTop() >= icon.getBottom());
        host.tap(host.top().getString(R.string.Enter_user_details_and_send_invitation_from_app));
        host.type("et_full_name", account.getProperty("client.name"));
        host.type("et_email", account.getProperty("client.email"));
        host.tap("menu_invite");
        host.tap(host.top().getString(R.string.new_direct_conversation));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String me = Core.get().signedInUser();
        assertEquals(Core.get().stringValue(me, Core.get().arrayValue(me, null, "relations")[0], "board_id"),
                ChatSteps.boardOf(host.top()));

        // A client new to the org, invited by her name: her conversation and its members list show her by it,
        // her e-mail once.
        host.back();
        host.tap("fab_home");
        host.tap("fab_invite_client");
        host.tap(host.top().getString(R.string.Enter_user_details_and_send_invitation_from_app));
        host.type("et_full_name", "Mara Quell");
        host.type("et_email", "mara.quell@example.com");
        host.tap("menu_invite");
        host.tap(host.top().getString(R.string.new_direct_conversation));
        assertTrue(host.texts().toString(), host.texts().contains("Mara Quell"));
        host.tap("title_layout");
        List<String> texts = host.texts();
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "mara.quell@example.com"));

        // A new client invited by phone: the server keeps her as a new user by that number.
        host.back();
        host.back();
        host.tap("fab_home");
        host.tap("fab_invite_client");
        host.tap(host.top().getString(R.string.Enter_user_details_and_send_invitation_from_app));
        host.type("et_full_name", "Ivo Brandt");
        host.tap(host.top().getString(R.string.By_Phone));
        host.type("epnv_phone_number", "2025550143");
        host.tap("menu_invite");
        String[] relations = Core.get().arrayValue(me, null, "relations");
        String ivo = relations[relations.length - 1];
        assertEquals("Ivo Brandt", Core.get().stringValue(me, ivo, "name"));
        assertTrue(Core.get().stringValue(me, ivo, "phone_number").endsWith("2025550143"));
    }

    /**
     * A social channel: once the admin connects WhatsApp to the org, New Conversation's "Invite a client via
     * social channel" lists it; the client's e-mail and phone typed into its row, Invite opens the new WhatsApp
     * channel's chat, which does not tell of the client's invitation nor its member count.
     */
    @Test
    public void clientInvitedThroughASocialChannelOpensTheChannel() throws Exception {
        Core.get().addOrgIntegration("WHATSAPP");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p02-social-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_social");
        assertNotNull(((Toolbar) host.top().findViewById(R.id.toolbar)).getNavigationIcon());
        host.tap(host.top().getString(R.string.social_whatsapp));
        host.type("et_channel_email", "ivy.lane@example.com");
        host.type("et_channel_phone", "+12015550123");
        host.tap(host.top().getString(R.string.Invite));
        host.waitFor(1);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String board = ChatSteps.boardOf(host.top());
        assertEquals(30, Core.get().intValue(board, "", "social_type"));
        assertEquals(2, Core.get().arrayValue(board, "", "users").length);
        assertTrue(host.texts().toString(), host.texts().stream().noneMatch(t -> t.startsWith("Dana Reyes added")));
        assertFalse(host.texts().toString(), host.texts().contains(
                host.top().getResources().getQuantityString(R.plurals.x_Members, 2, 2)));
    }

    private static String inviteLink(Host host) {
        for (String text : host.texts()) {
            if (text.contains("/groupjoin?token=")) {
                return text;
            }
        }
        return null;
    }
}
