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
import app.meet.client.MEPClientInternal;
import standin.Host;
import standin.core.Core;

/**
 * A link of the app's own scheme, "meetapp://<domain>?action=login&access_token=...": where the
 * org's sign-in page sends the browser back to the app. No one is signed in on the phone; the
 * client, signed in on the web, opens it: the login page takes it over and signs him in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchemeLoginLinkTest {

    @Test
    public void schemeLoginLinkSignsTheUserIn() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "n02-scheme-login"));

        host.tap("Agree");
        openLoginLink(host, "leo.marsh@example.com");

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().signedInUser());
    }

    /** The user signed in on the web (email) gets the org's login link with his access token and opens it on the phone. */
    public static void openLoginLink(Host host, String email) throws Exception {
        openLoginLink(host, email, Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost());
    }

    /** The same, from the org of that server domain. */
    public static void openLoginLink(Host host, String email, String domain) throws Exception {
        String answer = Core.get().sendAs(email, "{\"type\":\"GET_ACCESS_TOKEN\",\"request_id\":\"t1\"}");
        String token = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("access_token");
        Uri link = new Uri.Builder().scheme(MEPClientInternal.getCustomUrlScheme()).authority(domain)
                .appendQueryParameter("action", "login").appendQueryParameter("access_token", token).build();
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }
}
