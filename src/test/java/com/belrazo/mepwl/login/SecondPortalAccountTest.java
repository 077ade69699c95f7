package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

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
 * A14: Dana also works in a second portal (another org on a server domain of its own). Signed in, she opens that
 * portal's login link: the add-account pages sign her second account in and show its workspaces. A link of her
 * first portal switches back to that account, still signed in, and shows its workspaces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecondPortalAccountTest {

    private static final String SECOND = "northwind.portal.example";
    private static final String SAM = "sam.okafor@example.com";

    @Test
    public void addsTheSecondPortalAndSwitchesBack() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a14-second-portal"));
        String dana = Core.get().signedInUser();
        String home = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"a1\",\"data\":{\"name\":\"Harbor Plans\"}}");
        Core.get().addOrg(SECOND, "Northwind Trading", SAM, "Sam Okafor");
        Core.get().sendAs(SAM, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"a2\",\"data\":{\"name\":\"Northwind Launch\"}}");

        SchemeLoginLinkTest.openLoginLink(host, SAM, SECOND);
        host.waitFor(1);
        assertEquals(Core.get().userId(SAM), Core.get().signedInUser());
        assertTrue(host.texts().toString(), host.texts().contains("Northwind Launch"));

        // her first portal's timeline link, tapped in a mail: the app switches back to that account
        Uri timeline = new Uri.Builder().scheme("https").authority(home).path("/groupjoin").appendQueryParameter("action", "timeline").build();
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, timeline).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(1);
        assertEquals(dana, Core.get().signedInUser());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor Plans"));
    }
}
