package boardsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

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

/** P02: the home menu's "invite internal user" shows the user's internal invite link; a client invited by his details
 * is talked to in the relation's 1:1 workspace ("New direct conversation"); a new client invited by her name is
 * shown by it there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InviteFragmentTest {

    @Test
    public void inviteInternalShowsTheInternalInviteLink() throws Exception {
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
