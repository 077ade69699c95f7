/*
 * Adds one PDF, opens Move to from its row menu, makes a new folder in the folder picker, chooses
 * it and moves the file there. It then checks three places. The screen lists the folder but no
 * longer the file at top level. The server's one folder holds one file with that name. Inside the
 * folder, the header's name ends before the sort label.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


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

/** A file moved from its row's menu into a new folder made in the folder picker leaves the top level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoveFileTest {

    /**
     * A long name makes the layout check at the end meaningful, since a short one would leave room
     * to spare.
     */
    private static final String FOLDER = "Contracts of the north pier lease";

    @Test
    public void aMovedFileIsHeldInItsNewFolder() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "move-file-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Move_to));
        // The new folder is made from inside the picker; its name is typed into the field matched
        // by the Enter_Folder_Name text.
        host.tap("btn_create_new_folder");
        host.type(chat.getString(R.string.Enter_Folder_Name), FOLDER);
        host.tap(chat.getString(R.string.Done));
        host.waitFor(1);
        // Chooses the new folder as the target before Move here is tapped.
        host.tap(FOLDER);
        host.tap(chat.getString(R.string.Move_here));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains(FOLDER));
        assertFalse(host.texts().toString(), host.texts().contains("Pier budget.pdf"));
        String board = ChatSteps.boardOf(chat);
        String[] folders = Core.get().arrayValue(board, "", "folders");
        // Exactly one folder must exist, so folders[0] below is the new one.
        assertEquals(Arrays.toString(folders), 1, folders.length);
        String[] inside = Core.get().arrayValue(board, folders[0], "files");
        assertEquals(Arrays.toString(inside), 1, inside.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, inside[0], "name"));
        // Inside the folder, its name ends short of the sort label.
        host.tap(FOLDER);
        View name = chat.findViewById(R.id.btn_folder_name), sort = chat.findViewById(R.id.tv_sort_type);
        // Multiplying 4 by density turns 4dp into pixels. At xhdpi the density is 2, so the name's
        // right edge must sit at least 8 px left of the sort label. isShown keeps a hidden header
        // from passing.
        assertTrue(name.getRight() + " / " + sort.getLeft(), name.isShown() && name.getRight() + 4 * chat.getResources().getDisplayMetrics().density <= sort.getLeft());
    }
}
