// Stand-in for android-pdf-viewer (com.github.barteksc:android-pdf-viewer; no registry serves it):
// hears that the document could not be opened.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
