package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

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
 * A workspace's join link, "/ws?id=<short key>&pwd=<password>": a member shares her workspace
 * by a link with a password; the client, signed in, taps it: the app resolves the short link
 * (LOOKUP_SHORT_URL), joins with the password (ACCEPT_BOARD) and opens the workspace's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JoinLinkTest {

    private static String board;

    /** Dana's workspace, shared by a join link with the password "harbor7"; the link the client taps. */
    private static Uri joinLink(String password) throws Exception {
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b1\",\"data\":{\"name\":\"Regatta crew\"}}");
        board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        String key = Core.get().joinLink(board, "harbor7");
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        return new Uri.Builder().scheme("https").authority(domain).path("/ws").appendQueryParameter("id", key)
                .appendQueryParameter("pwd", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .build();
    }

    /** Whether the server holds the client as a member of the workspace. */
    private static boolean clientIsMember() {
        Core core = Core.get();
        for (String m : core.arrayValue(board, null, "users")) {
            if (core.userId("leo.marsh@example.com").equals(core.stringValue(board, m, "user_id"))) {
                return true;
            }
        }
        return false;
    }

    private static void tap(Host host, Uri link) {
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    @Test
    public void joinLinkWithPasswordJoinsTheWorkspace() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-join-link"),
                "stubs/host/standin/client-login.steps");
        tap(host, joinLink("harbor7"));

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertEquals(board, ChatSteps.boardOf(host.top()));
        assertTrue(clientIsMember());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-join-wrong"),
                "stubs/host/standin/client-login.steps");
        tap(host, joinLink("harbor8"));

        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.invalid_password, "wrong password")));
        assertFalse(clientIsMember());
    }
}
