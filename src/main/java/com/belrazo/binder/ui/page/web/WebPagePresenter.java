/*
 * Lets a web page view attach, detach and bind its binder page.
 */
package com.belrazo.binder.ui.page.web;

import app.model.BinderPage;

public interface WebPagePresenter {

    void attach(WebPageView view);

    void detach();

    void bind(BinderPage page);
}
