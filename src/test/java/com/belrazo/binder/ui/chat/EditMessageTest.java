/*
 * Sends a message in a new conversation, opens Edit from its long-press menu, retypes the text in
 * the input and saves; the checks read both the chat's shown texts and the server's comment.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepwl.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** A sent message is edited from its long-press menu; the chat shows it edited, the server holds the new text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditMessageTest {

    @Test
    public void editedMessageShowsItsNewTextMarkedEdited() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-test"));
        ChatSteps.sendInNewConversation(host, "Docks open at nine");

        host.hold("Docks open at nine");
        host.tap(host.top().getString(R.string.Edit));
        host.type("et_input", "Docks open at ten");
        host.tap(host.top().getString(R.string.Save));

        String shown = host.top().getString(R.string.Edited);
        // One shown text must start with the new message and end with the "Edited" label, so the
        // mark sits in the same text as the message.
        assertTrue(host.texts().toString(), host.texts().stream()
                .anyMatch(t -> t.startsWith("Docks open at ten") && t.endsWith(shown)));
        String board = ChatSteps.boardOf(host.top());
        // Editing keeps the same comment, so index 0 is still the message sent; is_modified marks
        // it as changed on the server.
        String comment = Core.get().arrayValue(board, "", "comments")[0];
        assertEquals("Docks open at ten", Core.get().stringValue(board, comment, "text"));
        assertTrue(Core.get().boolValue(board, comment, "is_modified"));
    }
}
