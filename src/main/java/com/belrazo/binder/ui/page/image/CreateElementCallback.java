/*
 * Handles the reply to a request for a new signature element and picks the follow-up request from
 * the configured sign mode. In mode 1 it hands off to AssignSignatureCallback, and in mode 4 to
 * SignElementCallback, which chains SelfSignCallback. Those helpers read this object's fields, so
 * it holds the shared state for the whole chain, including the caller's callback that a finished
 * chain reports to.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

import app.model.BinderElement;
import app.model.SignElement;
import app.model.SigningTask;

import app.util.StringUtils;

import app.config.AppConfig;

import java.util.List;

/**
 * Follows the result of createPageSignatureElement for a new signature element. It shows the element, then either
 * assigns it (mode 1) or signs it right away (mode 4).
 */
class CreateElementCallback implements ResultCallback2<BinderElement> {
    final PageImagePresenter presenter;
    final String id;
    final SigningTask signingTask;
    /**
     * These are raw lists holding the caller's List<String> values, so readers cast the first
     * entry to String.
     */
    final List names;
    final String svgTag;
    final List paths;
    final ResultCallback2 callback;


    CreateElementCallback(PageImagePresenter presenter,
                          String id,
                          SigningTask assignee,
                          List<String> names, String svgTag, List<String> paths,
                          ResultCallback2<Void> callback){
        this.presenter = presenter;
        this.id = id;
        signingTask = assignee;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onResult(BinderElement element) {
        Log.i(PageImagePresenter.TAG, "createSignatureElement() - onCompleted called with: response = {}", element);

        // In sign mode 4, element types 60, 70 and 120 are not shown here
        if (AppConfig.getInstance().getSignMode() != 4 ||
                (element.getSvgTagType() != 60 && element.getSvgTagType() != 70 && element.getSvgTagType() != 120)) {

            if (presenter.view != null) {
                presenter.view.showFile(id, element.getId());
            }
        }

        final String elementId = element.getId();
        final SignElement signElement = element.getElementRef();

        // In mode 1 the assignment step runs only when no assignment is recorded for the new
        // element's id. When one already exists, control reaches the final branch, which reports
        // success at once. The refresh flag is raised before the signer is checked, so it is set
        // even when no request follows.
        if (AppConfig.getInstance().getSignMode() == 1
                && AppConfig.getInstance().findAssignment(elementId) == null) {
            AppConfig.getInstance().setNeedRefresh(true);

             // With no signer, or a signer with an empty id, this only logs; no callback is
             // invoked on this path.
             if(signingTask == null || StringUtils.isNullOrEmpty(signingTask.getId())){
                 Log.e(PageImagePresenter.TAG, "Assignee should not be null");
            } else {
                 presenter.elementManager.setPageVector(element, signingTask,new AssignSignatureCallback(this,element,signElement));
            }
        } else if (AppConfig.getInstance().getSignMode() == 4) {
            // If a view is attached and has no pending update, the caller gets error 3000 and no
            // signing request is sent. With no view, signing goes ahead.
            if (presenter.view != null && !presenter.view.hasPendingUpdate()) {
                presenter.notifyError(3000, null, callback);
                return;
            }

            // Only the first name and path are used, and each stays null when its list is null or
            // empty.
            String name = null;
            if (names != null && !names.isEmpty()) {
                name = (String) names.get(0);
            }
            String path = null;
            if (paths != null && !paths.isEmpty()) {
                path = (String) paths.get(0);
            }
            SignElement signElement1 = element.getElementRef();
            signElement1.setSignNow(AppConfig.getInstance().isSignNow(id));

            presenter.elementManager.setPageVector(signElement1,
                    signingTask,new SignElementCallback(this,signElement1,name,path,element,elementId));

        } else {
            // Reached for sign modes other than 1 and 4, or in mode 1 when an assignment already
            // exists.
            callback.onResult(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
        presenter.notifyError(errorCode, errorMessage, callback);
    }
}
