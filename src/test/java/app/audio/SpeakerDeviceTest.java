/*
 * Runs SpeakerDevice against a Robolectric AudioManager that offers an earpiece and a loudspeaker.
 * It checks that forceSpeakerOn switches the loudspeaker both ways. It also checks that a wired
 * headset plug broadcast turns the loudspeaker off and reports a wired-only route to the
 * registered callback.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/**
 * The meeting's audio route: the user switches the loudspeaker on and off, and plugging a
 * wired headset takes the sound off the loudspeaker again.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerDeviceTest {

    @Test
    public void speakerSwitchAndWiredHeadset() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Only the earpiece and the loudspeaker are offered as communication devices, so forcing
        // the speaker has a real device to route to.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));

        SpeakerDevice device = new SpeakerDevice(app, true, false);
        assertFalse(device.isSpeakerOn());
        device.start(false);
        List<boolean[]> routes = new ArrayList<>();
        // The callback is added after start, so routes records only the reports from the toggles
        // and the plug that follow.
        device.addCallback((speaker, bluetooth, wired) -> routes.add(new boolean[] {speaker, bluetooth, wired}));

        device.forceSpeakerOn(true);
        assertTrue(device.isSpeakerOn());
        device.forceSpeakerOn(false);
        assertFalse(device.isSpeakerOn());

        device.forceSpeakerOn(true);
        // In ACTION_HEADSET_PLUG, state 1 means a headset was plugged in; it arrives while the
        // speaker is forced on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h"));
        // Broadcast receivers run on the main looper, so idling it delivers the plug before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.isSpeakerOn());
        // The last report reads speaker false, bluetooth false, wired true.
        assertArrayEquals(new boolean[] {false, false, true}, routes.get(routes.size() - 1));
        // This stop pairs with the start(false) above.
        device.stop();
    }
}
