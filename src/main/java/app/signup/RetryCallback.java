/*
 * Passed to MEPClient.unlink by SessionPresenterImpl.confirmJoin: once unlinking succeeds it links
 * again with the held token through loadAndNavigate, and on failure an attached view shows its
 * error.
 */
package app.signup;

import app.events3.Callback;

class RetryCallback implements Callback<Void> {
    final SessionPresenterImpl presenter;
    final String token;

    RetryCallback(SessionPresenterImpl sessionPresenterImpl, String str) {
        this.presenter = sessionPresenterImpl;
        this.token = str;
    }

    @Override
    public void onSuccess(Void result) {
        this.presenter.loadAndNavigate(this.token);
    }

    @Override
    public void onError(int i, String str) {
        if (this.presenter.view == null) {
            return;
        }
        this.presenter.view.showError();
    }
}
