package com.belrazo.mepsdk.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * B07: the org broadcasts posts in a channel the client is subscribed to; his dashboard's feed shows
 * them, and he opens a post to read it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelFeedsTest {

    @Test
    public void subscribedChannelsPostsAreRead() throws Exception {
        Core.get().setOrgCapability("enable_channel_subscription", true);
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c1\",\"data\":{\"name\":\"Harbor News\"}}");
        String channel = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().subscribeToChannel("leo.marsh@example.com", channel, true);
        JSONObject card = new JSONObject().put("card", new JSONObject().put("type", "general").put("title", "Marina notices")
                .put("data", new JSONArray().put(new JSONObject().put("id", "n1").put("name", "Dock 4 reopens Monday")
                        .put("description", "Repairs to the pilings are finished."))));
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p1\",\"object_id\":\""
                + channel + "\",\"data\":{\"text\":\"Dock 4 reopens Monday\",\"rich_text\":" + JSONObject.quote(card.toString()) + "}}");

        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b07-test"),
                "stubs/host/standin/client-login.steps");
        assertTrue(host.texts().toString(), host.texts().contains("Marina notices"));
        host.tap("Dock 4 reopens Monday");

        assertEquals("GeneralFeedDetailActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.general_feed_author, "Repairs to the pilings are finished.")));
        assertTrue(host.texts().toString(), host.texts().contains("Harbor News"));
    }
}
