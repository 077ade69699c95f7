package com.belrazo.binder.ui.player.meet;

import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.media3.ui.PlayerView;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * In a recording's transcript the user searches a word, sees how many lines hold it, and taps
 * the line found: the recording jumps to where it was said.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranscriptSearchTest {

    @Test
    public void searchFindsALineAndTappingItSeeksThere() throws JSONException {
        Host host = MeetRecordingTest.playRecording("m11-search-test");
        host.tap(host.top().getString(R.string.Search));
        host.type("search_src_text", "berth");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getResources().getQuantityString(R.plurals.x_results, 1, 1)));

        host.tap("The berth schedule is ready");
        PlayerView player = host.top().findViewById(R.id.player_view);
        long at = player.getPlayer().getCurrentPosition();
        // The second line was said after the first one's five words (two seconds).
        assertTrue(String.valueOf(at), at >= 2000 && at < 3000);
    }
}
