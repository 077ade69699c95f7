/*
 * Presenter host built on BaseFragment rather than MxFragment. It calls destroy when the view is
 * torn down, then detaches and drops the presenter in onDestroy.
 */
package app.mvp;

public class PresenterFragment<P extends Presenter> extends BaseFragment implements MxView {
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
