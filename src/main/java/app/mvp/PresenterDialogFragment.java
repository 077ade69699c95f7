/*
 * Dialog fragment holding a presenter. onDestroyView calls the presenter's destroy, and the later
 * onDestroy detaches the presenter and clears the field.
 */
package app.mvp;

public class PresenterDialogFragment<P extends Presenter> extends MxDialogFragment implements MxView {
    public P presenter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
        }
    }
}
