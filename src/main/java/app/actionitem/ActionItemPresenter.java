/*
 * Presenter contract for ActionItemView that takes no setup data (Void).
 */
package app.actionitem;

import app.mvp.Presenter;

public interface ActionItemPresenter extends Presenter<ActionItemView, Void> {

}
