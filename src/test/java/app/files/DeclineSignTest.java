package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import flow.Invitees;
import standin.Host;
import standin.core.Core;

/**
 * F02 (decline) / F03 (status): a member asks the user to sign a file; she declines it with a reason from
 * the Signature Files folder, which stops the file, and its Sign Activities then show her as declined.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeclineSignTest {

    @Test
    public void aSignerDeclinesWithAReason() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "decline-sign-test"));
        String me = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspace("Dock permit");
        String board = workspace.getBoardId();
        Invitees leo = new Invitees();
        leo.setEmails(Collections.singletonList("leo.marsh@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, leo, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        // Leo, on his own device, sends a file to the user for signing.
        asLeo("CREATE_FILE", board, null, "{\"name\":\"Dock permit.pdf\",\"type\":\"pdf\"}");
        String file = Core.get().arrayValue(board, "", "files")[0];
        asLeo("CREATE_BOARD_SIGNATURE", board, null, "{\"file_id\":\"" + file + "\",\"name\":\"Dock permit.pdf\"}");
        String sign = Core.get().arrayValue(board, "", "signatures")[0];
        asLeo("CREATE_SIGNATURE_SIGNEE", board, sign, "{\"user_id\":\"" + me + "\"}");
        String signee = Core.get().arrayValue(board, sign, "signee")[0];
        String page = Core.get().arrayValue(board, sign, "pages")[0];
        asLeo("CREATE_PAGE_SIGNATURE_ELEMENT", board, page, "{\"svg_tag\":\"<rect x='40' y='600' width='200' height='50'/>\",\"type\":60}");
        asLeo("ASSIGN_PAGE_SIGNATURE_ELEMENT", board, Core.get().arrayValue(board, page, "elements")[0], "{\"signee_id\":\"" + signee + "\"}");
        asLeo("UPDATE_BOARD_SIGNATURE", board, sign, "{\"status\":20}");

        host.waitFor(1);
        host.tap("Dock permit");
        host.waitFor(2);
        host.tap(host.top().getString(R.string.Files));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Signature_Files));
        host.waitFor(1);
        host.tap("btn_decline");
        host.type("et_reason", "The fee is wrong");
        host.tap("btn_decline");
        host.waitFor(1);

        // The file stopped for everyone; the server keeps her reason on her signee.
        assertEquals("40", Core.get().stringValue(board, sign, "status"));
        assertEquals("The fee is wrong", Core.get().stringValue(board, signee, "msg"));

        host.tap("iv_info");
        host.tap(host.top().getString(R.string.Sign_Activities));
        host.waitFor(1);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Declined)));
        assertTrue(texts.toString(), texts.contains("\"The fee is wrong\""));
    }

    private static void asLeo(String type, String board, String item, String data) {
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"" + type + "\",\"request_id\":\"" + type + "\",\"object_id\":\""
                + board + "\"" + (item == null ? "" : ",\"item_id\":\"" + item + "\"") + ",\"data\":" + data + "}");
        TestAccount.idle();
    }
}
