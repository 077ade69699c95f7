package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A message typed in a new conversation and sent shows in its chat, and the server holds it; a meeting a
 * member starts from the conversation shows in its chat under his name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendMessageTest {

    @Test
    public void sentMessageShowsInTheChatAndIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c02-test"));
        ChatSteps.newConversation(host, "Harbor Deal");
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        // The message field takes most of the input bar, beside the add, voice and send buttons.
        View bar = host.top().findViewById(com.belrazo.mepwl.R.id.layout_send_text);
        View field = host.top().findViewById(com.belrazo.mepwl.R.id.et_input);
        assertTrue(field.getWidth() + " of " + bar.getWidth() + " px", 2 * field.getWidth() > bar.getWidth());

        host.type("et_input", "Docks open at nine");
        host.tap("btn_send");

        assertTrue(host.texts().toString(), host.texts().contains("Docks open at nine"));
        String board = ChatSteps.boardOf(host.top());
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Docks open at nine", Core.get().stringValue(board, comments[0], "text"));

        // Sam, whom Dana adds, writes and starts a meeting from the conversation on his device: his line, the meeting's rows.
        String sam = Core.get().addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"i\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + sam + "\"]}}");
        Core.get().sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"c\",\"object_id\":\""
                + board + "\",\"data\":{\"text\":\"Call at ten\"}}");
        String meet = Core.get().sendAs("sam.ortiz@example.com", "{\"type\":\"START_MEET\",\"request_id\":\"s\","
                + "\"data\":{\"topic\":\"Pier call\",\"original_board_id\":\"" + board + "\"}}");
        Core.get().sendAs("sam.ortiz@example.com", "{\"type\":\"END_MEET\",\"request_id\":\"e\",\"data\":{\"meet_key\":\""
                + new JSONObject(meet.substring(meet.indexOf('{'))).getJSONObject("data").getString("meet_key") + "\"}}");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Ended") && t.endsWith("Pier call")));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("Sam Ortiz - \\w.*")));
        // Each row is as high as what it shows: Dana's first line is still on the screen with Sam's.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Docks open at nine", "Call at ten")));
        // The meeting's row shows its icon (an image, not an empty one).
        Spanned ended = (Spanned) textOf(host.top().getWindow().getDecorView(), "Ended");
        assertNotNull(((BitmapDrawable) ended.getSpans(0, ended.length(), ImageSpan.class)[0].getDrawable()).getBitmap());
    }

    /** The text of the first view under v whose text starts with the given words. */
    private static CharSequence textOf(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(start)) {
            return ((TextView) v).getText();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CharSequence t = textOf(((ViewGroup) v).getChildAt(i), start);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
