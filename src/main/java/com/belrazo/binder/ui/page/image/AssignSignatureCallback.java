/*
 * Runs after a new signature element has had its page vector set in sign mode 1. It adds the page
 * to the view. If the create call carried resource names, it then updates the element's markup
 * with the first name and path; otherwise it reports success to the original caller. It reads all
 * shared state through the CreateElementCallback that built it.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

import app.model.BinderElement;
import app.model.SignElement;

class AssignSignatureCallback implements ResultCallback2<Void> {
    final CreateElementCallback createCallback;
    final BinderElement element;
    final SignElement signElement;

    AssignSignatureCallback(CreateElementCallback callback, BinderElement element, SignElement signElement) {
        this.createCallback =callback;
        this.element = element;
        this.signElement = signElement;
    }

    @Override
    public void onResult(Void response) {
        if (createCallback.presenter.view != null) {
            createCallback.presenter.view.addPage(element);
        }
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element);

        if(createCallback.names == null || createCallback.names.isEmpty()){
            if (createCallback.callback != null) {
                createCallback.callback.onResult(null);
            }
            return;
        }
        // Only the first name and path are sent. The caller's callback is handed on, so the caller
        // hears the outcome of this markup update.
        createCallback.presenter.elementManager.updateMarkup(signElement, createCallback.svgTag,
                (String) createCallback.names.get(0), (String) createCallback.paths.get(0),false, createCallback.callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.notifyError(errorCode,errorMessage,createCallback.callback);
    }
}
