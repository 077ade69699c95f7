/*
 * Page lifecycle hooks: start, stop, attaching a BinderPage, and binding a view of type T.
 */
package com.belrazo.binder.ui.page;

import app.model.BinderPage;

public interface PageCallback<T> {
    public void onStart();

    public void onStop();

    public void onPageAttached(BinderPage page);

    public void attachView(T view);
}
