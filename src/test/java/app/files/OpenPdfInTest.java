package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * Open in of an uploaded PDF file: the server keeps the PDF as the file's original resource, which is
 * downloaded and handed to the system's app chooser as it was uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenPdfInTest {

    @Test
    public void openInOfAPdfHandsTheUploadedPdfToTheAppChooser() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "open-pdf-in-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        // a 200 x 100 point page: a blue box (20, 20, 80 x 60 points), a red line and a line of text
        DevicePicker.addFromDevice(host, chat, "Pier plan.pdf", pierPlan());

        Intent send = OpenInTest.openIn(host, chat);
        assertTrue(host.texts().toString(), !host.texts().contains(chat.getString(R.string.Downloading)));
        assertEquals("application/pdf", send.getType());
        try (InputStream in = chat.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(pierPlan(), in.readAllBytes());
        }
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
