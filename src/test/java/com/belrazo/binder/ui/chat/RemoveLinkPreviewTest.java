package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * "Remove Link Preview" is in the long-press menu of a message of hers that carries a link preview
 * (sent from her desktop), not in that of a plain message; taking it removes the preview on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemoveLinkPreviewTest {

    @Test
    public void onlyAMessageWithAPreviewOffersToRemoveIt() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-link-preview-test"));
        String board = ChatSteps.boardOf(ChatSteps.sendInNewConversation(host, "Fuel dock opens at six"));
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"lp1\",\"object_id\":\""
                + board + "\",\"data\":{\"text\":\"Tide table https://tides.example.org/pier\",\"url_preview\":"
                + "\"{\\\"url\\\":\\\"https://tides.example.org/pier\\\",\\\"title\\\":\\\"Pier tides\\\"}\"}}");
        host.settle();
        String removePreview = host.top().getString(R.string.Remove_Link_Preview);

        host.hold("Fuel dock opens at six");
        try {
            host.tap(removePreview); // the menu has no such entry (a tap finds it, scrolling the menu, or fails)
            fail("a plain message offers to remove a link preview");
        } catch (IllegalArgumentException expected) {
            host.back();
        }
        host.hold("Tide table https://tides.example.org/pier");
        host.tap(removePreview);

        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertNull(Core.get().stringValue(board, comments[1], "url_preview"));
    }
}
