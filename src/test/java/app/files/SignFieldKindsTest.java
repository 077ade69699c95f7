package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.span.AutoFitEditText;
import com.belrazo.binder.ui.pageview.ViewFinder;

import standin.Host;
import standin.core.Core;

/**
 * Besides her signature, Leo asks the user for her initials, a typed text and one of two choices; she fills
 * each at its field (initials at a tap, text typed in place, a choice from the field's list) and submits: the
 * server holds each value and the file is completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignFieldKindsTest {

    @Test
    public void sheFillsHerInitialsTextAndChoiceFieldsAndSubmits() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "sign-field-kinds-test"));
        SignRequestSetup sent = SignRequestSetup.sendForSigning("Pier lease review", "Pier lease.pdf",
                "<image x='40' y='600' width='200' height='50'/>");
        String initials = sent.addField(70, "<image x='300' y='600' width='80' height='50'/>");
        String text = sent.addField(90, "<textarea x='40' y='400' width='300' height='50'/>");
        String choice = sent.addField(90, "<textarea x='40' y='200' width='300' height='50' options='[\\\"Berth A\\\",\\\"Berth B\\\"]'/>");

        SignRequestSetup.openSignatureFiles(host, "Pier lease review");
        SignRequestSetup.adoptSignature(host);

        // Initials: a tap puts her initials in.
        SignRequestTest.tapPage(host, 340, 625);
        host.waitFor(1);
        assertTrue(Core.get().stringValue(sent.board, initials, "svg_tag").contains(".png"));

        // Text: a tap opens the field for typing; Done keeps what she typed.
        SignRequestTest.tapPage(host, 190, 425);
        host.waitFor(1);
        EditText input = ViewFinder.find(host.top().getWindow().getDecorView(), AutoFitEditText.class);
        input.setText("Slip 14");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.waitFor(1);
        assertTrue(Core.get().stringValue(sent.board, text, "svg_tag").contains(">Slip 14<"));

        // A field with choices: a tap lists them; she picks one.
        SignRequestTest.tapPage(host, 190, 225);
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Berth A"));
        host.tap("Berth B");
        host.tap("btn_menu");
        host.waitFor(1);
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
        assertTrue(Core.get().stringValue(sent.board, choice, "svg_tag").contains(">Berth B<"));

        // Her signature, then Finish submits every field: the file is completed.
        sent.signAndFinish(host);
    }
}
