package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.core.DocuSign;

/**
 * From a template: her DocuSign account has a template (lease.pdf, one Tenant role) that an admin made there; she
 * picks it under My Templates, uses it, takes the Tenant role herself and sends: the envelope made from the template
 * is sent at DocuSign with her as its signer, and the action's details show it sent. The template's preview draws
 * its PDF's pages (PDFView), as do the draft envelope's document preview before Send and the sent document's preview
 * from the action's details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocuSignTemplateTest {

    @Test
    public void sendsAnEnvelopeFromATemplate() throws Exception {
        Core.get().setOrgTag("Enable_DocuSign", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f04-template"));
        DocuSign.addTemplate("dana.reyes@example.com", "Lease", "Tenant's lease", "lease.pdf", lease(), "Tenant");
        DocuSign.addTemplate("dana.reyes@example.com", "Roles", "Nine roles", "roles.pdf", lease(),
                "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9");
        DocuSignSteps.connect(host);
        // Template, My Templates: the account's template; its preview's Use makes the envelope from it at DocuSign.
        host.tap("layout_option_template");
        host.waitFor(1);
        host.tap(host.top().getString(R.string.my_templates_folder));
        host.waitFor(1);
        // The template list's bar shows its folder's name beside the search.
        DocuSignSteps.assertTitled(host, host.top().getString(R.string.my_templates_folder));
        // A template of nine roles: scrolled to the end and back, its first role is still numbered 1.
        host.tap("Roles");
        host.waitFor(2);
        host.tap(host.top().getString(R.string.Use));
        host.waitFor(2);
        RecyclerView roles = host.top().findViewById(R.id.select_signer_recycler);
        roles.scrollBy(0, 100000);
        host.settle();
        roles.scrollBy(0, -100000);
        host.settle();
        assertEquals("1", ((TextView) roles.getChildAt(0).findViewById(R.id.select_signer_order_number)).getText().toString());
        host.back();
        host.tap("Lease");
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains("lease.pdf"));
        assertPreviewShowsLease(host);
        host.tap(host.top().getString(R.string.Use));
        host.waitFor(2);
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains(
                "To continue, select a signer for all roles and disable any you don't need."));
        // She takes the Tenant role; the details are the template's (Lease); Send.
        host.tap("subtitle_layout");
        host.waitFor(1);
        host.tap("dana.reyes@example.com");
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("[Lease]"));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        // The envelope's preview before Send: the document's row (its first page's thumbnail) shows the draft
        // envelope's PDF; back to Send.
        assertNotNull(((ImageView) host.top().findViewById(R.id.iv_thumbnail)).getDrawable());
        host.tap("lease.pdf");
        host.waitFor(2);
        assertPreviewShowsLease(host);
        host.back();
        // The action's details show the envelope sent: its document, her signing under way, her Sign button.
        DocuSignSteps.sendAndOpenAction(host);
        // The document's row opens its preview: the sent envelope's PDF.
        host.tap("lease.pdf");
        host.waitFor(2);
        assertPreviewShowsLease(host);
    }

    /** The PDF preview (PDFView) shows both pages of the lease, the first with its black block at the top left. */
    private static void assertPreviewShowsLease(Host host) {
        ViewGroup pages = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.pdf_view)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(Color.BLACK, first.getPixel(10, 10));
        assertEquals(Color.WHITE, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
    }

    /** Two letter-size pages, the first with a black block of 100 points at its top left. */
    private static byte[] lease() throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage first = new PDPage();
            pdf.addPage(first);
            pdf.addPage(new PDPage());
            try (PDPageContentStream content = new PDPageContentStream(pdf, first)) {
                content.addRect(0, 692, 100, 100);
                content.fill();
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
