package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The client taps an app link from an email ("/applink/group", action connect, naming a
 * member by her quick-connect key and the client by email): the app connects the two and opens
 * their chat; a link whose key names no one shows the invalid link page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectLinkTest {

    @Test
    public void aConnectLinkOpensTheChatWithTheMember() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-test"),
                "stubs/host/standin/client-login.steps");
        String dana = Core.get().userId("dana.reyes@example.com");
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        String inviteHost = Uri.parse(InviteLinkHandler.buildQrInviteUrl(key, false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(inviteHost).path("/applink/group")
                .appendQueryParameter("action", "connect").appendQueryParameter("rm", key)
                .appendQueryParameter("email", "leo.marsh@example.com").build();

        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String leo = Core.get().signedInUser();
        String[] relations = Core.get().arrayValue(leo, null, "relations");
        assertEquals(1, relations.length);
        assertEquals(dana, Core.get().stringValue(leo, relations[0], "user_id"));
        assertEquals(Core.get().stringValue(leo, relations[0], "board_id"),
                ChatSteps.boardOf(host.top()));

        // A connect link whose key names no one opens the invalid link page, which says so.
        Uri unknown = link.buildUpon().clearQuery().appendQueryParameter("action", "connect")
                .appendQueryParameter("rm", "no-such-key").appendQueryParameter("email", "leo.marsh@example.com").build();
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, unknown).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(com.belrazo.mepwl.R.string.We_could_not_recognize_this_link)));
    }
}
