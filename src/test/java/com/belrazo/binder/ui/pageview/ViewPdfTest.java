package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;

import app.files.OpenPdfInTest;
import standin.Host;

/**
 * D07: a tapped PDF file opens in the page viewer, which downloads the page's PDF (its vector) and
 * draws the page from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewPdfTest {

    @Test
    public void aTappedPdfFileShowsItsPageDrawnFromThePdf() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "view-pdf-test"));
        PageFiles.workspaceWithFile(host, "Pier plan.pdf", OpenPdfInTest.pierPlan());

        host.tap("Pier plan.pdf");
        host.waitFor(2);

        Activity viewer = host.top();
        assertTrue(String.valueOf(viewer), viewer instanceof PagerActivity);
        BackgroundLayer2 page = ViewFinder.find(viewer.getWindow().getDecorView(), BackgroundLayer2.class);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // the 200 x 100 point page drawn from the PDF to the viewer's width (720 pixels; the server's picture
        // of the page is 400 x 200): its blue box's middle is at 30 %, 50 %
        assertEquals(720, shown.getWidth());
        assertEquals(360, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 10, shown.getHeight() / 2));
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() - 5, shown.getHeight() - 5));
    }
}
