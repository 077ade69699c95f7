package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.InviteLinkHandler;
import standin.Host;
import standin.core.Core;

/**
 * The short links of the server's mails, "/ua" and "/wa?id=<short key>": a member invites the
 * client to her workspace; he taps the invitation's short link: the app looks it up
 * (LOOKUP_SHORT_URL) and handles the long link, which opens the workspace's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortLinkTest {

    @Test
    public void shortLinkOfAnInvitationOpensTheWorkspace() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-short-link"),
                "stubs/host/standin/client-login.steps");
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b1\",\"data\":{\"name\":\"Regatta crew\"}}");
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b2\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + Core.get().userId("leo.marsh@example.com") + "\"]}}");
        host.settle();
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        // the invitation mail's link: a short link of the workspace's own link
        String key = Core.get().shortLink("https://" + domain + "/applink/binder?action=view&id=" + board);
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/wa").appendQueryParameter("id", key).build();
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertEquals(board, ChatSteps.boardOf(host.top()));
    }
}
