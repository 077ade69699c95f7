/*
 * Abstraction for opening a PDF file, rendering one page to a bitmap, and releasing both.
 */
package pdf;

import android.graphics.Bitmap;

public interface PdfRenderer {
    int openDocument(String path, String password);

    Bitmap renderPage(int pageIndex, int width, int height);

    void close();
}
