package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.core.PdfPages;

/**
 * Stands in for the platform's PDF renderer behind android.graphics.pdf.PdfRenderer (the PDF
 * module's pdfium library, which the host does not have: the renderer could not open a document,
 * so android-pdf-viewer's stand-in PDFView showed no page). The document is read from the
 * descriptor and its pages measured and drawn by standin.core.PdfPages; a page's size is its size
 * in points, and render draws it over the destination clip (the whole bitmap when none is given),
 * or through the given transform. A file that is no PDF is refused with an IOException.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PdfPages pdf;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            data.write(buf, 0, n);
        }
        pdf = PdfPages.read(data.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        return open().count();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= open().count()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        open();
        pdf = null;
        try {
            input.close(); // the renderer owns the file descriptor it was given
        } catch (IOException e) {
            // already closed
        }
    }

    private PdfPages open() {
        if (pdf == null) {
            throw new IllegalStateException("Already closed");
        }
        return pdf;
    }

    /** A page of the document: its size in points, drawn by PdfPages. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PdfPages pdf;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.pdf = ((ShadowPdfRenderer) Shadow.extract(renderer)).open();
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) pdf.size(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return (int) pdf.size(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            Canvas canvas = new Canvas(destination);
            canvas.clipRect(clip);
            float[] size = pdf.size(index);
            if (transform == null) {
                canvas.translate(clip.left, clip.top);
                pdf.draw(index, canvas, clip.width() / size[0], clip.height() / size[1]);
            } else {
                canvas.concat(transform);
                pdf.draw(index, canvas, 1, 1);
            }
        }

        @Implementation
        protected void close() {
            pdf = null;
        }
    }
}
