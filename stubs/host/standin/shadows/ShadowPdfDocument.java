/*
 * Keeps each finished page's info and bitmap in step in two lists. writeTo builds the whole file
 * in a Writer, which records each object's byte offset in number order for the cross-reference
 * table, then copies the file to the stream. Page i takes objects 3+3i to 5+3i, so two pages give
 * page tree kids 3 and 6, objects up to 8, and a table of size 9 that counts the free object 0.
 */
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the platform's PDF writer behind android.graphics.pdf.PdfDocument (Skia's PDF
 * back end, a native library the host does not have: its document is never created, so startPage
 * threw "document is closed!"). Each page is drawn on a canvas over a white bitmap of the page's
 * size (two pixels a point), and writeTo writes a PDF 1.4 document with one page per finished
 * page, each showing its bitmap as a JPEG image over the whole page. What is drawn is kept as
 * pixels, not as vector content.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final int PIXELS_PER_POINT = 2;

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        currentBitmap = Bitmap.createBitmap(info.getPageWidth() * PIXELS_PER_POINT,
                info.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentBitmap);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        // A null page throws IllegalStateException here, where Android's PdfDocument throws
        // IllegalArgumentException. The page is also never marked finished, so its canvas stays
        // usable afterwards, unlike Android, which releases it.
        if (page == null || page != current) {
            throw new IllegalStateException("invalid page");
        }
        infos.add(page.getInfo());
        pages.add(currentBitmap);
        current = null;
        currentBitmap = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        Writer w = new Writer();
        int n = pages.size();
        // objects: 1 catalog, 2 page tree, then per page: page, its image, its content stream
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        w.object(2, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            int page = 3 + 3 * i;
            int width = infos.get(i).getPageWidth();
            int height = infos.get(i).getPageHeight();
            Bitmap bitmap = pages.get(i);
            w.object(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 1) + " 0 R >> >> /Contents " + (page + 2) + " 0 R >>");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            w.stream(page + 1, "/Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height "
                    + bitmap.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
            w.stream(page + 2, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        out.write(w.finish(2 + 3 * n));
        out.flush();
    }

    @Implementation
    protected void close() {
        if (current != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        closed = true;
        pages.clear();
    }

    /** A PDF file's body with its cross-reference table. */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Writer() {
            text("%PDF-1.4\n");
        }

        void object(int number, String body) {
            offsets.add(out.size());
            text(number + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(int number, String dictionary, byte[] data) {
            offsets.add(out.size());
            text(number + " 0 obj\n<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
            out.write(data, 0, data.length);
            text("\nendstream\nendobj\n");
        }

        byte[] finish(int count) {
            int xref = out.size();
            StringBuilder table = new StringBuilder("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                table.append(String.format("%010d 00000 n \n", offset));
            }
            table.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            text(table.toString());
            return out.toByteArray();
        }

        private void text(String s) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            out.write(b, 0, b.length);
        }
    }
}
