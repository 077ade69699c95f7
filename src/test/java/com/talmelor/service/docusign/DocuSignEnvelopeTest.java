package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * The sender's side as far as it goes: with DocuSign on for the org, she picks DocuSign in a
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
        DocuSignSteps.openSigners(host);
        // Her row's ID verification (None): the choice lists the DocuSign account's verification workflows.
        host.tap("tv_verification_message");
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(
                host.top().getString(R.string.None), "DocuSign ID Verification", "Phone Authentication")));
        // Her pick, saved, is her row's verification (the envelope's step for her carries it).
        host.tap("DocuSign ID Verification");
        host.tap(host.top().getString(R.string.Save));
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        assertEquals("DocuSign ID Verification", ((TextView) host.top().findViewById(R.id.tv_verification_message)).getText().toString());
        // Phone Authentication instead: Next opens Enter Phone Number, laid over the signers page, which it hides and
        // whose taps it takes.
        host.tap("tv_verification_message");
        host.tap("Phone Authentication");
        host.tap(host.top().getString(R.string.Save));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.rc_enter_phone_number)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
    }
}
