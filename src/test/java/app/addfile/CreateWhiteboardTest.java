/*
 * Tests creating a whiteboard end to end. It opens a fresh workspace's Files tab, taps the add
 * button and the Whiteboard item, and then checks two things: the core's record of the board holds
 * one file named after the localized Whiteboard label, and that name appears on screen.
 */
package app.addfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.files.DevicePicker;
import standin.Host;
import standin.core.Core;

/** The Files tab's add panel makes a new whiteboard, listed as a file and held by the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateWhiteboardTest {

    @Test
    public void aNewWhiteboardIsListedAndStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "create-whiteboard-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);

        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Whiteboard));
        // This gives the create request time to reach the core before the board's files are read.
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        // Exactly one entry means the taps created one whiteboard and no duplicate.
        assertEquals(Arrays.toString(files), 1, files.length);
        String name = Core.get().stringValue(board, files[0], "name");
        // The name is the localized Whiteboard label, an underscore, then a suffix; the screen
        // must show that same full name.
        assertTrue(name, name.startsWith(chat.getString(R.string.Whiteboard) + "_"));
        assertTrue(host.texts().toString(), host.texts().contains(name));
    }
}
