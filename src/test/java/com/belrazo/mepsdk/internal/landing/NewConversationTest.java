package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** B10: a new group conversation from the home fab menu opens as a workspace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewConversationTest {

    @Test
    public void groupConversationWithATopicIsCreatedAndOpened() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b10-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        assertEquals("CreateChatActivity", host.top().getClass().getSimpleName());
        host.tap("chat_type_new_group");
        // The signed-in user is the group's first member.
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(com.belrazo.mepsdk.R.string.Create));
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Chat)));
    }
}
