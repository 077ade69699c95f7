package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.actionitem.AppEntry;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.core.DocuSign;

/**
 * She sends the anchor-tag envelope (lease.pdf, herself the signer): the preview's Send makes the DocuSign
 * action in the workspace, the org's DocuSign integration creates the envelope from its document and signer; the
 * action's details show it sent (her signing under way, her Sign button); Sign opens her signing page, and once she
 * signs there the action is completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocuSignSendTest {

    @Test
    public void sendsTheEnvelopeAndItsSignerSignsItAtDocuSign() throws Exception {
        Core.get().setOrgTag("Enable_DocuSign", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f04-send"));
        DocuSignSteps.openSigners(host);
        // Back on the anchor tags, her tag is listed once; Next again.
        host.back();
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), host.top().getString(R.string.TAG_X, 1)));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.preview_and_send)));
        DocuSignSteps.sendAndOpenAction(host);
        // Her Sign opens her signing page of the envelope at DocuSign.
        host.tap(host.top().getString(R.string.Review_Sign));
        host.waitFor(2);
        assertEquals("BrowserActivity", host.top().getClass().getSimpleName());
        // She signs there: DocuSign tells the org's integration, which does her step; the action is completed.
        assertEquals("completed", DocuSign.sign(((AppEntry) host.top().getIntent().getParcelableExtra("app_entry")).getUrl()));
        host.back();
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Completed)));
    }
}
