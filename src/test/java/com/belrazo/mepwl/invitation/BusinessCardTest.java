package com.belrazo.mepwl.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.signup.SignupTest;
import com.belrazo.binder.ui.chat.ChatSteps;
import standin.Host;
import standin.core.Core;

/**
 * The client opens a member's business-card link (her quick-connect QR invitation), sees her
 * card and connects: the two are contacts of each other and the client lands in their chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusinessCardTest {

    @Test
    public void connectingFromACardOpensTheChatWithItsOwner() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a10-test"),
                "stubs/host/standin/client-login.steps");
        String dana = SignupTest.openDanasCard(host);
        assertEquals("BusinessCardActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.tap("business_card_connect");

        String leo = Core.get().signedInUser();
        String[] relations = Core.get().arrayValue(leo, null, "relations");
        assertEquals(1, relations.length);
        assertEquals(dana, Core.get().stringValue(leo, relations[0], "user_id"));
        assertEquals(200, Core.get().intValue(leo, relations[0], "relation_status"));
        String board = Core.get().stringValue(leo, relations[0], "board_id");
        String[] hers = Core.get().arrayValue(dana, null, "relations");
        assertEquals(1, hers.length);
        assertEquals(board, Core.get().stringValue(dana, hers[0], "board_id"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertEquals(board, ChatSteps.boardOf(host.top()));
        // The chat is titled with her name (Dana, a member, owns it), not with mine first.
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
    }
}
