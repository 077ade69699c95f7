package invite.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * A client invited by email from the home menu (Add Clients > Enter user details...) has not
 * joined yet: Account > Pending Invites lists them, as the relation the server keeps pending; their
 * name edited there (UPDATE_GROUP_MEMBER) is the one listed and kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PendingInvitesTest {

    @Test
    public void anInvitedClientIsListedAsPending() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p04-test"));
        host.tap("fab_home");
        host.tap("fab_invite_client");
        host.tap("send_invitation_layout");
        host.type("et_full_name", "Maya Ortiz");
        host.type("et_email", "maya.ortiz@example.com");
        host.tap(host.top().getString(R.string.INVITE));
        host.tap(host.top().getString(R.string.Skip));
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }

        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_pending_invites_group");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        // The page shows its title; its search waits behind the Search action.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.l8_profile_pending_invites)));
        assertTrue(host.texts().toString(), host.texts().contains("Maya Ortiz"));
        // Her row follows the list's header at the top of the page; only her row offers Resend and More.
        View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Maya Ortiz");
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        assertTrue(at[1] + " px down", at[1] < host.top().getResources().getDisplayMetrics().heightPixels / 4);
        // Beside Resend Invite her name and when she was last invited show whole.
        for (int id : new int[]{R.id.pending_conversation_title, R.id.pending_conversation_subtitle}) {
            android.text.Layout text = ((android.widget.TextView) row.findViewById(id)).getLayout();
            assertEquals(String.valueOf(text.getText()), 0, text.getEllipsisCount(text.getLineCount() - 1));
        }
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), host.top().getString(R.string.More)));
        String me = Core.get().signedInUser();
        String[] relations = Core.get().arrayValue(me, null, "relations");
        assertEquals(1, relations.length);
        assertEquals("maya.ortiz@example.com", Core.get().stringValue(me, relations[0], "email"));
        assertEquals(100, Core.get().intValue(me, relations[0], "relation_status"));

        host.tap("pending_invites_more");
        host.tap("Edit name");
        host.type("et_full_name", "Maya Ortega");
        host.tap("Edit");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Maya Ortega"));
        assertEquals("Maya Ortega", Core.get().stringValue(Core.get().userId("maya.ortiz@example.com"), null, "name"));

        // She scans my quick-connect code: no longer pending, she leaves the list.
        String maya = Core.get().userId("maya.ortiz@example.com");
        Core.get().sendAs(Core.get().stringValue(me, null, "email"), "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"p04q\",\"object_id\":\"" + me + "\"}");
        Core.get().sendAs("maya.ortiz@example.com", "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"p04r\",\"object_id\":\""
                + maya + "\",\"data\":{\"qr_token\":\"" + Core.get().stringValue(me, null, "qr_token") + "\"}}");
        host.waitFor(1);
        assertEquals(200, Core.get().intValue(me, relations[0], "relation_status"));
        assertFalse(host.texts().toString(), host.texts().contains("Maya Ortega"));
    }

    /**
     * A client known by email and phone (a WhatsApp channel's), where the org takes phone invites
     * and not email ones: the resend screen starts on her phone, not on the email the org turned off.
     */
    @Test
    public void resendStartsOnHerPhoneWhereEmailInvitesAreOff() {
        Core.get().addOrgIntegration("WHATSAPP");
        Core.get().setOrgCapability("enable_partner_mode", true);  // a resend opens the resend screen
        Core.get().setOrgCapability("enable_phone_number_sign_up", true);
        Core.get().setOrgCapability("enable_email_invite", false);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p04-resend-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_social");
        host.tap(host.top().getString(R.string.social_whatsapp));
        host.type("et_channel_email", "ivy.lane@example.com");
        host.type("et_channel_phone", "+12015550123");
        host.tap(host.top().getString(R.string.Invite));
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        // The user invites her by email from another device (a second test of one run is offered no
        // home-menu client invite).
        String me = Core.get().signedInUser();
        Core.get().sendAs(Core.get().stringValue(me, null, "email"), "{\"type\":\"CREATE_RELATION\",\"request_id\":\"p04i\",\"object_id\":\""
                + me + "\",\"data\":{\"email\":\"ivy.lane@example.com\",\"name\":\"Ivy Lane\"}}");
        host.waitFor(1);

        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_pending_invites_group");
        host.tap("tv_resend");
        assertTrue(host.texts().toString(), ((RadioButton) host.top().findViewById(R.id.radio_button_phone)).isChecked());
        assertFalse(((RadioButton) host.top().findViewById(R.id.radio_button_email)).isChecked());
    }
}
