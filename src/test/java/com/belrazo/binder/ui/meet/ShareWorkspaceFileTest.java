/*
 * Builds a workspace holding an uploaded PDF, returns to the main window, starts a meeting, and
 * shares that file through Share, then content, then Binders. The file must exist before the
 * meeting starts, because the picker later finds it by its name. On the way it checks the layout
 * of the content sheet and of the file picker. At the end it reads the shared page's file name
 * from the server through Core. It also checks that the meeting activity is back on top, showing
 * Stop share.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.files.DevicePicker;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** The host shares a file of one of her workspaces in a meeting (Share > content > Binders). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareWorkspaceFileTest {

    @Test
    public void aWorkspaceFileIsSharedInTheMeeting() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m05-file-test"));
        // Returns the activity where files are added; addFromDevice then adds a file whose bytes
        // are only the PDF header text.
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier plan.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        // Backs out until MainActivity is on top, at most three times, so that startMeetNow can
        // tap the home button; the loop stops after three backs either way.
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        // This overload takes the existing Host rather than a folder, so the same signed-in
        // session that holds the file is kept.
        LiveMeetTest.startMeetNow(host);

        host.tap("btn_meet_share");
        host.tap(host.top().getString(R.string.meet_share_content));
        host.waitFor(1);
        // The content sheet has its own background, its tiles' labels apart.
        RecyclerView tiles = ShadowDialog.getLatestDialog().findViewById(R.id.add_file_recyclerView);
        // The tile list's parent view must carry a drawable background of its own.
        assertNotNull(((View) tiles.getParent()).getBackground());
        // Compares each tile with the one before it, using a and b as reusable x,y buffers. With
        // four tiles, i runs from 1 to 3 and checks the pairs (0,1), (1,2) and (2,3). With zero or
        // one tile, nothing is checked.
        for (int i = 1, a[] = new int[2], b[] = new int[2]; i < tiles.getChildCount(); i++) {
            TextView left = tiles.getChildAt(i - 1).findViewById(R.id.item_text), right = tiles.getChildAt(i).findViewById(R.id.item_text);
            left.getLocationOnScreen(a);
            right.getLocationOnScreen(b);
            // The check is strict, so a label that ends exactly where the next one starts also
            // fails.
            assertTrue(left.getText() + " runs into " + right.getText(), a[0] + left.getWidth() < b[0]);
        }
        host.tap(host.top().getString(R.string.Binders));
        host.waitFor(2);
        // Opens the workspace's file list from the Binders list.
        host.tap("Harbor launch plan");
        host.waitFor(2);
        // The file picker shows neither the empty folder's text nor the folder picker's buttons.
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.This_folder_is_empty)));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.files_new_folder)));
        // A file is one row: its thumbnail left of its name, no higher than what it shows.
        View row = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Pier plan.pdf");
        // Converts 72 dp to pixels; at the configured xhdpi density of 2.0, the row may be at most
        // 144 px tall. Both edges are in the row's own coordinates, so the thumbnail must end at
        // or before the point where the name begins.
        assertTrue(row.getHeight() + " px", row.getHeight() <= 72 * host.top().getResources().getDisplayMetrics().density
                && row.findViewById(R.id.iv_thumbnail).getRight() <= row.findViewById(R.id.tv_name).getLeft());
        host.tap("Pier plan.pdf");
        host.waitFor(1);
        // Select confirms the tapped file as the content to share.
        host.tap(host.top().getString(R.string.Select));
        host.waitFor(2);

        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(Core.get().boolValue(board, "", "page_share_is_started"));
        String page = Core.get().stringValue(board, "", "page_share_sharing_page");
        // The shared page names its file by id, and that file's name must be the uploaded one.
        String file = Core.get().stringValue(board, page, "file");
        assertEquals("Pier plan.pdf", Core.get().stringValue(board, file, "name"));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meet_stop_share)));
    }
}
