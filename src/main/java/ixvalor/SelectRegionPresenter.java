/*
 * Presenter for the region picker; it takes no input data.
 */
package ixvalor;

import app.mvp.Presenter;

public interface SelectRegionPresenter extends Presenter<SelectRegionView, Void> {

}
