package com.belrazo.mepwl.integration;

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
import com.belrazo.mepwl.R;
import standin.Host;
import standin.core.Core;

/**
 * An org invitation, "/orgjoin?action=register&token=...": the org invites a new client by
 * email; she taps the mail's link on a phone where no one is signed in: the app finds her invitation
 * (ANONYMOUS_QUERY_GROUP_BY_TOKEN), shows the invitee's sign-up with her email, and she is signed up and in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrgInvitationLinkTest {

    /** Launches the app; the org invites Nora; she taps the invitation's link: her sign-up page. */
    public static Host openInvitation(String out) {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), out));
        String token = Core.get().inviteClient("nora.quinn@example.com", "Nora Quinn");
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/orgjoin")
                .appendQueryParameter("action", "register").appendQueryParameter("token", token).build();
        host.tap("Agree");
        host.tap("Ok");
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("[nora.quinn@example.com]"));
        return host;
    }

    @Test
    public void invitationLinkSignsTheInviteeUp() {
        Host host = openInvitation("a10-org-invitation");
        host.type("et_password", "Amber-Cove-61");
        host.tap("btn_continue");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Welcome_back_X, "Nora")));
        host.tap("btn_create_account");
        host.tap(host.top().getString(R.string.Continue));
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("nora.quinn@example.com"), Core.get().signedInUser());
    }
}
