/*
 * Sends a reset request through a ServerApi fetched when a view attaches, so attachView must run
 * before requestPasswordReset. The view is put into its loading state first; on result it is told
 * of success, on error it shows the error dialog, and in both cases loading is hidden afterwards.
 * Each view call is skipped when no view is attached.
 */
package app.forgotpassword;

import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.core.InteractorFactory;
import app.mvp.BasePresenter;

public class ForgotPasswordPresenterImpl extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter {

    private ServerApi passwordResetApi;

    @Override
    public void requestPasswordReset(String domain, String username, String firstName, String lastName) {
        if (view != null) {
            view.showLoading();
        }
        passwordResetApi.contactUs(domain, username, firstName, lastName, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                if (view != null) {
                    view.showResetSuccess();
                    view.hideLoading();
                }
            }

            @Override
            public void onError(int i, String s) {
                if (view != null) {
                    view.showErrorDialog();
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void attachView(ForgotPasswordView view) {
        super.attachView(view);
        passwordResetApi = InteractorFactory.getInstance().getTermsInteractor();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void setData(Void data) {
    }
}
