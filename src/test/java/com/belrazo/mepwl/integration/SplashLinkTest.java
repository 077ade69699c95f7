/*
 * Launches the app fresh, with no one signed in. It fetches Leo's access token from the core and
 * builds an /orgjoin login link on the app's own domain. The link is started while SplashActivity
 * still shows, and only tapping Agree should let it be handled, ending on DashboardActivity signed
 * in as Leo.
 */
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
 * A link tapped on the app's first start, while the splash still shows the privacy policy,
 * waits for it: once the user agrees, the link is handled (here a login link signs the client in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashLinkTest {

    @Test
    public void linkTappedDuringThePrivacyPageIsHandledAfterIt() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "n02-splash-link"));
        String answer = Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"GET_ACCESS_TOKEN\",\"request_id\":\"t1\"}");
        // The reply may carry text before its JSON, so parsing starts at the first '{'.
        String token = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("access_token");
        // The app's own server domain is taken from the host of a built invite URL; the key passed
        // in only serves to build it.
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/orgjoin")
                .appendQueryParameter("action", "login").appendQueryParameter("access_token", token).build();

        // Confirms that the link arrives before the user has agreed to anything.
        assertEquals("SplashActivity", host.top().getClass().getSimpleName());
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        host.tap("Agree");

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().signedInUser());
    }
}
