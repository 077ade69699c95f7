package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/**
 * The user keeps a signature stamp (added on her other device); asked to sign a file with a stamp field, she
 * taps the field, which lists her stamps (StampActivity); she selects hers and applies it: the field shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StampFieldTest {

    @Test
    public void sheStampsTheFieldWithHerStamp() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "stamp-field-test"));
        String me = Core.get().signedInUser();
        File picture = File.createTempFile("seal", ".png");
        Bitmap red = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Core.get().sendAs(SignRequestSetup.DANA, "{\"type\":\"UPLOAD_SIGNATURE_STAMP\",\"object_id\":\"" + me
                + "\",\"data\":{\"resource_path\":\"" + picture.getPath() + "\",\"name\":\"Harbor seal\"}}");
        TestAccount.idle();
        String seal = Core.get().arrayValue(me, "", "signature_stamps")[0];
        SignRequestSetup sent = SignRequestSetup.sendForSigning("Pier lease review", "Pier lease.pdf",
                "<image x='40' y='600' width='200' height='50'/>");
        String stamp = sent.addField(120, "<image x='300' y='400' width='120' height='120'/>");

        SignRequestSetup.openSignatureFiles(host, "Pier lease review");
        SignRequestSetup.adoptSignature(host);

        SignRequestTest.tapPage(host, 360, 460);
        host.waitFor(1);
        assertEquals("StampActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor seal"));
        // A tap on the row's radio button selects the stamp (the row takes it).
        host.tap("rb_selected");
        host.tap("btn_apply");
        host.waitFor(1);
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
        String stampPicture = new File(Core.get().stringValue(me, seal, "resource_path")).getName();
        assertTrue(Core.get().stringValue(sent.board, stamp, "svg_tag").contains(stampPicture));
    }
}
