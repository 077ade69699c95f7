/*
 * Presenter type that pairs FilterDataView with Boolean data and declares no members of its own.
 */
package app.transaction.filter;

import app.mvp.Presenter;

public interface FilterSelectCallback extends Presenter<FilterDataView, Boolean> {

}
