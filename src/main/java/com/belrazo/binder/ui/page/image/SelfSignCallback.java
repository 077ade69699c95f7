/*
 * Ends the sign-now chain once the element data has been written. It shows the new file in the
 * view under the caller's id, and calls showError with the element id only when both a name and a
 * path were sent. It then reports success to the original caller; errors go through the
 * presenter's notifyError with that same callback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

class SelfSignCallback implements ResultCallback2<Void> {
    final SignElementCallback signCallback;
    SelfSignCallback(SignElementCallback callback) {
        this.signCallback = callback;
    }

    @Override
    public void onResult(Void response) {
        Log.i(PageImagePresenter.TAG, "signElementOffline_self_sign - onCompleted() called with: response = {}", response);

        CreateElementCallback createCallback = this.signCallback.createCallback;
        PageImagePresenter pageImagePresenter = createCallback.presenter;
        if (pageImagePresenter.view != null) {
            pageImagePresenter.view.showFile(createCallback.id, signCallback.element.getId());
        }

        if (pageImagePresenter.view != null) {
            if (signCallback.name != null && signCallback.path != null) {
                pageImagePresenter.view.showError(signCallback.elementId);
            }
        }
        if (createCallback.callback != null) {
            createCallback.callback.onResult(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "signElementOffline_Sign_Now - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        CreateElementCallback createCallback = this.signCallback.createCallback;
        createCallback.presenter.notifyError(errorCode, errorMessage, createCallback.callback);

    }
}
