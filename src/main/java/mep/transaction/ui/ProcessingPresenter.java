/*
 * Presenter for a processing view that takes no input data and can refresh and recount.
 */
package mep.transaction.ui;

import app.mvp.Presenter;

public interface ProcessingPresenter extends Presenter<ProcessingView2,Void> {
    void refresh();
    void updateProcessingInfo();
}
