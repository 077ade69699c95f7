// Stand-in for android-pdf-viewer (com.github.barteksc:android-pdf-viewer; no registry serves it):
// hears that one page could not be drawn.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
