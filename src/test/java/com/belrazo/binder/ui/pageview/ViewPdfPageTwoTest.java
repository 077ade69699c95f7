package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.mepsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * An uploaded PDF of two pages is a file of two pages (the server makes a page per PDF page, each with
 * its own PDF); the viewer shows its page from the viewer's top and names the file; the viewer's next page arrow
 * shows the second page, drawn from its PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewPdfPageTwoTest {

    @Test
    public void theNextPageArrowShowsThePdfsSecondPage() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "view-pdf-page-two-test"));
        Activity chat = PageFiles.workspaceWithFile(host, "Two sheets.pdf", twoPages());
        String board = ChatSteps.boardOf(chat);
        assertEquals(2, Core.get().intValue(board, Core.get().arrayValue(board, "", "files")[0], "page_count"));

        host.tap("Two sheets.pdf");
        host.waitFor(2);
        Activity viewer = host.top();
        BinderPager pager = ViewFinder.find(viewer.getWindow().getDecorView(), BinderPager.class);
        BackgroundLayer2 first = shown(pager);
        AnnotatePageTest.tap(viewer, first, first.getWidth() / 2f, first.getHeight() / 2f); // the page's panel comes back
        host.settle();
        // the page lies over its whole place in the viewer, from its top; the panel names the file, its buttons have words
        int[] page = new int[2];
        int[] place = new int[2];
        first.getLocationOnScreen(page);
        pager.getLocationOnScreen(place);
        assertEquals(place[1], page[1]);
        assertEquals(pager.getHeight(), first.getHeight());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Two sheets.pdf", viewer.getString(R.string.Annotate))));
        host.tap("iv_next_page");
        host.waitFor(2);

        Bitmap shown = ((BitmapDrawable) shown(pager).getDrawable()).getBitmap();
        // the second page, 100 x 100 points and green, drawn to the viewer's width (720 pixels)
        assertEquals(1, pager.getCurrentItem());
        assertEquals(720, shown.getWidth());
        assertEquals(720, shown.getHeight());
        assertEquals(Color.GREEN, shown.getPixel(360, 360));
    }

    /** The pager's current page (it also holds the one beside it), where its scroll comes to rest. */
    private static BackgroundLayer2 shown(BinderPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return ViewFinder.find(child, BackgroundLayer2.class);
            }
        }
        return null;
    }

    /** A PDF of a red 200 x 100 point page and a green 100 x 100 point page. */
    private static byte[] twoPages() throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            float[][] pages = {{200, 100, 1, 0}, {100, 100, 0, 1}};
            for (float[] p : pages) {
                PDPage page = new PDPage(new PDRectangle(p[0], p[1]));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.setNonStrokingColor(p[2], p[3], 0f);
                    content.addRect(0, 0, p[0], p[1]);
                    content.fill();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
