/*
 * Supplies a PinPresenter, through getDataSource, to code holding an implementation.
 */
package app.core2;

import pin.presenter.PinPresenter;

public interface DataSourceHolder {
    PinPresenter getDataSource();
}
