/*
 * Tests a device upload end to end. It opens a fresh workspace's Files tab and adds a small PDF
 * through the device picker. It then checks that the file name is shown and that the core's record
 * of the board holds exactly that one file under the same name.
 */
package app.addfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.files.DevicePicker;

import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** A file from the device, picked in the Files tab's add panel, uploads into the workspace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportFileTest {

    @Test
    public void aFilePickedFromTheDeviceIsListedInTheWorkspace() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "import-file-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        // The bytes begin with a PDF header, so the upload is typed as a PDF; the name given here
        // is the one checked below.
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf", "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));

        assertTrue(host.texts().toString(), host.texts().contains("Pier budget.pdf"));
        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        // A single entry shows the pick uploaded once and added no other file.
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, files[0], "name"));
    }
}
