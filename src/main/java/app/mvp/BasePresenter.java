/*
 * Holds the attached view and builds request callbacks that log each result or error under the
 * caller's tag, optionally hide the progress view when the request ends, and show the error
 * message as a toast. attachView sets the view, and both detachView and destroy clear it. Every
 * helper that reaches the view checks it for null first, so a callback that arrives after detach
 * only logs.
 */
package app.mvp;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

public abstract class BasePresenter<T extends MxView, V> implements Presenter<T, V> {

    public T view;

    /**
     * Always hides the progress view when the request ends, on success and on error alike.
     */
    protected <M> ResultCallback2<M> executeRequest(Class<M> clazz, final String tag) {
        return createCallback(clazz, tag, true);
    }

    /**
     * With hideOnFinish false, neither outcome hides the progress view, so the caller must hide it
     * itself; errors still reach showError.
     */
    protected <M> ResultCallback2<M> createCallback(Class<M> clazz, final String tag, final boolean hideOnFinish) {
        return new ResultCallback2<M>() {

            @Override
            public void onResult(M o) {
                Log.i(tag, "onCompleted called with: response = {}", o);
                if (hideOnFinish) {
                    hideFloatingView();
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", code, message);
                if (hideOnFinish) {
                    hideFloatingView();
                }
                showError(message);
            }
        };
    }

    protected void showError(String error) {
        if (view != null) {
            view.showToast(error);
        }
    }

    @Override
    public void attachView(T view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    protected void ensureFloatView() {
        if (view != null) {
            view.ensureFloatView();
        }
    }

    protected void hideFloatingView() {
        if (view != null) {
            view.hideFloatingView();
        }
    }
}
