/*
 * Presenter contract that pairs SrListView with a UserBinder service request as its data.
 */
package app.sr.create;

import app.model.UserBinder;
import app.mvp.Presenter;

public interface SrListPresenter extends Presenter<SrListView, UserBinder> {
}
