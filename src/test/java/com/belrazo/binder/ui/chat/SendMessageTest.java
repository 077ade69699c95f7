package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** C02: a message typed in a new conversation and sent shows in its chat, and the server holds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendMessageTest {

    @Test
    public void sentMessageShowsInTheChatAndIsStored() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c02-test"));
        ChatSteps.newConversation(host, "Harbor Deal");
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());

        host.type("et_input", "Docks open at nine");
        host.tap("btn_send");

        assertTrue(host.texts().toString(), host.texts().contains("Docks open at nine"));
        String board = ChatSteps.boardOf(host.top());
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Docks open at nine", Core.get().stringValue(board, comments[0], "text"));
    }
}
