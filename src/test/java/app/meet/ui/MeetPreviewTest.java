package app.meet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.button.MaterialButton;

import android.Manifest;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.meetinglink.MeetingLinks;
import app.model.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import standin.Host;
import standin.core.Core;

/** A meeting with the host's video on opens the camera and microphone check first; the user joins with the microphone off or on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetPreviewTest {

    /** The host, camera and microphone allowed, goes back to her started meeting that asks for the host's video: its camera and microphone check. */
    static UserBinder openPreview(Host host) {
        shadowOf(host.top().getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        long start = System.currentTimeMillis() + 300_000L;
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Design review", start, false,
                Collections.singletonMap("API_host_video_on", "1"));
        // The host starts the meeting from the calendar and steps out of it for a moment.
        host.tap("Calendar");
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Start));
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Leave));
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Meet_leave_meeting));
        // Back to it: the meeting asks for the host's video, so the camera and microphone check comes first.
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Join));
        return meet;
    }

    @Test
    public void previewLetsTheUserJoinWithTheMicrophoneOff() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m03-test"));
        UserBinder meet = openPreview(host);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.meet_preview_microphone)));
        assertTrue(host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.meet_preview_title)));
        MaterialButton mic = host.top().findViewById(com.belrazo.mepwl.R.id.preview_btn_audio);
        int on = mic.getBackgroundTintList().getColorForState(mic.getDrawableState(), 0);
        host.tap("preview_btn_audio");
        // Off, the microphone looks different from on.
        assertNotEquals(on, mic.getBackgroundTintList().getColorForState(mic.getDrawableState(), 0));
        host.tap("preview_join_now");
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertEquals(meet.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
        // The microphone was turned off in the check: it is not live in the meeting.
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Mute)));
    }

    @Test
    public void previewLetsTheUserJoinWithTheMicrophoneOn() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m03-on-test"));
        openPreview(host);
        assertTrue(((MaterialButton) host.top().findViewById(com.belrazo.mepwl.R.id.preview_btn_audio)).isChecked());
        host.tap("preview_join_now");
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        // The microphone was left on in the check: it is live in the meeting, on the bar and in the server's roster.
        TextView audio = host.top().findViewById(com.belrazo.mepwl.R.id.btn_meet_audio);
        assertEquals(host.top().getString(com.belrazo.mepwl.R.string.Mute), audio.getText().toString());
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        String roster = LiveMeetManager.getInstance().getMyRoster().getRosterId();
        assertTrue(Core.get().boolValue(board, roster, "is_in_voip_session"));
        assertFalse(Core.get().boolValue(board, roster, "is_voip_muted"));
    }
}
