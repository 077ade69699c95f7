package app.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.quicklink.QuickLinkTest;
import com.belrazo.mepwl.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * The verifying person's side of a Jumio action (made as in JumioActionTest, assigned to herself):
 * she opens it from the chat, starts the verification (consent: Start), the phone's browser opens Jumio's
 * page for her step, she shows her ID there, and Jumio's result does the step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JumioVerificationTest {

    @Test
    public void herVerifiedIdCompletesTheJumioAction() throws Exception {
        Core.get().setOrgTag("Enable_Jumio", true);
        Core.get().connectJumio("US", "acme-jumio", "s3cret");
        QuickLinkTest.installAppFor("https");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "f05-jumio"));
        Activity chat = JumioActionTest.enterCredentials(host, "acme-jumio", "s3cret");
        host.tap(chat.getString(R.string.Send));
        host.waitFor(2);
        String sent = chat.getString(R.string.jumio_assigned_to_user_title, chat.getString(R.string.you), "Verify ID");
        host.tap(host.texts().stream().filter(t -> t.startsWith(sent)).findFirst().get());
        host.tap(chat.getString(R.string.Start_Verification));
        // The consent dialog says what she agrees to.
        assertTrue(host.texts().toString(), host.texts().contains("By tapping Start, you agree that the photos you take of your"
                + " identity document and your face, as this verification asks, are sent to Jumio, an identity verification"
                + " service, to verify who you are."));
        host.tap(chat.getString(R.string.Start));
        host.waitFor(2);

        assertEquals(QuickLinkTest.OtherApp.class, host.top().getClass());
        String page = host.top().getIntent().getDataString();
        String board = ChatSteps.boardOf(chat);
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals(0, Core.get().intValue(board, step, "status"));
        assertEquals("PASSED", Integrations.jumioVerify(page, "Dana Reyes"));
        host.back();
        host.waitFor(1);

        assertEquals(20, Core.get().intValue(board, step, "status"));
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Completed)));
        // The activity's row tells of the completion (no row of only a time for the start).
        List<String> texts = host.texts();
        int row = texts.indexOf(host.top().getString(R.string.jumio_completed_));
        assertTrue(texts.toString(), row > 0 && !texts.get(row - 1).matches("\\d+:\\d+ [AP]M"));
    }
}
