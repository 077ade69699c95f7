package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.core.Core;
import standin.core.Speech;

/**
 * In a conversation the user taps the microphone, says a sentence and stops: the org's AI speech
 * service turns the clip into text, which lands in the message input; she sends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DictateTextTest {

    @Test
    public void dictatedSentenceIsTypedAndSent() {
        Host host = dictateInNewConversation("c06-stt-test", "Berth fees are due on Friday");
        Activity chat = host.top();

        TextView input = chat.findViewById(R.id.et_input);
        assertEquals("Berth fees are due on Friday", input.getText().toString());
        assertTrue("the message field shows after the dictation", input.isShown());
        host.tap("btn_send");
        String board = ChatSteps.boardOf(chat);
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Berth fees are due on Friday", Core.get().stringValue(board, comments[0], "text"));
        assertTrue(host.texts().toString(), host.texts().contains("Berth fees are due on Friday"));
    }

    /** A long dictation (four lines or more) opens in the full-screen editor; she edits it there and sends it. */
    @Test
    public void longDictationIsEditedInTheEditorAndSent() {
        String said = "Berth fees for the summer season are due on Friday, the harbour office closes at noon, "
                + "and the fuel dock stays open until six for the boats that leave before the weekend regatta";
        Host host = dictateInNewConversation("c06-stt-edit-test", said);
        Activity chat = host.top();

        host.tap("btn_expand_content");
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Edit_Message)));
        host.type("et_input", said + ", thanks");
        host.tap(chat.getString(R.string.Send));
        String[] comments = Core.get().arrayValue(ChatSteps.boardOf(chat), "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals(said + ", thanks", Core.get().stringValue(ChatSteps.boardOf(chat), comments[0], "text"));
    }

    /** Silence is not recognised: the service's "not recognised" answer shows, and nothing is typed or sent. */
    @Test
    public void silenceIsNotRecognised() {
        Host host = dictateInNewConversation("c06-stt-silence-test", "");
        Activity chat = host.top();

        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.text_not_recognized)));
        assertEquals("", ((TextView) chat.findViewById(R.id.et_input)).getText().toString());
        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(chat), "", "comments").length);
    }

    /** She taps the close button while speaking: the clip is discarded, nothing is recognised or typed. */
    @Test
    public void closeDiscardsTheDictation() {
        Host host = listenInNewConversation("c06-stt-close-test", "Berth fees are due on Friday");
        host.waitFor(2);
        host.tap("btn_stt_close");
        host.waitFor(1);
        Activity chat = host.top();

        assertFalse(SpeechRecorder.INSTANCE.isRecording());
        assertNull(SpeechRecorder.INSTANCE.getRecordPath());
        assertEquals(View.GONE, chat.findViewById(R.id.stt_listening_container).getVisibility());
        assertEquals("", ((TextView) chat.findViewById(R.id.et_input)).getText().toString());
    }

    /** A stop within the first second: the clip is too short, it is discarded and not sent to the service. */
    @Test
    public void tooShortDictationIsDiscarded() {
        Host host = listenInNewConversation("c06-stt-short-test", "Berth");
        shadowOf(Looper.getMainLooper()).idle();  // the first tick of the timer: the recording starts
        host.tap("btn_stt_stop");
        Activity chat = host.top();

        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.recordings_too_short)));
        assertNull(SpeechRecorder.INSTANCE.getRecordPath());
        host.tap(chat.getString(R.string.Dismiss));
        assertEquals("", ((TextView) chat.findViewById(R.id.et_input)).getText().toString());
    }

    /**
     * Offline when she stops: the connection error offers Retry; back online, Retry sends the kept clip
     * and the text lands in the input.
     */
    @Test
    public void offlineDictationIsRecognisedOnRetry() {
        Host host = listenInNewConversation("c06-stt-retry-test", "Berth fees are due on Friday");
        host.waitFor(2);
        ConnectivityManager network = host.top().getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        host.tap("btn_stt_stop");
        Activity chat = host.top();
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.ai_server_connection_error)));

        shadowOf(network).setActiveNetworkInfo(online);
        host.tap(chat.getString(R.string.Retry));
        host.waitFor(2);
        assertEquals("Berth fees are due on Friday", ((TextView) chat.findViewById(R.id.et_input)).getText().toString());

        // She sends it and dictates again, offline once more: the connection error shows again.
        host.tap("btn_send");
        Speech.say("The fuel dock closes at six");
        host.tap("btn_stt");
        host.waitFor(2);
        shadowOf(network).setActiveNetworkInfo(null);
        host.tap("btn_stt_stop");
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.ai_server_connection_error)));
    }

    /** In an org with its AI service on, she opens a new conversation, speaks and taps stop. */
    private static Host dictateInNewConversation(String out, String words) {
        Host host = listenInNewConversation(out, words);
        host.waitFor(2);
        host.tap("btn_stt_stop");
        host.waitFor(2);
        return host;
    }

    /**
     * In an org with its AI service on, the user opens a new conversation and taps the mic; the first
     * tap asks for the microphone, she allows it, and it listens while she says the words.
     */
    static Host listenInNewConversation(String out, String words) {
        Core.get().setOrgSetting("enable_ai", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        ChatSteps.newConversation(host, "Harbor Deal");
        Speech.say(words);
        Button stt = host.top().findViewById(R.id.btn_stt); // its word has room
        assertTrue(stt.getWidth() - stt.getTotalPaddingLeft() - stt.getTotalPaddingRight() >= stt.getPaint().measureText("Aa"));
        host.tap("btn_stt");
        Activity chat = host.top();
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        return host;
    }
}
