/*
 * View that shows total, in-progress and error counts of processing.
 */
package mep.transaction.ui;

import app.mvp.MxView;

public interface ProcessingView2 extends MxView {
    void showProcessingInfo(int total, int progress, int error);
}
