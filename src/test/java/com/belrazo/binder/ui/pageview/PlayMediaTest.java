/*
 * One test adds a file named Dock tour.mp4 with a twelve-byte content, opens it from the Files
 * tab, and checks that the page viewer opens it. Tapping btn_play must then put PlayerActivity on
 * top, with the intent's data ending in the same file name.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.player.PlayerActivity;

import standin.Host;

/** A video added in the Files tab opens in the page viewer, and its play button opens the app's player with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayMediaTest {

    @Test
    public void aTappedVideoPlaysInThePlayer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "play-media-test"));
        PageFiles.workspaceWithFile(host, "Dock tour.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        host.tap("Dock tour.mp4");
        // The two-second wait lets the viewer come up before the top activity is checked.
        host.waitFor(2);
        assertTrue(String.valueOf(host.top()), host.top() instanceof PagerActivity);
        host.tap("btn_play");
        host.waitFor(1);

        Activity player = host.top();
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        // Only the last path segment of the intent's data is compared, so the player must get a
        // URI whose path ends with the added file's name.
        assertEquals("Dock tour.mp4", player.getIntent().getData().getLastPathSegment());
    }
}
