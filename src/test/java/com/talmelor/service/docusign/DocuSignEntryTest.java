package com.talmelor.service.docusign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * Sending through DocuSign starts from a workspace's add panel (AddFileFragment's DocuSign
 * entry, which leads to DSActivity or the OAuth connect). The entry is offered only where the org
 * has DocuSign on (its Enable_DocuSign tag, AclManager.canUseFiles): the stand-in's org has not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DocuSignEntryTest {

    @Test
    public void theAddPanelOffersActionsButNoDocuSignWhileTheOrgHasItOff() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f04-test"));
        host.tap("fab_home");
        host.tap("layout_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Lease Contracts");
        host.tap("btn_menu");
        host.waitFor(2);
        host.tap("iv_addbutton");
        // The add panel is a horizontal list: it is swiped to its end, and what it shows is kept.
        RecyclerView entries = host.top().findViewById(R.id.add_file_recyclerView);
        Set<String> shown = new LinkedHashSet<>();
        for (int i = 0; i < 40 && entries.canScrollHorizontally(1); i++) {
            shown.addAll(host.texts());
            entries.scrollBy(entries.getWidth() / 2, 0);
            host.settle();
        }
        shown.addAll(host.texts());
        assertTrue(shown.toString(), shown.contains(host.top().getString(R.string.Approval)));
        assertFalse(shown.toString(), shown.contains(host.top().getString(R.string.DocuSign)));
    }
}
