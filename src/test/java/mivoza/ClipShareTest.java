package mivoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.files.DevicePicker;
import app.model.EntityBase;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pageview.ClipRecordingTest;
import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import standin.Host;
import standin.core.Core;

/**
 * A clip recorded in a folder of the Files tab (add > Clip, record, Done) opens its preview
 * (MivoZaFragment: the recorded file), whose Share uploads the clip into that folder: the server
 * holds the recorded file as a clip page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipShareTest {

    @Test
    public void aRecordedClipIsSharedIntoTheFolder() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "d06-share-test"));
        ClipRecordingTest.bindRecorder();
        Application app = RuntimeEnvironment.getApplication();
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Label_Folder));
        host.type("edit_dialog", "Site walk");
        host.tap(chat.getString(R.string.Done)); // the new folder opens
        host.waitFor(1);
        Activity pages = ClipRecordingTest.startClip(host, chat);
        host.waitFor(2);
        // Paused, the toggle blinks without end (its frames come as the clock goes) and Done shows. Done closes the pages
        // and opens the preview, whose window is made here once the pages have gone and frames come at once again.
        ShadowChoreographer.setPaused(true);
        host.tap("clip_toggle");
        pages.findViewById(R.id.clip_done).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        ShadowChoreographer.setPaused(false);
        host.settle();
        host.top().startActivity(preview);
        host.settle();

        File[] clips = app.getCacheDir().listFiles((dir, name) -> name.startsWith("clip_") && name.endsWith(".mp4"));
        assertEquals(Arrays.toString(clips), 1, clips.length);
        assertTrue(String.valueOf(host.top()), host.top().findViewById(R.id.clip_share_button) != null);
        host.tap("clip_share_button");
        host.waitFor(1);
        assertEquals("PagerActivity", host.top().getClass().getSimpleName()); // the shared clip's page

        String board = ChatSteps.boardOf(chat);
        String[] folders = Core.get().arrayValue(board, "", "folders");
        assertEquals(Arrays.toString(folders), 1, folders.length);
        String[] inside = Core.get().arrayValue(board, folders[0], "files");
        assertEquals(Arrays.toString(inside), 1, inside.length);
        assertEquals(clips[0].getName(), Core.get().stringValue(board, inside[0], "name"));
        String page = Core.get().stringValue(board, inside[0], "first_page");
        assertEquals(70, Core.get().intValue(board, page, "page_type"));
        BinderPager pager = ViewFinder.find(host.top().getWindow().getDecorView(), BinderPager.class);
        EntityBase shown = ((CorePagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
        assertEquals(page, shown == null ? null : shown.getId()); // the viewer shows it
        File held = new File(Uri.parse(Core.get().stringValue(board, page, "vector_url")).getPath());
        assertArrayEquals(Files.readAllBytes(clips[0].toPath()), Files.readAllBytes(held.toPath()));
    }
}
