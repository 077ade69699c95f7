/*
 * Presenter contract for the search filter screen, bound to a FilterView with no input data.
 */
package app.globalsearch;

import app.mvp.Presenter;

public interface FilterPresenter extends Presenter<FilterView, Void> {
}
