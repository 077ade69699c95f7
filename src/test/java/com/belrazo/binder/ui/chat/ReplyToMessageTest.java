package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The user replies to a message from its long-press menu: the message's details page (its thread)
 * opens, she writes the reply and sends it; the thread shows it and the server holds it as a reply to
 * that message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReplyToMessageTest {

    @Test
    public void replyShowsInTheMessagesThread() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-reply-test"));
        String board = ChatSteps.boardOf(ChatSteps.sendInNewConversation(host, "Fuel dock opens at six"));

        host.hold("Fuel dock opens at six");
        host.tap(host.top().getString(R.string.Reply));
        host.type("et_input", "Diesel only until noon");
        host.tap("btn_send");

        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
                "Fuel dock opens at six", "Diesel only until noon")));
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 2, comments.length);
        assertEquals("Diesel only until noon", Core.get().stringValue(board, comments[1], "text"));
        assertEquals(comments[0], Core.get().stringValue(board, comments[1], "original_comment"));
        // The original message above the thread is drawn across the page, on one line.
        assertEquals(1, lineCount(host.top().getWindow().getDecorView(), "Fuel dock opens at six"));
    }

    /** The number of lines of the first text view under v that shows that text, or 0. */
    private static int lineCount(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return ((TextView) v).getLineCount();
        }
        int n = 0;
        for (int i = 0; v instanceof ViewGroup && n == 0 && i < ((ViewGroup) v).getChildCount(); i++) {
            n = lineCount(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }
}
