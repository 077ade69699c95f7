/*
 * Callbacks the web note presenter uses to show an error, a retry dialog and a retry dialog for
 * saving.
 */
package com.belrazo.binder.ui.webnote;

import app.mvp.MxView;

public interface WebNoteView extends MxView {
    void showErrorMessage(int errorCode, String message);

    void showRetryDialog();

    void showRetryDialogForSave();
}
