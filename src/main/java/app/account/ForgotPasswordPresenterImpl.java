/*
 * Presenter for the forgot-password screen, which sends a verification code by email or SMS and
 * reports the outcome to the attached view. attachView fills both collaborators, so it must run
 * before getAccountConfig or fetchVerificationCode, which would otherwise dereference null fields.
 * fetchVerificationCode shows the floating view, picks the channel, and its callback hides the
 * floating view again on both success and error. The phone sign-up flags are read fresh from the
 * organization on each call rather than cached.
 */
package app.account;

import android.text.TextUtils;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.model.UserEntity;
import app.mvp.BasePresenter;

import com.belrazo.util.Log;

public class ForgotPasswordPresenterImpl extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter {
    public ForgotPasswordPresenterImpl() {
        super();
    }

    /**
     * Set only in attachView; used to send the code.
     */
    private ServerApi apiClient;
    /**
     * Set only in attachView; getAccountConfig reads permissions from it.
     */
    private MyProfile userManager;

    @Override
    public UserEntity getAccountConfig() {
        return userManager.getPermissions();
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void attachView(ForgotPasswordView view) {
        super.attachView(view);
        userManager = MyProfileInteractorImpl.getInstance();
        apiClient = InteractorFactory.getInstance().getTermsInteractor();
    }

    @Override
    public boolean isPhoneSignUpPrimary() {
        return MepCoreManager.getInstance().getUserManager().getOrganization().isPhoneSignUpPrimary();
    }

    @Override
    public boolean isPhoneNumberSignUpEnabled() {
        return MepCoreManager.getInstance().getUserManager().getOrganization().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void fetchVerificationCode(final String email, final String phone) {
        if (view != null) {
            view.ensureFloatView();
        }
        // SMS is chosen only when email is empty and phone is not; with both filled in, email
        // wins, and with both empty the email path runs with the empty email.
        final boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
        ResultCallback2<Void> callback = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d("FPPresenter", "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    // The view gets back whichever contact the code went to, plus the flag saying
                    // which channel was used.
                    view.showVerificationCode(isPhone ? phone : email, isPhone);
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e("FPPresenter", "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, s);
                if (view != null) {
                    view.hideFloatingView();
                    view.showVerificationError(errorCode);
                }
            }
        };

        if (!isPhone) {
            apiClient.sendVerificationCodeByEmail(null, null, email, null, 2, callback);
        } else {
            apiClient.sendVerificationCodeBySms(null, null, phone, null, 2, callback);
        }
    }
}
