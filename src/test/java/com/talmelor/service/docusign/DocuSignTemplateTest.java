package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.core.DocuSign;

/**
 * F04 from a template: her DocuSign account has a template (lease.pdf, one Tenant role) that an admin made there; she
 * picks it under My Templates, uses it, takes the Tenant role herself and sends: the envelope made from the template
 * is sent at DocuSign with her as its signer, and the action's details show it sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocuSignTemplateTest {

    @Test
    public void sendsAnEnvelopeFromATemplate() throws Exception {
        Core.get().setOrgTag("Enable_DocuSign", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f04-template"));
        DocuSign.addTemplate("dana.reyes@example.com", "Lease", "Tenant's lease", "lease.pdf", onePage(), "Tenant");
        ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.DocuSign));
        host.tap(host.top().getString(R.string.Connect));
        host.waitFor(2);
        // Template, My Templates: the account's template; its preview's Use makes the envelope from it at DocuSign.
        host.tap("layout_option_template");
        host.waitFor(1);
        host.tap(host.top().getString(R.string.my_templates_folder));
        host.waitFor(1);
        host.tap("Lease");
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains("lease.pdf"));
        host.tap(host.top().getString(R.string.Use));
        host.waitFor(2);
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        // She takes the Tenant role; the details are the template's (Lease); Send.
        host.tap("subtitle_layout");
        host.waitFor(1);
        host.tap("dana.reyes@example.com");
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("[Lease]"));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Send));
        host.waitFor(3);
        // The action's details show the envelope sent: its document, her signing under way, her Sign button.
        String row = host.texts().stream().filter(t -> t.startsWith("Lease assigned to You")).findFirst().orElse("Lease");
        host.tap(row);
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("Lease", "lease.pdf",
                host.top().getString(R.string.Review_Sign))));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.DocuSign_drft_error_msg)));
    }

    private static byte[] onePage() throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            pdf.addPage(new PDPage());
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
