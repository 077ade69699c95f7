/*
 * Robolectric tests that drive a signed-in client through the posts of a channel he subscribes to.
 * Each test first seeds the core: it turns on the org's channel capability, creates the channel
 * board as Dana, subscribes Leo to it, and posts a comment whose rich_text carries a general card.
 * Only then does it sign Leo in from the client login steps, read the screen's texts and tap
 * through them. The first test opens one post's details. The second checks that the dashboard
 * holds back part of a longer card until View More is tapped.
 */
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
 * The org broadcasts posts in a channel the client is subscribed to; his dashboard's feed shows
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
        // The channel's id comes from the CREATE_BOARD answer's data and becomes the post's
        // object_id below, so the post lands in the channel Leo is subscribed to.
        String channel = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().subscribeToChannel("leo.marsh@example.com", channel, true);
        // The card's single item is named exactly like the tap target below, so the tap finds the
        // item by its name.
        JSONObject card = new JSONObject().put("card", new JSONObject().put("type", "general").put("title", "Marina notices")
                .put("data", new JSONArray().put(new JSONObject().put("id", "n1").put("name", "Dock 4 reopens Monday")
                        .put("description", "Repairs to the pilings are finished."))));
        // rich_text is a JSON string, not an object, so the card is serialized and quoted before
        // it is spliced into the request.
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p1\",\"object_id\":\""
                + channel + "\",\"data\":{\"text\":\"Dock 4 reopens Monday\",\"rich_text\":" + JSONObject.quote(card.toString()) + "}}");

        // Each test uses its own directory under the build dir ("b07-test" here, "b07-more"
        // below).
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b07-test"),
                "stubs/host/standin/client-login.steps");
        assertTrue(host.texts().toString(), host.texts().contains("Marina notices"));
        host.tap("Dock 4 reopens Monday");

        assertEquals("GeneralFeedDetailActivity", host.top().getClass().getSimpleName());
        // The detail page shows the item's description through the general_feed_author format.
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.general_feed_author, "Repairs to the pilings are finished.")));
        assertTrue(host.texts().toString(), host.texts().contains("Harbor News"));
    }

    @Test
    public void moreListsEveryPostOfTheChannels() throws Exception {
        Core.get().setOrgCapability("enable_channel_subscription", true);
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c1\",\"data\":{\"name\":\"Harbor News\"}}");
        String channel = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().subscribeToChannel("leo.marsh@example.com", channel, true);
        JSONArray posts = new JSONArray();
        // With five posts on the card, the fifth is left off the dashboard, which the check before
        // View More relies on.
        for (String name : new String[]{"Dock 1 closed", "Dock 2 closed", "Dock 3 closed", "Dock 4 closed", "Dock 5 closed"}) {
            posts.put(new JSONObject().put("id", name).put("name", name).put("description", "Until Friday."));
        }
        JSONObject card = new JSONObject().put("card", new JSONObject().put("type", "general").put("title", "Marina notices")
                .put("data", posts));
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p1\",\"object_id\":\""
                + channel + "\",\"data\":{\"text\":\"Docks\",\"rich_text\":" + JSONObject.quote(card.toString()) + "}}");

        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b07-more"),
                "stubs/host/standin/client-login.steps");
        assertTrue(host.texts().toString(), !host.texts().contains("Dock 5 closed"));
        host.tap(host.top().getString(R.string.View_More));

        assertEquals("SubscriptionsActivity", host.top().getClass().getSimpleName());
        // Every post of the card, all five, must be listed once the subscriptions page is open.
        for (int i = 0; i < posts.length(); i++) {
            assertTrue(host.texts().toString(), host.texts().contains(posts.getJSONObject(i).getString("name")));
        }
    }
}
