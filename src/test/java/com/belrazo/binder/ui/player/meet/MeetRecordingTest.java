package com.belrazo.binder.ui.player.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.media3.ui.PlayerView;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * Dana held a recorded meeting on her other device; the server made its recording and
 * transcript when it ended. From the calendar she plays it: the player gets the recording, and the
 * transcript lists what was said, by whom and when, under the meeting's summary.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetRecordingTest {

    private static final String DANA = "dana.reyes@example.com";

    @Test
    public void recordedMeetingPlaysWithItsTranscript() throws JSONException {
        Host host = playRecording("m11-test");
        Core core = Core.get();
        assertEquals("MeetRecordPlayerActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Transcript)));
        int first = texts.indexOf("Welcome to the harbor review");
        assertTrue(texts.toString(), first > 1 && texts.get(first - 1).equals("00:00") && texts.get(first - 2).equals("Dana Reyes"));
        assertTrue(texts.toString(), texts.indexOf("The berth schedule is ready") > first);
        // The summary above the transcript: what each speaker said.
        assertTrue(texts.toString(), texts.contains("Dana Reyes: Welcome to the harbor review. The berth schedule is ready."));

        PlayerView player = host.top().findViewById(R.id.player_view);
        String me = core.signedInUser();
        String board = core.stringValue(me, core.arrayValue(me, "", "meets")[0], "board_id");
        String recording = core.stringValue(board, core.stringValue(board, "", "meet_record_resource"), "url");
        assertEquals(recording, player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /**
     * Dana holds the recorded meeting "Harbor review" on her other device (she says "Welcome to the
     * harbor review", then "The berth schedule is ready") and plays its recording from the calendar.
     */
    static Host playRecording(String out) throws JSONException {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        Core core = Core.get();
        long start = System.currentTimeMillis();
        String board = data(core.sendAs(DANA, "{\"type\":\"SCHEDULE_MEET\",\"request_id\":\"s\",\"data\":{\"topic\":"
                + "\"Harbor review\",\"scheduled_start_time\":" + start + ",\"scheduled_end_time\":" + (start + 1800_000L)
                + "}}")).getString("board_id");
        String key = data(core.sendAs(DANA, "{\"type\":\"START_MEET\",\"request_id\":\"st\",\"data\":{\"board_id\":\""
                + board + "\"}}")).getString("meet_key");
        core.sendAs(DANA, "{\"type\":\"SET_RECORDING_STATE\",\"request_id\":\"r\",\"object_id\":\"" + board
                + "\",\"data\":{\"state\":10}}");
        assertTrue(core.speak(DANA, "Welcome to the harbor review"));
        assertTrue(core.speak(DANA, "The berth schedule is ready"));
        core.sendAs(DANA, "{\"type\":\"END_MEET\",\"request_id\":\"e\",\"data\":{\"meet_key\":\"" + key + "\"}}");

        host.tap("Calendar");
        host.tap("tv_play");
        return host;
    }

    private static JSONObject data(String answer) throws JSONException {
        return new JSONObject(answer).getJSONObject("data");
    }
}
