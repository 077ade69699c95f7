/*
 * Adds a device file to a new workspace through a signed-in host, renames it from its row's info
 * menu by typing only a base name, and then checks two things. The shown list must have the new
 * name with its extension, and the board's stored records must hold the same name. Both checks
 * together show that the rename reached the stored file and not only the row.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** A file of the workspace renamed from its row's menu keeps its extension; the server holds the new name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenameFileTest {

    @Test
    public void aRenamedFileIsListedAndStoredUnderItsNewName() throws Exception {
        // The host keeps its data in a folder named for this test under build.dir (default
        // "target"), so this test does not share state with the others.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "rename-file-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Rename_File));
        // Only the base name is typed, so getting back "Pier budget final.pdf" shows that the
        // ".pdf" extension is kept.
        host.type("edit_dialog", "Pier budget final");
        host.tap(chat.getString(R.string.Rename));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains("Pier budget final.pdf"));
        // The old name must be gone, not listed beside the new one.
        assertFalse(host.texts().contains("Pier budget.pdf"));
        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        // Exactly one file on the board shows that the rename changed the existing file and did
        // not add a second one. The message lists the file ids if the check fails.
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Pier budget final.pdf", Core.get().stringValue(board, files[0], "name"));
    }
}
