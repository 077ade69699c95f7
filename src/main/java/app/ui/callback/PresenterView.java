package app.ui.callback;

/**
 * Progress, error and empty-state hooks a presenter drives on its view.
 */
public interface PresenterView {
    void showProgress();
    void hideProgress();
    void showError();
    boolean isEmpty();
}
