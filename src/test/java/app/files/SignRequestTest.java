package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.mepsdk.R;
import com.belrazo.binder.ui.pageview.ViewFinder;

import standin.Host;
import standin.core.Core;

/**
 * A member asks the user to sign a file; she opens it from the Files tab's Signature Files folder,
 * taps Sign, draws her signature (kept in her profile) and accepts it with her initials (kept for this signer),
 * which leads on to the viewer showing the file's page with her field; Finish submits nothing while her field
 * is empty; a tap on the field fills it with her signature, and Finish submits it, which completes the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignRequestTest {

    @Test
    public void aSignerDrawsHerSignatureAndAcceptsIt() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "sign-request-test"));
        String me = Core.get().signedInUser();
        SignRequestSetup sent = SignRequestSetup.sendForSigning("Pier lease review", "Pier lease.pdf",
                "<image x='40' y='600' width='200' height='50'/>");

        SignRequestSetup.openSignatureFiles(host, "Pier lease review");
        assertTrue(host.texts().toString(), host.texts().contains("Pier lease.pdf"));

        // Sign: the user draws a signature (saved to her profile), then accepts it with her initials.
        host.tap("btn_sign");
        // The initials and name fields say what they hold.
        assertEquals(host.top().getString(R.string.Initials), String.valueOf(((TextView) host.top().findViewById(R.id.ab_editText)).getHint()));
        assertEquals(host.top().getString(R.string.Full_name), String.valueOf(((TextView) host.top().findViewById(R.id.name_editText)).getHint()));
        host.tap("signature_layout");
        draw(host.top().findViewById(R.id.signature_pad));
        host.tap("btn_save");
        host.waitFor(1);
        assertNotNull(Core.get().stringValue(me, "", "signature"));
        host.tap("accept_signature");
        host.waitFor(1);

        // On to the file's pages, to sign at its fields; the signer's initials are on the server.
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
        assertEquals("DR", Core.get().stringValue(sent.board, sent.signee, "initials_text"));
        assertNotNull(Core.get().stringValue(sent.board, sent.signee, "resource_name"));
        // The signature file's pages show in the viewer.
        host.waitFor(1);
        androidx.viewpager.widget.ViewPager pager = host.top().findViewById(R.id.pager);
        assertTrue(pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        // Finish submits only when all her fields are filled: hers is not yet, so nothing is submitted.
        host.tap("btn_sign_finish");
        host.waitFor(1);
        assertEquals("false", Core.get().stringValue(sent.board, sent.signee, "is_submitted"));
        assertEquals("20", Core.get().stringValue(sent.board, sent.sign, "status"));

        // She taps her field, which takes her signature; Finish then submits it and, as the only signer, completes the file.
        tapPage(host, 140, 625);
        host.waitFor(1);
        assertTrue(Core.get().stringValue(sent.board, sent.field, "svg_tag").contains(".png"));
        assertFalse(host.texts().toString(), host.texts().contains("(toast) " + sent.field));
        host.tap("btn_sign_finish");
        host.waitFor(1);
        assertEquals("true", Core.get().stringValue(sent.board, sent.signee, "is_submitted"));
        assertEquals("30", Core.get().stringValue(sent.board, sent.sign, "status"));
    }

    /** A tap on the shown page at (x, y) in the page's coordinates (600 x 800). */
    static void tapPage(Host host, float x, float y) {
        View page = ViewFinder.find(host.top().getWindow().getDecorView(), ImagePageContainer.class);
        AnnotationView annotations = ViewFinder.find(page, AnnotationView.class);
        float[] at = {x, y};
        annotations.mapPointsByMatrix(at, true);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** A stroke drawn across the pad. */
    static void draw(View pad) {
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
}
