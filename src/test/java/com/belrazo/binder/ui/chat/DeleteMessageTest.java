/*
 * Sends a message, recalls it through long-press > Recall and confirms with Delete, then checks
 * both the server's record and the texts the chat shows.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** The user recalls (deletes) her message from its long-press menu: it leaves the chat and the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteMessageTest {

    @Test
    public void recalledMessageLeavesTheChat() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-delete-test"));
        ChatSteps.sendInNewConversation(host, "Fuel dock opens at six");

        host.hold("Fuel dock opens at six");
        host.tap(host.top().getString(R.string.Recall));
        host.tap(host.top().getString(R.string.Delete));

        String board = ChatSteps.boardOf(host.top());
        // The recalled comment stays in the board's comments list, flagged is_deleted; index 0 is
        // the only message sent.
        String comment = Core.get().arrayValue(board, "", "comments")[0];
        assertTrue(Core.get().boolValue(board, comment, "is_deleted"));
        // The text list is printed on failure to show what the chat still displays.
        assertFalse(host.texts().toString(), host.texts().contains("Fuel dock opens at six"));
    }
}
