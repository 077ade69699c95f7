/*
 * Presenter behind the edit-email screen. It sends a verification code by email or SMS, submits
 * the new address to the profile API, and reports each outcome back to the attached view. Every
 * request shows the view's floating indicator first and hides it again in both the success and the
 * error callback. detachView and destroy clear the view reference, and each callback checks it for
 * null before use.
 */
package app.profile;

import app.core.InteractorFactory;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.ServerApi;

public final class EditEmailPresenterImpl implements EditEmailPresenter {

    private static final String TAG = "h";
    /**
     * Null until attachView and again after detachView or destroy; callbacks can arrive after
     * that, so every use checks it first.
     */
    private EditEmailView view;
    private final ServerApi verificationApi = InteractorFactory.getInstance().getTermsInteractor();
    private final MyProfile accountApi = MyProfileInteractorImpl.getInstance();

    @Override
    public void attachView(EditEmailView editEmailView) {
        this.view = editEmailView;
    }

    @Override
    public void fetchVerificationCode(final String email, final String phone) {
        if (this.view != null) {
            this.view.ensureFloatView();
        }
        boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
        // Final copy captured by the callback, so the result reports the same kind of target that
        // was requested.
        final boolean asPhone = isPhone;
        ResultCallback2<Void> callback = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    // The view receives the value the code was actually sent to: the phone for
                    // SMS, the email otherwise.
                    view.showVerification(asPhone ? phone : email, asPhone);
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideFloatingView();
                    view.showFetchCodeError(errorCode);
                }
            }
        };
        if (!isPhone) {
            // Only the target argument and the callback are filled in; the other arguments are
            // passed as null or 0.
            this.verificationApi.sendVerificationCodeByEmail(null, null, email, null, 0, callback);
        } else {
            this.verificationApi.sendVerificationCodeBySms(null, null, phone, null, 0, callback);
        }

    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void updateEmail(final String email, String verificationKey) {
        if (this.view != null) {
            this.view.ensureFloatView();
        }

        if (this.accountApi != null) {
            this.accountApi.updateEmail(email, verificationKey, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    // Success ends the screen through finishWithResult; errors go to
                    // showUpdateError, which handles each code.
                    if (view != null) {
                        view.hideFloatingView();
                        view.finishWithResult();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showUpdateError(errorCode);
                    }

                }
            });
        }
    }

    /**
     * On error this hides the progress view and calls showUpdateError.
     */
    @Override
    public void updateEmailWithPassword(final String email, String password) {
        if (this.view != null) {
            this.view.ensureFloatView();
        }

        if (this.accountApi != null) {
            this.accountApi.updateEmail(email, password, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.finishWithResult();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.showUpdateError(errorCode);
                    }

                }
            });
        }
    }
}
