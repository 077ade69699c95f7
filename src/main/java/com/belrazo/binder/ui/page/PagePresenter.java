/*
 * Presenter lifecycle: bind an entity, attach a data listener, then tear down the view and the
 * presenter.
 */
package com.belrazo.binder.ui.page;

import app.model.EntityBase;

public interface PagePresenter {

    void onDestroy();

    void onDestroyView();

    void attachView(PageDataListener listener);

    void bindEntity(EntityBase entity);
}
