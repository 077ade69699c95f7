package app.files;

import static org.junit.Assert.assertTrue;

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
 * Leo sent a file for signing in her workspace; she, its owner, holds the chat's e-sign card and deletes the
 * request from its menu (Delete, confirmed): the server's file is deleted and the chat tells that she deleted it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteSignRequestTest {

    @Test
    public void sheDeletesTheRequestFromItsChatCard() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "delete-sign-request-test"));
        SignRequestSetup sent = SignRequestSetup.holdChatCard(host);
        host.tap(host.top().getString(R.string.Delete));
        host.tap(host.top().getString(R.string.Delete));
        host.waitFor(2);

        assertTrue(Core.get().boolValue(sent.board, sent.sign, "is_deleted"));
        String deleted = host.top().getString(R.string.user_deleted_action, host.top().getString(R.string.You),
                "Dock permit.pdf");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(deleted)));
    }
}
