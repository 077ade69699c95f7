/*
 * Drives the app, run under Robolectric, through clipping a web page into a workspace. A signed-in
 * host opens a new workspace's file list, taps the add button and then Web, and checks that the
 * in-app browser is on top. It submits an address from the keyboard, clips the whole page, and
 * then expects exactly one file in the workspace's "files" list held by Core.
 */
package com.belrazo.binder.ui.webclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.files.DevicePicker;
import standin.Host;
import standin.core.Core;

/** The Files tab's add panel > Web opens the in-app browser; the user goes to an address, clips the page and saves it: the workspace holds the clip as a file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebClipTest {

    @Test
    public void aClippedPageIsSavedAsAFile() throws Exception {
        // Each run keeps its data in its own folder under the build.dir property, or under
        // "target" if that property is unset.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "web-clip-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.web));
        Activity browser = host.top();
        assertTrue(String.valueOf(browser), browser instanceof WebClipActivity);

        // Typing only fills the field; the Go editor action fired next on the same field submits
        // it, as the keyboard's Go key would.
        host.type("txtAddress", "https://www.example.com/harbor");
        ((EditText) browser.findViewById(R.id.txtAddress)).onEditorAction(EditorInfo.IME_ACTION_GO);
        host.settle();
        host.tap(browser.getString(R.string.webclip_clip));
        host.tap(browser.getString(R.string.webclip_snap_page));
        // The two-second wait comes before the files are read.
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        // The assertion message prints the list whenever the count is not one.
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
    }
}
