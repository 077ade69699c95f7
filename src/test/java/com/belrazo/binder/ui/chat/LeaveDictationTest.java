package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * The user leaves the conversation while she dictates: the microphone stops and the clip is
 * discarded. (A class of its own: the app's singletons outlive a test in the JVM, and a "logged out"
 * dialog of an earlier test's account can come up in a later test of the same JVM and take the back key.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaveDictationTest {

    @Test
    public void leavingTheChatStopsTheDictation() {
        Host host = DictateTextTest.listenInNewConversation("c06-stt-leave-test", "Berth fees are due on Friday");
        host.waitFor(1);
        Activity chat = host.top();
        for (int i = 0; i < 3 && host.top() == chat; i++) {
            host.back();
        }

        assertTrue(host.texts().toString(), chat.isDestroyed());
        assertFalse(SpeechRecorder.INSTANCE.isRecording());
        assertNull(SpeechRecorder.INSTANCE.getRecordPath());
    }
}
