package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
 * F02 / E03: a member asks the user to sign a file; she opens it from the Files tab's Signature Files folder,
 * taps Sign, draws her signature (kept in her profile) and accepts it with her initials (kept for this signer),
 * which leads on to the viewer showing the file's page with her field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignRequestTest {

    @Test
    public void aSignerDrawsHerSignatureAndAcceptsIt() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "sign-request-test"));
        String me = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspace("Pier lease review");
        String board = workspace.getBoardId();
        Invitees leo = new Invitees();
        leo.setEmails(Collections.singletonList("leo.marsh@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, leo, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        // Leo, on his own device, sends a file to the user for signing.
        asLeo("CREATE_FILE", board, null, "{\"name\":\"Pier lease.pdf\",\"type\":\"pdf\"}");
        String file = Core.get().arrayValue(board, "", "files")[0];
        asLeo("CREATE_BOARD_SIGNATURE", board, null, "{\"file_id\":\"" + file + "\",\"name\":\"Pier lease.pdf\"}");
        String sign = Core.get().arrayValue(board, "", "signatures")[0];
        asLeo("CREATE_SIGNATURE_SIGNEE", board, sign, "{\"user_id\":\"" + me + "\"}");
        String page = Core.get().arrayValue(board, sign, "pages")[0];
        asLeo("CREATE_PAGE_SIGNATURE_ELEMENT", board, page, "{\"svg_tag\":\"<image x='40' y='600' width='200' height='50'/>\",\"type\":60}");
        asLeo("ASSIGN_PAGE_SIGNATURE_ELEMENT", board, Core.get().arrayValue(board, page, "elements")[0], "{\"signee_id\":\"" + Core.get().arrayValue(board, sign, "signee")[0] + "\"}");
        asLeo("UPDATE_BOARD_SIGNATURE", board, sign, "{\"status\":20}");

        host.waitFor(1);
        host.tap("Pier lease review");
        host.waitFor(2);
        host.tap(host.top().getString(R.string.Files));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Signature_Files));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Pier lease.pdf"));

        // Sign: the user draws a signature (saved to her profile), then accepts it with her initials.
        host.tap("btn_sign");
        host.tap("signature_layout");
        draw(host.top().findViewById(R.id.signature_pad));
        host.tap("btn_save");
        host.waitFor(1);
        assertNotNull(Core.get().stringValue(me, "", "signature"));
        host.tap("accept_signature");
        host.waitFor(1);

        // On to the file's pages, to sign at its fields; the signer's initials are on the server.
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
        String signee = Core.get().arrayValue(board, sign, "signee")[0];
        assertEquals("DR", Core.get().stringValue(board, signee, "initials_text"));
        assertNotNull(Core.get().stringValue(board, signee, "resource_name"));
        // The signature file's pages show in the viewer.
        host.waitFor(1);
        androidx.viewpager.widget.ViewPager pager = host.top().findViewById(R.id.pager);
        assertTrue(pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    }

    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth();
        int h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        for (int k = 1; k <= 10; k++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE,
                    w * (0.2f + k * 0.06f), h * (0.5f + (k % 2 == 0 ? 0.2f : -0.2f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
    }

    private static void asLeo(String type, String board, String item, String data) {
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"" + type + "\",\"request_id\":\"" + type + "\",\"object_id\":\""
                + board + "\"" + (item == null ? "" : ",\"item_id\":\"" + item + "\"") + ",\"data\":" + data + "}");
        TestAccount.idle();
    }
}
