/*
 * Deletes a new conversation through its settings' delete button and confirmation dialog. It then
 * checks the server's is_deleted flag on the board and that the title is gone from the visible
 * texts.
 */
package app.conversation;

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

/** From a conversation's settings its owner deletes it: the workspace is gone from the server and her timeline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteConversationTest {

    @Test
    public void deleteFromTheSettingsDeletesTheWorkspace() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-delete-test"));
        // The helper opens the settings of a new conversation; only its board id is needed here.
        String board = ArchiveFromSettingsTest.openSettingsOfNewConversation(host).getBoardId();
        host.tap("conversation_settings_delete");
        // The second tap confirms the deletion in the dialog the first tap opened.
        host.tap(host.top().getString(R.string.Delete));

        assertTrue(Core.get().boolValue(board, null, "is_deleted"));
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));
    }
}
