package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** C07: a file from the device, attached from the chat's add panel, is posted in the chat and stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachFileInChatTest {

    @Test
    public void aFileAttachedInTheChatShowsThereAndIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-test"));
        Activity chat = ChatSteps.attachFileInNewConversation(host, "Pier budget.pdf");

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, files[0], "name"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Pier budget.pdf")));
    }
}
