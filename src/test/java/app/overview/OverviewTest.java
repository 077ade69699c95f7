/*
 * Drives the Overview tab of a signed-in user. One test opens the files' View all while nothing is
 * shared and expects the empty-state text. The other has another member add a generated PNG to a
 * shared workspace, built with the actions overview test's helper before sign-in, and then opens
 * that file from the tab.
 */
package app.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** The main window's Overview tab and its full list of the files shared across the user's workspaces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverviewTest {

    @Test
    public void overviewTabOpensTheSharedFilesListAnsweredByTheSearch() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b04-test"));
        host.tap("Overview");
        // The Files header text is read from resources, so the check holds in any locale.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Files)));

        host.tap("tv_overview_home_header_view_all");
        // View all must open the full list as its own activity even when no workspace shares a
        // file.
        assertEquals("OverviewActivity", host.top().getClass().getSimpleName());
        // No workspace shares a file yet: the list the file search answered is empty, not filtered.
        assertTrue(host.texts().toString(),
                host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.No_Shared_Files)));
    }

    @Test
    public void opensARecentFileFromTheOverviewTab() throws Exception {
        // Sam adds a picture to a workspace he shares with her.
        String board = MyActionsOverviewTest.samsWorkspaceWithDana(Core.get(), "Harbor Deal");
        // A real 40 by 30 PNG filled with blue is written to a temp file, so the file sent holds
        // decodable image data; the quality of 100 is ignored because PNG is lossless.
        File picture = File.createTempFile("plan", ".png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The CREATE_FILE request points at the temp file's path, while the name sent, not the
        // temp file's name, is the text the lists show and the later tap looks for.
        Core.get().sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_FILE\",\"request_id\":\"b04f\",\"object_id\":\""
                + board + "\",\"data\":{\"name\":\"Harbor plan.png\",\"path\":\"" + picture.getPath() + "\"}}");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b04-file-test"));

        host.tap("Overview");
        host.tap("tv_overview_home_header_view_all");
        assertTrue(host.texts().toString(), host.texts().contains("Harbor plan.png"));
        assertFalse(host.texts().toString(),
                host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.No_Shared_Files)));
        // Back returns from the full list to the tab, where the recent file is tapped; waitFor(2)
        // gives the viewer time to open before the check.
        host.back();
        host.tap("Harbor plan.png");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "PagerActivity", host.top().getClass().getSimpleName());
    }
}
