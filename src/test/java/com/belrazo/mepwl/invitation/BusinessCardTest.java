package com.belrazo.mepwl.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.InviteLinkHandler;
import com.belrazo.binder.ui.chat.ChatSteps;
import standin.Host;
import standin.core.Core;

/**
 * A10: the client opens a member's business-card link (her quick-connect QR invitation), sees her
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
        String dana = Core.get().userId("dana.reyes@example.com");
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String token = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");

        host.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InviteLinkHandler.buildQrInviteUrl(token, false)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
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
    }
}
