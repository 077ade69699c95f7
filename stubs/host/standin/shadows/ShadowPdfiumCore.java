package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import standin.core.PdfPages;

/**
 * Stands in for pdfium-android's native library (libjniPdfium with pdfium, built for Android only,
 * so the host cannot load it: PdfiumCore's native methods threw UnsatisfiedLinkError when the page
 * viewer opened a PDF page). Documents are read and pages drawn by standin.core.PdfPages; a
 * document's and a page's native pointers are keys of the maps below. A file that is no PDF is
 * refused with pdfium's IOException. newDocument(ParcelFileDescriptor) is taken over whole: its
 * native call is given the descriptor's number, read through a field of Android's FileDescriptor
 * that the host's has not.
 */
@Implements(className = "com.shockwave.pdfium.PdfiumCore", isInAndroidSdk = false)
public class ShadowPdfiumCore {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, PdfPages> DOCUMENTS = new ConcurrentHashMap<>();
    private static final Map<Long, Object[]> PAGES = new ConcurrentHashMap<>();

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            data.write(buf, 0, n);
        }
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
        ReflectionHelpers.setField(document, "mNativeDocPtr", open(data.toByteArray()));
        return document;
    }

    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) throws IOException {
        return open(data);
    }

    private static long open(byte[] data) throws IOException {
        long ptr = NEXT.getAndIncrement();
        DOCUMENTS.put(ptr, PdfPages.read(data));
        return ptr;
    }

    @Implementation
    protected void nativeCloseDocument(long docPtr) {
        DOCUMENTS.remove(docPtr);
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        PdfPages pdf = DOCUMENTS.get(docPtr);
        return pdf == null ? 0 : pdf.count();
    }

    @Implementation
    protected long nativeLoadPage(long docPtr, int pageIndex) throws IOException {
        PdfPages pdf = DOCUMENTS.get(docPtr);
        if (pdf == null || pageIndex < 0 || pageIndex >= pdf.count()) {
            throw new IOException("Page does not exist");
        }
        long ptr = NEXT.getAndIncrement();
        PAGES.put(ptr, new Object[]{pdf, pageIndex});
        return ptr;
    }

    @Implementation
    protected long[] nativeLoadPages(long docPtr, int fromIndex, int toIndex) throws IOException {
        long[] out = new long[toIndex - fromIndex + 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = nativeLoadPage(docPtr, fromIndex + i);
        }
        return out;
    }

    @Implementation
    protected void nativeClosePage(long pagePtr) {
        PAGES.remove(pagePtr);
    }

    @Implementation
    protected void nativeClosePages(long[] pagesPtr) {
        for (long ptr : pagesPtr) {
            PAGES.remove(ptr);
        }
    }

    private static float[] size(long pagePtr) {
        Object[] page = PAGES.get(pagePtr);
        return page == null ? new float[]{0, 0} : ((PdfPages) page[0]).size((Integer) page[1]);
    }

    @Implementation
    protected int nativeGetPageWidthPoint(long pagePtr) {
        return (int) size(pagePtr)[0];
    }

    @Implementation
    protected int nativeGetPageHeightPoint(long pagePtr) {
        return (int) size(pagePtr)[1];
    }

    @Implementation
    protected int nativeGetPageWidthPixel(long pagePtr, int dpi) {
        return (int) (size(pagePtr)[0] * dpi / 72);
    }

    @Implementation
    protected int nativeGetPageHeightPixel(long pagePtr, int dpi) {
        return (int) (size(pagePtr)[1] * dpi / 72);
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi) {
        PdfPages pdf = DOCUMENTS.get(docPtr);
        float[] size = pdf == null || pageIndex >= pdf.count() ? new float[]{0, 0} : pdf.size(pageIndex);
        return new Size((int) (size[0] * dpi / 72), (int) (size[1] * dpi / 72));
    }

    /** Draws the page over the box (startX, startY, drawSizeHor x drawSizeVer) of the bitmap. */
    @Implementation
    protected void nativeRenderPageBitmap(long pagePtr, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        Object[] page = PAGES.get(pagePtr);
        float[] size = size(pagePtr);
        if (page == null || size[0] <= 0 || size[1] <= 0) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(startX, startY);
        ((PdfPages) page[0]).draw((Integer) page[1], canvas, drawSizeHor / size[0], drawSizeVer / size[1]);
    }
}
