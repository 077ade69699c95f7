package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.action.ReassignActionTest;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * The user sent a file for Leo to sign; from his row's menu in the file's details she reassigns it to Kai,
 * another member: the server's signer is now Kai, and his row shows in Leo's place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReassignSignerTest {

    @Test
    public void sheReassignsLeosSigningToKai() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "reassign-signer-test"));
        SignRequestSetup sent = SignRequestSetup.sendToLeo("Dock permit review", "Dock permit.pdf",
                "<image x='40' y='600' width='200' height='50'/>");
        sent.invite("kai.ito@example.com");
        SignRequestSetup.openDetails(host, "Dock permit review", "Dock permit.pdf");
        Activity details = host.top();
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));

        ReassignActionTest.reassignTo(host, "kai.ito@example.com");
        host.tap(details.getString(R.string.Assign));
        host.waitFor(2);

        assertEquals(details, host.top());
        String actor = Core.get().stringValue(sent.board, sent.signee, "actor");
        assertEquals(Core.get().userId("kai.ito@example.com"), Core.get().stringValue(sent.board, actor, "user_id"));
        assertTrue(host.texts().toString(), host.texts().contains("kai.ito@example.com"));
        assertTrue(host.texts().toString(), !host.texts().contains("Leo Marsh"));
    }
}
