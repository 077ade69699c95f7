/*
 * Adds a device file to a new workspace, then uses Share > Share Link > Copy from the row's info
 * menu. The test checks that the copied toast shows, that the board holds exactly one view token
 * whose first item is that file, and that the clipboard's first item equals that token's url.
 * Comparing against the stored url, and not a fixed string, shows that the copied link was made
 * for this file.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** A file row's Share > Share Link > Copy puts the file's public link, made by the server for that file, on the clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareLinkTest {

    @Test
    public void aCopiedShareLinkIsTheFilesPublicLink() throws Exception {
        // Uses its own state folder under build.dir, kept apart from the other tests.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "share-link-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Share));
        host.tap(chat.getString(R.string.Share_Link));
        host.tap(chat.getString(R.string.Copy));

        // Toasts appear in host.texts() with a "(toast) " prefix, so the message is matched with
        // that prefix.
        assertTrue(host.texts().toString(), host.texts().contains(
                "(toast) " + chat.getString(R.string.This_share_link_has_been_copied_to_clipboard)));
        String board = ChatSteps.boardOf(chat);
        // The first entry of the board's files list is the file added above.
        String file = Core.get().arrayValue(board, "", "files")[0];
        String[] links = Core.get().arrayValue(board, "", "view_tokens");
        // Exactly one view token exists: one link for the one file.
        assertEquals(Arrays.toString(links), 1, links.length);
        // The token's first item must be the file's id, which ties the link to this file.
        assertEquals(file, Core.get().arrayValue(board, links[0], "items")[0]);
        // getText returns a CharSequence, so it is turned into a String before being compared with
        // the stored url.
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Core.get().stringValue(board, links[0], "url"),
                String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }
}
