package standin.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stands in for pdfium, the PDF renderer that the server (a picture of an uploaded PDF's page) and
 * the device (pdfium-android's native library, see shadows/ShadowPdfiumCore) use: PDFBox reads the
 * PDF and draws its pages.
 */
public final class PdfPages {

    private final PDDocument document;
    private final PDFRenderer renderer;

    private PdfPages(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    /** Reads a PDF; an IOException when it is none or has no pages (as pdfium's "not in PDF format or corrupted"). */
    public static PdfPages read(byte[] data) throws IOException {
        PDDocument document;
        try {
            document = Loader.loadPDF(data);
        } catch (IOException e) {
            throw new IOException("File not in PDF format or corrupted.", e);
        }
        if (document.getNumberOfPages() == 0) {
            document.close();
            throw new IOException("File not in PDF format or corrupted.");
        }
        return new PdfPages(document);
    }

    public int count() {
        return document.getNumberOfPages();
    }

    /** A page's width and height in points (its media box). */
    public float[] size(int page) {
        PDRectangle box = document.getPage(page).getMediaBox();
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /**
     * Draws a page with its top left corner at the canvas's origin, scaleX / scaleY pixels a point,
     * on white paper.
     */
    public void draw(int page, Canvas canvas, float scaleX, float scaleY) {
        float[] size = size(page);
        int width = Math.max(1, Math.round(size[0] * scaleX));
        int height = Math.max(1, Math.round(size[1] * scaleY));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE); // the paper: PDFBox clears the page with the background colour
        try {
            synchronized (renderer) {
                renderer.renderPageToGraphics(page, graphics, scaleX, scaleY);
            }
        } catch (IOException e) {
            throw new IllegalStateException("page " + page + " cannot be drawn", e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
    }

    /** One page as a PDF of its own (what the server keeps as that page's vector). */
    public byte[] pagePdf(int page) throws IOException {
        try (PDDocument one = new PDDocument(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            one.importPage(document.getPage(page));
            one.save(out);
            return out.toByteArray();
        }
    }

    /** Draws a page into a picture, two pixels a point (the size the server keeps of a page). */
    public Bitmap picture(int page) {
        float[] size = size(page);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(size[0] * 2)), Math.max(1, Math.round(size[1] * 2)),
                Bitmap.Config.ARGB_8888);
        draw(page, new Canvas(bitmap), 2, 2);
        return bitmap;
    }
}
