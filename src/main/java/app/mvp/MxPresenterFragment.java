/*
 * Fragment holding a presenter. onDestroyView calls the presenter's destroy, and the later
 * onDestroy detaches the presenter and drops the reference.
 */
package app.mvp;

public class MxPresenterFragment<P extends Presenter> extends MxFragment implements MxView {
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
