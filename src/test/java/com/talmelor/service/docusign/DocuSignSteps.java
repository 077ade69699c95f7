package com.talmelor.service.docusign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.files.DevicePicker;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;

/** The opening and sending steps the DocuSign tests share. */
final class DocuSignSteps {

    private DocuSignSteps() {
    }

    /**
     * With DocuSign on for the org (set before sign-in), she picks DocuSign in a new workspace's add panel and connects
     * her DocuSign account: the envelope choices.
     */
    static void connect(Host host) {
        ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.DocuSign));
        host.tap(host.top().getString(R.string.Connect));
        host.waitFor(2);
    }

    /**
     * She starts a DocuSign envelope in a new workspace up to its signers page (herself the signer of an anchor tag in
     * lease.pdf, the envelope named Lease).
     */
    static void openSigners(Host host) throws Exception {
        connect(host);
        assertEquals(DSActivity.class, host.top().getClass());
        host.tap("layout_option_anchor_tag");
        assertEquals(NewEnvelopeActivity.class, host.top().getClass());
        // The envelope's upload, anchor-tags and signers pages are titled as the first page says.
        String upload = host.top().getString(R.string.Upload_files_to_prepare_envelope);
        assertTitled(host, upload);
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
        assertTitled(host, upload);
        // An anchor tag for her signature; she is the signer (the envelope's page asks to assign her).
        host.tap("Add anchor tags");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.New_Anchor_Tag)));
        host.type("et_anchor_string", "/sn1/");
        host.tap("cl_select");
        host.tap("Dana Reyes");
        host.tap(host.top().getString(R.string.Assign));
        host.tap(host.top().getString(R.string.Add));
        host.tap(host.top().getString(R.string.Next));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Who_needs_to_sign)));
        assertTitled(host, upload);
    }

    /** The page's toolbar shows the title, with room to read it. */
    static void assertTitled(Host host, String title) {
        ViewGroup toolbar = host.top().findViewById(R.id.toolbar);
        boolean shown = false;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            shown |= v instanceof TextView && v.isShown() && v.getWidth() > 0 && title.contentEquals(((TextView) v).getText());
        }
        assertTrue(host.texts().toString(), shown);
    }

    /**
     * On the envelope's preview she sends the Lease envelope and opens its action from her chat: the details show it
     * sent (its document, her signing under way, her Sign button; a draft, not yet made at DocuSign, shows the draft
     * notice and no buttons).
     */
    static void sendAndOpenAction(Host host) {
        host.tap(host.top().getString(R.string.Send));
        host.waitFor(3);
        String row = host.texts().stream().filter(t -> t.startsWith("Lease assigned to You")).findFirst().orElse("Lease");
        host.tap(row);
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Lease", "lease.pdf",
                host.top().getString(R.string.Review_Sign))));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.DocuSign_drft_error_msg)));
    }
}
