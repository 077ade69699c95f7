package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;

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
import standin.Host;
import standin.core.Core;

/**
 * A login link, "/orgjoin?action=login&access_token=...": the client, signed in on the web,
 * opens the app from there on a phone where no one is signed in; the app makes a user token of the
 * link's access token (DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN), signs him in with it and shows his home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginLinkTest {

    @Test
    public void loginLinkSignsTheUserIn() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "n02-login-link"));
        // the web app's access token of the client (his browser, signed in)
        String answer = Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"GET_ACCESS_TOKEN\",\"request_id\":\"t1\"}");
        String token = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("access_token");
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/orgjoin")
                .appendQueryParameter("action", "login").appendQueryParameter("access_token", token).build();

        host.tap("Agree"); // the privacy policy, on the app's first start: the login page shows
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().signedInUser());
    }
}
