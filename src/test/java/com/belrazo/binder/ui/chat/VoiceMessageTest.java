package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.files.DevicePicker;
import standin.Host;
import standin.core.Core;

/**
 * The user holds the record button of a conversation, speaks for two seconds and lets go: the
 * voice clip is sent, and the server holds it as a comment with its media and length.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceMessageTest {

    @Test
    public void heldRecordButtonSendsTheVoiceClip() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c06-test"));
        View record = newConversationWithMicAllowed(host);

        touch(record, MotionEvent.ACTION_DOWN, 0);
        host.waitFor(2);
        String clip = recorded("2000");
        touch(record, MotionEvent.ACTION_UP, 0);
        host.waitFor(1);

        assertClipSent(host, ChatSteps.boardOf(host.top()), clip);
    }

    /** A clip of 0.8 s or less is not sent: the recording is dropped. */
    @Test
    public void tooShortClipIsNotSent() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c06-short-test"));
        View record = newConversationWithMicAllowed(host);

        touch(record, MotionEvent.ACTION_DOWN, 0);
        host.waitFor(1);
        recorded("800");
        touch(record, MotionEvent.ACTION_UP, 0);
        host.waitFor(1);

        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(host.top()), "", "comments").length);
    }

    /** Sliding the held finger a third of the screen to the left cancels the recording: nothing is sent. */
    @Test
    public void slideToCancelDropsTheClip() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c06-slide-test"));
        View record = newConversationWithMicAllowed(host);

        touch(record, MotionEvent.ACTION_DOWN, 0);
        host.waitFor(2);
        recorded("2000");
        float third = record.getResources().getDisplayMetrics().widthPixels / 3f;
        touch(record, MotionEvent.ACTION_MOVE, -(third + 10));
        touch(record, MotionEvent.ACTION_UP, -(third + 10));
        host.waitFor(1);

        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(host.top()), "", "comments").length);
    }

    /** The chat's one message is the voice clip, two seconds long (0:02 in the chat). */
    static void assertClipSent(Host host, String board, String clip) {
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals(clip, Core.get().stringValue(board, comments[0], "resource_path"));
        assertEquals("2000", Core.get().stringValue(board, comments[0], "media_duration"));
        assertTrue(host.texts().toString(), host.texts().contains("0:02"));
    }

    /**
     * The user starts the conversation "Harbor Deal"; her first hold of the record button asks for the
     * microphone, and she allows it. Returns the record button.
     */
    static View newConversationWithMicAllowed(Host host) {
        ChatSteps.newConversation(host, "Harbor Deal");
        View record = host.top().findViewById(R.id.iv_voice);
        touch(record, MotionEvent.ACTION_DOWN, 0);
        host.waitFor(1);
        touch(record, MotionEvent.ACTION_UP, 0);
        host.settle();
        DevicePicker.allowAskedPermissions(host, host.top());
        return record;
    }

    /**
     * No microphone here (Robolectric's MediaRecorder writes nothing): the media framework reads the
     * length of the file the recorder was given as the given milliseconds. Returns the file's path.
     */
    static String recorded(String millis) {
        String clip = VoiceRecorder.getInstance().getFilePath();
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        return clip;
    }

    /** A touch at the middle of the view, moved dx pixels sideways. */
    static void touch(View v, int action, float dx) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f + dx, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            int n = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
