/*
 * Second step of the sign-now chain started in sign mode 4. After the page vector is set for the
 * sign element, it writes the element's data using the svg tag from the create call and the single
 * name and path chosen there, then hands the reply to SelfSignCallback. It carries the new element
 * and its id so the last step can update the view; a failure here reaches the caller's callback
 * through notifyError.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

import app.model.BinderElement;
import app.model.SignElement;

class SignElementCallback implements ResultCallback2<Void> {
    final CreateElementCallback createCallback;
    final SignElement signElement;
    /**
     * name and path are null when the create call carried no resources, and SelfSignCallback then
     * skips showError.
     */
    final String name;
    final String path;
    final BinderElement element;
    final String elementId;

    SignElementCallback (CreateElementCallback createCallback,
                         SignElement signElement,
                         String name,
                         String path,
                         BinderElement element,
                         String elementId) {
        this.createCallback = createCallback;
        this.signElement = signElement;
        this.name = name;
        this.path = path;
        this.element = element;
        this.elementId = elementId;
    }

    @Override
    public void onResult(Void response) {
        Log.i(PageImagePresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);

         createCallback.presenter.elementManager.updateElementData(
                        signElement,
                         createCallback.svgTag,
                        name,
                        path,
                        new SelfSignCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.notifyError(errorCode, errorMessage, createCallback.callback);
    }
}
