package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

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
 * On a message's details page (opened by Reply) the user forwards the message from the page's menu
 * (Copy to) to another workspace she picks: the text is a message there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageDetailsCopyToTest {

    @Test
    public void copyToFromTheDetailsPageSendsTheMessageThere() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c03-details-copy-to-test"));
        String fuelDock = ChatSteps.conversationLeft(host, "Fuel Dock");
        ChatSteps.sendInNewConversation(host, "Fuel dock opens at six");
        host.hold("Fuel dock opens at six");
        host.tap(host.top().getString(R.string.Reply));

        host.tap("More options");
        host.tap(host.top().getString(R.string.Copy_to));
        host.tap("Fuel Dock");
        host.tap(host.top().getString(R.string.OK));

        String[] comments = Core.get().arrayValue(fuelDock, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Fuel dock opens at six", Core.get().stringValue(fuelDock, comments[0], "text"));
    }
}
