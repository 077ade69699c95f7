/*
 * Implements PdfRenderer with PdfiumCore. openDocument loads a file read-only into a PdfDocument.
 * renderPage draws a page into a new white ARGB_8888 bitmap fitted inside the requested size.
 * close recycles the last bitmap and closes the document. Both the document and the last bitmap
 * are shared fields, so openDocument must succeed before renderPage, and each render replaces the
 * bitmap that close will recycle.
 */
package pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PdfReader implements PdfRenderer {

    private final PdfiumCore core;
    private PdfDocument document;
    /**
     * Only the most recent render is kept; recycling it in close invalidates that bitmap for any
     * caller still holding it.
     */
    private Bitmap bitmap;

    public PdfReader(Context context) {
        core = new PdfiumCore(context);
    }

    @Override
    public Bitmap renderPage(int pageIndex, int width, int height) {
        Log.i("PdfiumPdfReader", "getBitmap(), pdfDocument={}", document);

        core.openPage(document, pageIndex);

        float pageWidth = core.getPageWidthPoint(document, pageIndex);
        float pageHeight = core.getPageHeightPoint(document, pageIndex);
        // Example: a 612x792 point page asked for 1080x1920 gives scales of about 1.76 and 2.42;
        // the smaller one is kept, which yields roughly 1080x1397.
        float scaleBy = width / pageWidth;
        float scaleByHeight = height / pageHeight;

        // fit the page into the requested size, keeping its aspect ratio
        if (scaleBy > scaleByHeight) {
            scaleBy = scaleByHeight;
        }

        int scaledWidth = (int) (pageWidth * scaleBy);
        int scaledHeight = (int) (scaleBy * pageHeight);

        bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        // The bitmap is filled white so that areas the page leaves transparent show as blank
        // paper.
        bitmap.eraseColor(Color.WHITE);

        core.renderPageBitmap(document, bitmap, pageIndex,
                0, 0,
                scaledWidth, scaledHeight, true);

        return bitmap;
    }

    @Override
    public int openDocument(String path, String password) {
        Log.i("PdfiumPdfReader", "open(), path={}", path);

        File file = new File(path);
        ParcelFileDescriptor fileDescriptor = null;

        // The descriptor is closed here only when opening fails.
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            document = core.newDocument(fileDescriptor, password);
            // PdfPageContainer treats any value other than 0 as not opened.
            return 0;
        } catch (IOException e) {
            Log.w("PdfiumPdfReader", "", e);
            try {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            } catch (IOException ioe) {
                Log.w("PdfiumPdfReader", "", ioe);
            }

            return -1;
        }
    }

    @Override
    public void close() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        core.closeDocument(document);
    }
}
