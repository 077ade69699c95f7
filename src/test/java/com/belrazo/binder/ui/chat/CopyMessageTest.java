/*
 * Covers two flows from a sent message's long-press menu, driven by Host taps on resource strings:
 * Copy puts the text on the system clipboard, and Copy to picks another workspace and posts the
 * text there. The second test creates the target conversation first and returns to the timeline,
 * then reads that board's comments from Core to check the copy arrived.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;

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

/** The user copies a message's text, or copies the message to another workspace, from its long-press menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CopyMessageTest {

    @Test
    public void copiedTextIsOnTheClipboard() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-copy-test"));
        Activity chat = ChatSteps.sendInNewConversation(host, "Fuel dock opens at six");

        host.hold("Fuel dock opens at six");
        host.tap(chat.getString(R.string.Copy));

        ClipboardManager clipboard = chat.getSystemService(ClipboardManager.class);
        // The copied text is read from the first item of the primary clip.
        assertEquals("Fuel dock opens at six", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyToSendsTheMessageToTheWorkspacePicked() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-copy-to-test"));
        // The target must exist before the chat opens so it is listed in the picker; its board id
        // is kept to read its comments afterwards.
        String fuelDock = ChatSteps.conversationLeft(host, "Fuel Dock");
        Activity chat = ChatSteps.sendInNewConversation(host, "Fuel dock opens at six");

        host.hold("Fuel dock opens at six");
        host.tap(chat.getString(R.string.Copy_to));
        // The workspaces picker has them all: it ends with no load-more row.
        android.widget.ListView picker = host.top().findViewById(android.R.id.list);
        assertEquals(0, picker.getFooterViewsCount());
        host.tap("Fuel Dock");
        host.tap(chat.getString(R.string.OK));

        // The target board, empty before, must now hold exactly one comment with the same text.
        String[] comments = Core.get().arrayValue(fuelDock, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Fuel dock opens at six", Core.get().stringValue(fuelDock, comments[0], "text"));
    }
}
