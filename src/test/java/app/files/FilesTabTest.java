package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * A new workspace's Files tab, as its owner sees it: the empty folder offers Add, which opens the add panel;
 * Back goes up from a new folder, whose tile shows its icon with its name under it, then leaves the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilesTabTest {

    @Test
    public void ownerOfANewWorkspaceSeesItsEmptyFilesTabAndOpensTheAddPanel() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "files-tab-test"));
        ChatSteps.newConversation(host, "Harbor launch plan");
        host.waitFor(2);
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());

        host.tap(host.top().getString(R.string.Files));
        host.waitFor(1);
        String addFiles = host.top().getString(R.string.Add_files);
        String close = host.top().getString(R.string.Close);
        assertTrue(host.texts().toString(), host.texts().contains(addFiles));
        assertFalse(host.texts().contains(close));

        host.tap("btn_add_file");
        assertTrue(host.texts().toString(), host.texts().contains(close));

        host.tap(host.top().getString(R.string.Label_Folder));
        host.type("edit_dialog", "Site walk");
        host.tap(host.top().getString(R.string.Done)); // the new folder opens
        host.waitFor(1);
        host.back();
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Site walk"));
        // The sort and view-mode buttons read as such; the folder's tile shows its icon with its name under it,
        // the tile no higher than what it shows.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
                host.top().getString(R.string.Sort), host.top().getString(R.string.View))));
        View tile = ((RecyclerView) host.top().findViewById(R.id.recyclerview_files)).getChildAt(0);
        View icon = tile.findViewById(R.id.folder_layout);
        View name = tile.findViewById(R.id.tv_name);
        assertTrue(icon.getHeight() + " / " + name.getTop() + " / " + tile.getHeight(), icon.getHeight() > 0
                && name.getTop() >= icon.getBottom() && tile.getHeight() < icon.getHeight() + 3 * name.getHeight());
        host.back();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
    }
}
