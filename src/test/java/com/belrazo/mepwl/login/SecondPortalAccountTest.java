package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.belrazo.mepwl.integration.SchemeLoginLinkTest;
import standin.Host;
import standin.core.Core;

/**
 * Dana also works in a second portal (another org on a server domain of its own). Signed in, she opens that
 * portal's login link: the add-account pages sign her second account in and show its workspaces. A link of her
 * first portal switches back to that account, still signed in, and shows its workspaces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecondPortalAccountTest {

    public static final String SECOND = "northwind.portal.example";
    public static final String SAM = "sam.okafor@example.com";

    @Test
    public void addsTheSecondPortalAndSwitchesBack() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a14-second-portal"));
        String dana = Core.get().signedInUser();
        String home = homeDomain();
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"a1\",\"data\":{\"name\":\"Harbor Plans\"}}");
        addSecondPortal(host);
        assertTrue(host.texts().toString(), host.texts().contains("Northwind Launch"));

        // her first portal's timeline link, tapped in a mail: the app switches back to that account
        openTimelineLink(host, home);
        assertEquals(dana, Core.get().signedInUser());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor Plans"));
    }

    /** The server domain of the app's own portal (the first one). */
    public static String homeDomain() {
        return Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
    }

    /**
     * Sam's portal, Northwind Trading (on a server domain of its own), with his workspace Northwind Launch; the user
     * opens its login link: the add-account pages sign his account in beside the first. Returns the workspace's board id.
     */
    public static String addSecondPortal(Host host) throws Exception {
        Core.get().addOrg(SECOND, "Northwind Trading", SAM, "Sam Okafor");
        String answer = Core.get().sendAs(SAM, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"a2\",\"data\":{\"name\":\"Northwind Launch\"}}");
        SchemeLoginLinkTest.openLoginLink(host, SAM, SECOND);
        host.waitFor(1);
        assertEquals(Core.get().userId(SAM), Core.get().signedInUser());
        return new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
    }

    /** A portal's timeline link, tapped in a mail: the app switches to the account of that portal. */
    public static void openTimelineLink(Host host, String domain) {
        Uri timeline = new Uri.Builder().scheme("https").authority(domain).path("/groupjoin").appendQueryParameter("action", "timeline").build();
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, timeline).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(1);
    }
}
