package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.webkit.WebView;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * B08: the org posts a quick link (a plain web link) in a channel the client is subscribed to; his
 * dashboard lists it, he taps it and the in-app browser opens the link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickLinkTest {

    @Test
    public void tappedQuickLinkOpensInBrowser() throws Exception {
        Core.get().setOrgCapability("enable_channel_subscription", true);
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c1\",\"data\":{\"name\":\"Harbor Links\"}}");
        String channel = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().subscribeToChannel("leo.marsh@example.com", channel, false);
        JSONObject card = new JSONObject().put("card", new JSONObject().put("type", "quicklink")
                .put("data", new JSONArray().put(new JSONObject().put("name", "Tide tables")
                        .put("identity", "normal").put("url", "https://tides.example.com/today"))));
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p1\",\"object_id\":\""
                + channel + "\",\"data\":{\"text\":\"Tide tables\",\"rich_text\":" + JSONObject.quote(card.toString()) + "}}");

        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b08-test"),
                "stubs/host/standin/client-login.steps");
        host.tap("Tide tables");

        assertEquals("QuickLinkBrowser", host.top().getClass().getSimpleName());
        WebView web = host.top().findViewById(R.id.browser);
        assertEquals("https://tides.example.com/today", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
