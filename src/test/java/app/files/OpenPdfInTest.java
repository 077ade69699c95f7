package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * D08: Open in of a PDF file: its page (a PDF page, type 50, whose content is the PDF itself) is
 * handed to the system's app chooser as the picture of the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenPdfInTest {

    @Test
    public void openInOfAPdfHandsItsPageToTheAppChooser() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "open-pdf-in-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(40, 30, 1).create());
        page.getCanvas().drawColor(Color.BLUE);
        document.finishPage(page);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        document.writeTo(pdf);
        document.close();
        DevicePicker.addFromDevice(host, chat, "Pier plan.pdf", pdf.toByteArray());

        Intent send = OpenInTest.openIn(host, chat);
        assertTrue(host.texts().toString(), !host.texts().contains(chat.getString(R.string.Downloading)));
        Bitmap sent = OpenInTest.sentPicture(chat, send);
        assertEquals(80, sent.getWidth());
        assertEquals(60, sent.getHeight());
        int pixel = sent.getPixel(40, 30);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
    }
}
