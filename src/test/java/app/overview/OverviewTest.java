package app.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** B04: the main window's Overview tab and its full list of the files shared across the user's workspaces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverviewTest {

    @Test
    public void overviewTabOpensTheSharedFilesListAnsweredByTheSearch() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b04-test"));
        host.tap("Overview");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Files)));

        host.tap("tv_overview_home_header_view_all");
        assertEquals("OverviewActivity", host.top().getClass().getSimpleName());
        // No workspace shares a file yet: the list the file search answered is empty, not filtered.
        assertTrue(host.texts().toString(),
                host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.No_Shared_Files)));
    }
}
