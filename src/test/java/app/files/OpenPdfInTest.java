package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * D08: Open in of a PDF file drawn with vector content (shapes and text, not one picture a page): its
 * page (a PDF page, type 50) is handed to the system's app chooser as the server's picture of the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenPdfInTest {

    @Test
    public void openInOfAPdfHandsItsPageToTheAppChooser() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "open-pdf-in-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        // a 200 x 100 point page: a blue box (20, 20, 80 x 60 points), a red line and a line of text
        DevicePicker.addFromDevice(host, chat, "Pier plan.pdf", pierPlan());

        Intent send = OpenInTest.openIn(host, chat);
        assertTrue(host.texts().toString(), !host.texts().contains(chat.getString(R.string.Downloading)));
        Bitmap sent = OpenInTest.sentPicture(chat, send);
        assertEquals(400, sent.getWidth());
        assertEquals(200, sent.getHeight());
        assertEquals(Color.BLUE, sent.getPixel(120, 100));
        assertEquals(Color.WHITE, sent.getPixel(390, 190));
    }

    /**
     * A PDF the server cannot read has no picture of its page: Open in downloads the PDF (its progress
     * reaching the whole) and then tells the user the file is not ready, instead of waiting.
     */
    @Test
    public void openInOfAnUnreadablePdfEndsItsDownloadWithANotice() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "open-bad-pdf-in-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Torn.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Share));
        host.tap(chat.getString(R.string.Open_in));
        host.waitFor(3);

        assertEquals(chat.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again),
                ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().toString(), !host.texts().contains(chat.getString(R.string.Downloading)));
    }

    /** A PDF as an office app writes one (its page drawn in a compressed content stream). */
    public static byte[] pierPlan() throws Exception {
        try (InputStream in = OpenPdfInTest.class.getResourceAsStream("pier-plan.pdf")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
