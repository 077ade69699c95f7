package app.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * Leo sent a file to be signed in order, first by him, then by her. While his part is open the Signature Files
 * folder offers her no Sign; once he submits (on his device) it is her turn: from the Actions tab's Review & Sign she
 * signs her field and finishes, which completes the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInOrderTest {

    @Test
    public void sheSignsSecondOnceLeoHasSigned() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "sign-in-order-test"));
        SignRequestSetup sent = SignRequestSetup.sendInOrder("Slip rental", "Slip rental.pdf",
                "<image x='340' y='100' width='200' height='50'/>", "<image x='40' y='600' width='200' height='50'/>");

        SignRequestSetup.openSignatureFiles(host, "Slip rental");
        assertFalse(host.texts().toString(), host.top().findViewById(R.id.btn_sign).isShown());
        sent.leoSubmits();
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.top().findViewById(R.id.btn_sign).isShown());
        // Her turn shows in the Actions tab too: the file's Review & Sign leads on to signing.
        host.tap(host.top().getString(R.string.Actions));
        host.tap("Slip rental.pdf");
        host.tap("btn_action_1");
        SignRequestSetup.drawSignature(host);
        sent.signAndFinish(host);
    }
}
