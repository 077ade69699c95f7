/*
 * Signs in, makes a workspace with one PDF in its Files tab, deletes that file through the row's
 * menu and its confirmation, then checks both the screen and the server's list of files.
 * DevicePicker does the setup, and ChatSteps finds the workspace's board.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;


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

/** A file deleted from its row's menu (and confirmed) leaves the list and the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteFileTest {

    @Test
    public void aDeletedFileLeavesTheListAndTheServer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "delete-file-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        // Remove answers the confirmation that Delete File raises. The wait follows so that both
        // checks below see the result.
        host.tap("iv_info");
        host.tap(chat.getString(R.string.Delete_File));
        host.tap(chat.getString(R.string.Remove));
        host.waitFor(1);

        // The whole text list is the failure message, so a failed run shows what was on screen.
        assertFalse(host.texts().toString(), host.texts().contains("Pier budget.pdf"));
        String board = ChatSteps.boardOf(chat);
        // Only one file was added and it was then deleted, so the top-level files array must be
        // empty. Its contents print if it is not.
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 0, files.length);
    }
}
