package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.files.DevicePicker;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * F04/F05, the sender's side as far as it goes: with DocuSign on for the org, she picks DocuSign in a
 * workspace's add panel, connects her DocuSign account (the central auth page; DocuSign's user info gives
 * its account), picks the anchor-tag envelope, adds a file of the phone, names the envelope, places an anchor
 * tag for herself as signer and, on the signers page, opens the signer's ID verification: the choice offers
 * the verification workflows of her DocuSign account, and the one she picks and saves stays her row's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocuSignEnvelopeTest {

    @Test
    public void offersTheDocuSignAccountsIdVerificationsForASignerAndKeepsThePick() throws Exception {
        Core.get().setOrgTag("Enable_DocuSign", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f05-ds"));
        openSigners(host);
        // Her row's ID verification (None): the choice lists the DocuSign account's verification workflows.
        host.tap("tv_verification_message");
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(
                host.top().getString(R.string.None), "DocuSign ID Verification", "Phone Authentication")));
        // Her pick, saved, is her row's verification (the envelope's step for her carries it).
        host.tap("DocuSign ID Verification");
        host.tap(host.top().getString(R.string.Save));
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        assertEquals("DocuSign ID Verification", ((TextView) host.top().findViewById(R.id.tv_verification_message)).getText().toString());
    }

    /**
     * With DocuSign on for the org (set before sign-in), she starts a DocuSign envelope in a new workspace up to its signers page
     * (herself the signer of an anchor tag in lease.pdf, the envelope named Lease).
     */
    static void openSigners(Host host) throws Exception {
        ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.DocuSign));
        host.tap(host.top().getString(R.string.Connect));
        host.waitFor(2);
        assertEquals(DSActivity.class, host.top().getClass());
        host.tap("layout_option_anchor_tag");
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        host.tap("tv_add_file");
        host.tap(host.top().getString(R.string.Files));
        DevicePicker.pickFromDevice(host, host.top(), "lease.pdf", "%PDF-1.4 lease".getBytes(StandardCharsets.UTF_8));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("lease.pdf"));
        host.tap(host.top().getString(R.string.Next));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Add_DocuSign_details)));
        host.type("et_action_name", "Lease");
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof AddAnchorTagsFragment);
        // An anchor tag for her signature; she is the signer (the envelope's page asks to assign her).
        host.tap("Add anchor tags");
        host.type("et_anchor_string", "/sn1/");
        host.tap("cl_select");
        host.tap("Dana Reyes");
        host.tap(host.top().getString(R.string.Assign));
        host.tap(host.top().getString(R.string.Add));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Who_needs_to_sign)));
    }
}
