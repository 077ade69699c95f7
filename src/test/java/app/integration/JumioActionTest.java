package app.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepwl.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The org has Jumio on (its admin connected the org's Jumio account); in a workspace's add
 * panel she (Dana) picks Jumio, names the action, picks who verifies (herself), enters the Jumio
 * account's data center and credentials (checked by the org's server), and sends it from the preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JumioActionTest {

    /**
     * Signed in, she starts a Jumio action in a new workspace, picks herself to verify and enters the
     * Jumio account's credentials given (Next: the org's server checks them). Returns the chat.
     */
    static Activity enterCredentials(Host host, String clientId, String clientSecret) {
        ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        Activity chat = host.top();
        host.tap(chat.getString(R.string.jumio_app_name));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        host.type("et_action_name", "Verify ID");
        host.tap(chat.getString(R.string.Next));
        host.tap(chat.getString(R.string.Select_x));
        host.tap("Dana Reyes");
        host.tap(chat.getString(R.string.Next));
        host.type("tv_data_center", chat.getString(R.string.US));
        host.type("tv_client_id", clientId);
        host.type("tv_client_secret", clientSecret);
        host.tap(chat.getString(R.string.Next));
        host.waitFor(2);
        return chat;
    }

    @Test
    public void sendsAJumioVerificationAction() {
        Core.get().setOrgTag("Enable_Jumio", true);
        String jumio = Core.get().connectJumio("US", "acme-jumio", "s3cret");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t10-test"));
        Activity chat = enterCredentials(host, "acme-jumio", "s3cret");
        host.tap(chat.getString(R.string.Send));
        host.waitFor(2);
        assertEquals(chat, host.top());
        String sent = chat.getString(R.string.jumio_assigned_to_user_title, chat.getString(R.string.you), "Verify ID");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(sent)));
        // The stand-in holds the action: a Jumio integration action (type 78) with her own step and
        // the org's Jumio connection as its token.
        String board = ChatSteps.boardOf(chat);
        String[] actions = Core.get().arrayValue(board, "", "transactions");
        assertEquals(1, actions.length);
        assertEquals(78, Core.get().intValue(board, actions[0], "type"));
        assertEquals("Jumio", Core.get().stringValue(board, actions[0], "sub_type"));
        assertTrue(Core.get().stringValue(board, actions[0], "custom_data").contains(jumio));
        String[] steps = Core.get().arrayValue(board, actions[0], "steps");
        assertEquals(1, steps.length);
        String assignee = Core.get().stringValue(board, steps[0], "assignee");
        assertEquals(Core.get().signedInUser(), Core.get().stringValue(board, assignee, "user_id"));
    }

    /** A wrong secret: the org's server refuses the credentials (403); she is told so and no action is made. */
    @Test
    public void refusesCredentialsThatAreNotTheOrgsJumioAccount() {
        Core.get().setOrgTag("Enable_Jumio", true);
        Core.get().connectJumio("US", "acme-jumio", "s3cret");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t10-wrong"));
        Activity chat = enterCredentials(host, "acme-jumio", "guess");
        // The credentials page, laid over the assignee page, hides it and takes its taps.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.tv_client_id)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        // Its data center and workflow fields say what they take (their layouts' hints).
        for (int id : new int[]{R.id.tv_data_center, R.id.tv_type}) {
            View field = host.top().findViewById(id);
            while (field != null && !(field instanceof TextInputLayout)) {
                field = field.getParent() instanceof View ? (View) field.getParent() : null;
            }
            assertTrue(String.valueOf(field), field != null && ((TextInputLayout) field).getHint() != null);
        }
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Client_ID_or_Secret_is_invalid)));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(chat), "", "transactions").length);
    }
}
