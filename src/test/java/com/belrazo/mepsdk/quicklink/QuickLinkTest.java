/*
 * Sets up quick links on the core side, then signs in a client and taps links on his dashboard.
 * postQuickLinks turns on channel subscription, creates a channel as the org user, subscribes the
 * client and posts one comment whose rich text is a quicklink card holding all the given links,
 * each built by link. installAppFor registers OtherApp for a scheme so that a VIEW intent can
 * resolve outside the app, and claims decodes a token's payload. Each test posts its links before
 * signing in, then asserts which activity is on top and what it loaded or received.
 */
package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.shadows.ShadowSafeBrowsingWebView;

/**
 * The org posts quick links in a channel the client is subscribed to; his dashboard lists
 * them and he taps one: a plain web link opens in the in-app browser, a JWT link opens with the
 * server's signed token of his claims (in the phone's browser, or posted in the in-app browser
 * where the org turns secure token links off), an app link opens the app it names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickLinkTest {

    /** The org's admin posts the links as one quicklink card in a quick-link channel of the client's. */
    static void postQuickLinks(JSONObject... links) throws Exception {
        // The capability is turned on before the channel is created and the client subscribed.
        Core.get().setOrgCapability("enable_channel_subscription", true);
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c1\",\"data\":{\"name\":\"Harbor Links\"}}");
        // The board id from the CREATE_BOARD reply is used both to subscribe the client and as the
        // object_id of the posted comment.
        String channel = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().subscribeToChannel("leo.marsh@example.com", channel, false);
        // The card nests as card, then type quicklink with data holding the links array, so
        // several links passed together make one card.
        JSONObject card = new JSONObject().put("card", new JSONObject().put("type", "quicklink")
                .put("data", new JSONArray(links)));
        // The card goes in as a string value: JSONObject.quote escapes its quotes so it fits
        // inside the request text.
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p1\",\"object_id\":\""
                + channel + "\",\"data\":{\"text\":\"Links\",\"rich_text\":" + JSONObject.quote(card.toString()) + "}}");
    }

    static JSONObject link(String name, String identity, String url) throws Exception {
        // identity picks how the link opens in these tests: normal, JWT or app.
        return new JSONObject().put("name", name).put("identity", identity).put("url", url);
    }

    /**
     * Signs in through the client-login steps file, so the user who taps is the subscribed client
     * whose email the token claims are checked against.
     */
    private static Host client(String out) {
        return Host.signedIn(new File(System.getProperty("build.dir", "target"), out),
                "stubs/host/standin/client-login.steps");
    }

    @Test
    public void tappedQuickLinkOpensInBrowser() throws Exception {
        postQuickLinks(link("Tide tables", "normal", "https://tides.example.com/today"));
        Host host = client("b08-test");
        host.tap("Tide tables");

        assertEquals("QuickLinkBrowser", host.top().getClass().getSimpleName());
        WebView web = host.top().findViewById(R.id.browser);
        assertEquals("https://tides.example.com/today", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** Another app on the phone (the browser, an app of the org's), which opens links of a scheme. */
    public static class OtherApp extends Activity {
    }

    public static void installAppFor(String scheme) {
        ComponentName app = new ComponentName(RuntimeEnvironment.getApplication(), OtherApp.class);
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered first, since the filter is then attached to that same
        // component.
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** The claims of a signed token (its middle part). */
    private static JSONObject claims(String jwt) throws Exception {
        // split takes a regex, so the dot is escaped; a token shaped a.b.c gives three parts, and
        // any other count fails the assert.
        String[] parts = jwt.split("\\.");
        assertEquals(3, parts.length);
        // The payload is base64url, which Java's URL decoder reads even without padding; its bytes
        // are then parsed as UTF-8 JSON.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    @Test
    public void jwtQuickLinkOpensWithTheSignedClaims() throws Exception {
        postQuickLinks(link("Berth booking", "JWT", "https://berths.example.com/sso"));
        // An https handler must be installed before the tap so that the external open resolves and
        // OtherApp ends up on top with the link in its intent.
        installAppFor("https");
        Host host = client("b08-jwt");
        host.tap("Berth booking");

        assertEquals(OtherApp.class, host.top().getClass());
        Uri opened = host.top().getIntent().getData();
        assertEquals("berths.example.com", opened.getHost());
        // The token arrives as the jwt query parameter of the link handed to the other app.
        JSONObject claims = claims(opened.getQueryParameter("jwt"));
        assertEquals("leo.marsh@example.com", claims.getString("email"));
        assertEquals("Berth booking", claims.getString("quicklink_title"));
        assertEquals(Core.get().userId("leo.marsh@example.com"), claims.getString("sub"));
    }

    @Test
    public void withoutSecureTokenUrlsTheJwtIsPostedInApp() throws Exception {
        // With this org tag set to false, the test expects the token to be posted inside
        // QuickLinkBrowser; no outside handler is installed here.
        Core.get().setOrgTag("Enable_Secure_Token_Url", "false");
        postQuickLinks(link("Berth booking", "JWT", "https://berths.example.com/sso"));
        Host host = client("b08-jwt-inapp");
        host.tap("Berth booking");

        assertEquals("QuickLinkBrowser", host.top().getClass().getSimpleName());
        // Shadow.extract returns the web view's custom shadow, which is where the last posted body
        // is read from.
        ShadowSafeBrowsingWebView web = Shadow.extract(host.top().findViewById(R.id.browser));
        assertEquals("https://berths.example.com/sso", web.getLastLoadedUrl());
        String form = new String(web.getLastPostData(), StandardCharsets.UTF_8);
        // The body is the form field t followed by the token; substring(2) drops the two-character
        // prefix before decoding.
        assertTrue(form, form.startsWith("t="));
        assertEquals("leo.marsh@example.com", claims(form.substring(2)).getString("email"));
    }

    @Test
    public void appQuickLinkOpensTheApp() throws Exception {
        // This entry also carries a platform array listing both ios and android.
        postQuickLinks(link("Tide app", "app", "tideapp://today")
                .put("platform", new JSONArray().put("ios").put("android")));
        installAppFor("tideapp");
        Host host = client("b08-app");
        host.tap("Tide app");

        assertEquals(OtherApp.class, host.top().getClass());
        assertEquals("tideapp://today", host.top().getIntent().getDataString());
    }

    @Test
    public void moreListsEveryQuickLink() throws Exception {
        postQuickLinks(link("Tide tables", "normal", "https://tides.example.com/today"),
                link("Weather", "normal", "https://weather.example.com"),
                link("Fuel dock", "normal", "https://fuel.example.com"),
                link("Harbor map", "normal", "https://map.example.com"),
                link("Mooring fees", "normal", "https://fees.example.com"));
        Host host = client("b08-more");
        // With five links posted, the fifth is not among the dashboard's texts until View More is
        // tapped.
        assertTrue(host.texts().toString(), !host.texts().contains("Mooring fees"));
        host.tap(host.top().getString(R.string.View_More));
        host.tap("Mooring fees");

        assertEquals("QuickLinkBrowser", host.top().getClass().getSimpleName());
        WebView web = host.top().findViewById(R.id.browser);
        assertEquals("https://fees.example.com", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
