package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * Leo sent a file for her to sign in her workspace; she, its owner, edits its content from the chat's e-sign
 * card (Edit content, Edit in the "action in progress" dialog): she adds Leo as a second signer, goes on to the
 * fields (Next) and saves (Next): the sent file now has both signers, her field still hers, and it is still out
 * for signing; the temp workspace the edit was made in is removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditSignRequestTest {

    @Test
    public void sheAddsASignerFromTheChatCard() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "edit-sign-request-test"));
        SignRequestSetup sent = SignRequestSetup.holdChatCard(host);
        host.tap(host.top().getString(R.string.edit_content));
        host.tap(host.top().getString(R.string.Edit));
        host.waitFor(2);
        assertEquals("ESignActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.tap("select_signer_continue");
        host.tap("Leo Marsh");
        host.tap(host.top().getString(R.string.Assign));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Reassign)));
        // The signer strip holds both signers side by side, each name under its avatar.
        RecyclerView strip = host.top().findViewById(R.id.assign_fields_signees);
        View her = strip.getChildAt(0);
        View leo = strip.getChildAt(1);
        assertEquals(her.getTop(), leo.getTop());
        assertTrue(leo.getLeft() >= her.getRight() && leo.getRight() <= strip.getWidth());
        assertTrue(her.findViewById(R.id.signee_name).getTop() >= her.findViewById(R.id.signee_icon).getBottom());
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        List<String> signers = new ArrayList<>();
        for (String signee : Core.get().arrayValue(sent.board, sent.sign, "signee")) {
            String member = Core.get().stringValue(sent.board, signee, "actor");
            signers.add(Core.get().stringValue(sent.board, member, "user_id"));
        }
        assertEquals(List.of(Core.get().signedInUser(), Core.get().userId(SignRequestSetup.SENDER)), signers);
        String field = Core.get().arrayValue(sent.board, Core.get().arrayValue(sent.board, sent.sign, "pages")[0], "elements")[0];
        assertEquals(Core.get().arrayValue(sent.board, sent.sign, "signee")[0],
                Core.get().stringValue(sent.board, field, "element_signature_signee"));
        assertEquals(20, Core.get().intValue(sent.board, sent.sign, "status"));
        // The edit's temp workspace is gone: none of her workspaces is a temp one.
        String me = Core.get().signedInUser();
        for (String mine : Core.get().arrayValue(me, "", "boards")) {
            assertFalse(Core.get().boolValue(Core.get().stringValue(me, mine, "board_id"), "", "istemp"));
        }
    }
}
