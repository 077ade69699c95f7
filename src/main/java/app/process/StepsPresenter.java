/*
 * Presenter contract for the steps screen, bound to StepsView with no input data.
 */
package app.process;

import app.mvp.Presenter;

public interface StepsPresenter extends Presenter<StepsView, Void> {

}
