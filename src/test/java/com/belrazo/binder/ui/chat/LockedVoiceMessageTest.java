package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.ui.chat.VoiceMessageTest.assertClipSent;
import static com.belrazo.binder.ui.chat.VoiceMessageTest.newConversationWithMicAllowed;
import static com.belrazo.binder.ui.chat.VoiceMessageTest.recorded;
import static com.belrazo.binder.ui.chat.VoiceMessageTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The locked recording: a double tap on the record button starts a recording that goes on without
 * the finger; a tap after two seconds sends the clip, which the server holds as a comment with its length, unless
 * the "slide to cancel" hint was slid away before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockedVoiceMessageTest {

    @Test
    public void doubleTapLocksTheRecordingAndATapSendsIt() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c06-locked-test"));
        View record = newConversationWithMicAllowed(host);

        doubleTap(record);
        host.waitFor(2);
        String clip = recorded("2000");
        String board = ChatSteps.boardOf(host.top());
        assertEquals(0, Core.get().arrayValue(board, "", "comments").length);

        touch(record, MotionEvent.ACTION_DOWN, 0);
        touch(record, MotionEvent.ACTION_UP, 0);
        host.waitFor(1);

        assertClipSent(host, board, clip);
    }

    /** Sliding the "slide to cancel" hint a third of the screen to the left drops the locked recording: a later tap sends nothing. */
    @Test
    public void slideToCancelDropsTheLockedRecording() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c06-locked-slide-test"));
        View record = newConversationWithMicAllowed(host);
        doubleTap(record);
        host.waitFor(2);
        recorded("2000");

        View hint = host.top().findViewById(R.id.tv_slide_to_cancel);
        float third = hint.getResources().getDisplayMetrics().widthPixels / 3f;
        touch(hint, MotionEvent.ACTION_DOWN, 0);
        touch(hint, MotionEvent.ACTION_MOVE, -(third + 10));
        touch(hint, MotionEvent.ACTION_UP, -(third + 10));
        touch(record, MotionEvent.ACTION_DOWN, 0);
        touch(record, MotionEvent.ACTION_UP, 0);
        host.waitFor(1);

        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(host.top()), "", "comments").length);
    }

    /** Two taps 0.1 s apart: a double tap. */
    private static void doubleTap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_UP, 0);
    }
}
