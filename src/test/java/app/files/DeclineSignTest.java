package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * A member asks the user to sign a file; she declines it with a reason from
 * the Signature Files folder, which stops the file, and its Sign Activities then show her as declined.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeclineSignTest {

    @Test
    public void aSignerDeclinesWithAReason() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "decline-sign-test"));
        SignRequestSetup sent = SignRequestSetup.sendForSigning("Dock permit", "Dock permit.pdf",
                "<image x='40' y='600' width='200' height='50'/>");

        SignRequestSetup.openSignatureFiles(host, "Dock permit");
        host.tap("btn_decline");
        host.type("et_reason", "The fee is wrong");
        host.tap("btn_decline");
        host.waitFor(1);

        // The file stopped for everyone; the server keeps her reason on her signee.
        assertEquals("40", Core.get().stringValue(sent.board, sent.sign, "status"));
        assertEquals("The fee is wrong", Core.get().stringValue(sent.board, sent.signee, "msg"));

        host.tap("iv_info");
        host.tap(host.top().getString(R.string.Sign_Activities));
        host.waitFor(1);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Declined)));
        assertTrue(texts.toString(), texts.contains("\"The fee is wrong\""));
    }
}
