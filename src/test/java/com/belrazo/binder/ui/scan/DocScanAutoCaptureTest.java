package com.belrazo.binder.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * Auto capture: with the scanner open, the camera's preview frames go through the document scan
 * (SmartCropper) until the page holds still; the captured page is the page alone, straightened, and Save
 * uploads it to the workspace as a PDF. A class of its own (a JVM of its own): in DocScanTest it ran first, and
 * the test after it met the app's "account logged out" dialog for it (the app's static account and activity
 * stack outlive a test), which took that test's Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DocScanTest.PageInFrontOfTheCamera.class)
public class DocScanAutoCaptureTest {

    /** A light sheet, tilted a little, on a dark table: the camera's 640 x 480 preview of it, in NV21. */
    private static void sheetOnATable(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 35, 30));
        canvas.rotate(3, 320, 240);
        Paint paper = new Paint();
        paper.setColor(Color.rgb(245, 245, 240));
        canvas.drawRect(320 - width / 2f, 240 - height / 2f, 320 + width / 2f, 240 + height / 2f, paper);
        int[] argb = new int[640 * 480];
        picture.getPixels(argb, 0, 640, 0, 0, 640, 480);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((i / 640) % 2 == 0 && i % 2 == 0) {
                int uv = 640 * 480 + (i / 1280) * 640 + i % 640;
                nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        DocScanTest.PageInFrontOfTheCamera.scene = nv21;
    }

    /**
     * Auto capture: the scanner finds the sheet in the preview frames, captures it once it has held still for 1.5 s
     * and keeps only the sheet, straightened; saved, the workspace gets it as a one-page PDF of the sheet's size.
     */
    @Test
    public void theSheetFoundInThePreviewIsCapturedAndCropped() throws Exception {
        Host host = DocScanTest.signedInWithACamera("doc-scan-auto-test");
        Activity chat = DocScanTest.openScanner(host);
        sheetOnATable(480, 360);
        try {
            DocScanTest.startPreview(host);
            host.waitFor(8);
        } finally {
            DocScanTest.PageInFrontOfTheCamera.scene = null;
        }
        assertTrue(host.texts().toString(), host.texts().contains(DocScanTest.pages(host, 1)));
        host.tap("scan_pages_save");
        host.waitFor(2);

        // the 480 x 360 sheet at 160 dpi on this 320 dpi screen, give or take the edge: not the 320 x 240 frame
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)]").matcher(DocScanTest.uploadedPdf(chat));
        assertTrue(box.find());
        assertEquals(240, Integer.parseInt(box.group(1)), 4);
        assertEquals(180, Integer.parseInt(box.group(2)), 4);
    }
}
