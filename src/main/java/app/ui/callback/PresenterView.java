package app.ui.callback;

/**
 * Progress, error and empty-state hooks a presenter drives on its view.
 */
public interface PresenterView {
    void showProgress();
    void hideProgress();
    void showError();
    boolean isEmpty();

    /**
     * Commits what is being drawn or edited and leaves editing.
     */
    void finishEditing();

    /**
     * A field's text is being edited right now.
     */
    default boolean isBusy() {
        return isEmpty();
    }

    /**
     * A text field was tapped while signing: start editing it.
     */
    default void onSignatureFieldClicked() {
        hideProgress();
    }

    default void requestRender() {
        showProgress();
    }
}
