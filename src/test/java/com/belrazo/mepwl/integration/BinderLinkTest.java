/*
 * Checks that a workspace view link opens the chat of the workspace it names. The app is signed in
 * as the client through the client-login steps file, while a member creates the workspace and
 * invites the client through Core. The link is built on the same host as the app's invite URLs and
 * sent as a VIEW intent. The test then asserts that ChatActivity opens on that board.
 */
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
 * A workspace link, "/applink/binder?action=view&id=...": a member makes a workspace on her
 * device and invites the client; the client taps the workspace's link from the invitation email
 * and the app opens that workspace's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BinderLinkTest {

    @Test
    public void aWorkspaceLinkOpensItsChat() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-binder-link"),
                "stubs/host/standin/client-login.steps");
        Core core = Core.get();
        String answer = core.sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b1\",\"data\":{\"name\":\"Quarterly review\"}}");
        // The answer may carry text before its JSON, so parsing starts at the first brace; the
        // board id found there names the workspace in both the invite and the link.
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        core.sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b2\",\"object_id\":\"" + board
                + "\",\"data\":{\"user_ids\":[\"" + core.userId("leo.marsh@example.com") + "\"]}}");
        // settle runs the app's pending work after the invite, before the link is built and
        // opened.
        host.settle();
        // The key passed here does not matter: only the host of the invite URL is kept, so the
        // link points at the domain the app builds its own links on.
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/applink/binder")
                .appendQueryParameter("action", "view").appendQueryParameter("id", board).build();

        // FLAG_ACTIVITY_NEW_TASK is added as for a link opened from outside the app.
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertEquals(board, ChatSteps.boardOf(host.top()));
    }
}
