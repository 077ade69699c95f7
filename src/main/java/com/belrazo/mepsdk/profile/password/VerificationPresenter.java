/*
 * Drives a sign-up and verification view by calling server operations and mapping each outcome
 * onto view screens. Each request method first shows a floating progress view, then calls the
 * shared service with an anonymous callback. That callback hides the progress view and then shows
 * screens chosen by the result or the error code. The email, phone and verification code are fixed
 * when the presenter is created, and email is used ahead of phone when both are present. Callbacks
 * can arrive after the view is detached, so every callback checks view for null before using it.
 */
package com.belrazo.mepsdk.profile.password;

import app.account.SignUpPresenter;
import app.account.SignUpView;

import app.binder.ResultCallback2;
import app.binder.ServerApi;

import app.core.InteractorFactory;

import app.model.BizGroupMember;

import app.mvp.BasePresenter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import java.util.List;

final class VerificationPresenter extends BasePresenter<SignUpView, Void> implements SignUpPresenter {

    private static final String TAG = "i";
    /**
     * Fetched once per presenter from the factory singleton and shared by every request method
     * below.
     */
    private final ServerApi service = InteractorFactory.getInstance().getTermsInteractor();

    /**
     * Passed unchanged to the verify and send calls and may be null.
     */
    private String userId;
    private final String email;
    private final String phone;
    private final String verificationCode;

    /**
     * Reported by hasAcceptedTerms and computed once in the constructor.
     */
    private boolean phoneOnly = false;

    /**
     * Private, so instances come only from the two factories, each of which sets exactly one of
     * email or phone.
     */
    private VerificationPresenter(@Nullable String userId, @Nullable String email, @Nullable String phone,
                                       @NonNull String verificationCode) {
        this.userId = userId;
        this.email = email;
        this.phone = phone;
        this.verificationCode = verificationCode;

        // For example, createForPhone(id, "5551234", code) leaves email null, giving true;
        // createForEmail leaves email non-empty, giving false.
        this.phoneOnly = TextUtils.isEmpty(this.email) && !TextUtils.isEmpty(this.phone);
    }

    static VerificationPresenter createForEmail(@Nullable String userId, @NonNull String email,
                                                @NonNull String verificationCode) {
        return new VerificationPresenter(userId, email, null, verificationCode);
    }

    static VerificationPresenter createForPhone(@Nullable String userId, @NonNull String phone,
                                                @NonNull String verificationCode) {
        return new VerificationPresenter(userId, null, phone, verificationCode);
    }

    @Override
    public void attachView(@NonNull SignUpView view) {
        super.attachView(view);
    }

    @Override
    public void setData(Void data) {
    }

    /**
     * The result depends only on phoneOnly: true for a presenter built with a non-empty phone and
     * no email, false otherwise.
     */
    @Override
    public boolean hasAcceptedTerms() {
        return phoneOnly;
    }

    /**
     * Uses only its arguments, not the stored email or phone. A successful lookup passes the
     * returned list to showSuggestions.
     */
    @Override
    public void signUp(@NonNull String action, @Nullable String email, @Nullable String phone, @Nullable String domain, @Nullable String appId) {
        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber(), domain={}, code={}, appId={}", action, domain, appId);
        if (view != null) {
            view.ensureFloatView();
        }
        service.fetchOrgsByVerificationCode(action, email, phone, domain, appId, new ResultCallback2<List<String>>() {
            @Override
            public void onResult(List<String> list) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber() onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    view.showSuggestions(list);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "lookUpOrgsByEmailOrPhoneNumber() onError, errorCode={}, message={}", errCode, errMsg);
                // A detached view means the error has nowhere to be shown, so it is dropped.
                if (view == null) return;
                view.hideFloatingView();
                // The region picker is shown before the code-specific branch, whatever the error
                // code.
                view.showRegionPicker();
                // The error code picks the screens. 400 shows password input, 2070 the terms
                // dialog, 3000 the next step plus phone input. Any other code, for example 500,
                // calls showRetryDelay(500) and then showPhoneInput.
                if (errCode == 400) {
                    view.showPasswordInput();
                } else if (errCode == 2070) {
                    view.showTermsDialog();
                } else if (errCode == 3000) {
                    view.showNextStep();
                    view.showPhoneInput();
                } else {
                    view.showRetryDelay(errCode);
                    view.showPhoneInput();
                }
            }
        });
    }

    /**
     * Sends the code, user id and org id given as arguments. Success shows the sign-up success
     * screen followed by email input.
     */
    @Override
    public void submitVerificationCode(@NonNull String verificationCode, @Nullable String userId, @Nullable String orgId) {
        if (view != null) {
            view.ensureFloatView();
        }
        service.requestQueryOrgsVerificationCode(verificationCode, userId, orgId, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d(TAG, "fetchGlobalVerificationCode() onComplete");
                if (view != null) {
                    view.hideFloatingView();
                    view.showSignUpSuccess();
                    view.showEmailInput();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "fetchGlobalVerificationCode() onError, errorCode={}, message={}", errCode, errMsg);
                if (view != null) {
                    view.hideFloatingView();
                    // Both error branches end with showSignUpSuccess and then showLoginScreen.
                    // Code 3000 shows the next step instead of a retry delay.
                    if (errCode == 3000) {
                        view.showNextStep();
                    } else {
                        view.showRetryDelay(errCode);
                    }
                    view.showSignUpSuccess();

                    view.showLoginScreen();
                }
            }
        });
    }


    /**
     * Verifies the entered code against the stored email, or else the phone. Both outcomes share
     * one callback built before the choice is made.
     */
    @Override
    public void checkAccountAvailable(@NonNull String code) {
        if (view != null) {
            view.ensureFloatView();
        }

        ResultCallback2<BizGroupMember> resultCallback = new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(BizGroupMember bizMember) {
                Log.d(TAG, "verifyCode() onCompleted, member={}", bizMember);
                if (view != null) {
                    view.hideFloatingView();
                    // The entered code is handed on together with the returned member so the
                    // contact picker can use both.
                    view.showContactPicker(code, bizMember);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(TAG, "verifyCode() onError, errorCode={}, message={}", errCode, errMsg);
                if (view == null) return;
                view.hideFloatingView();
                view.showRegionPicker();
                // Same code-to-screen mapping as signUp's error handler: 400, 2070 and 3000 get
                // dedicated screens, and every other code gets a retry delay plus phone input.
                if (errCode == 400) {
                    view.showPasswordInput();
                } else if (errCode == 2070) {
                    view.showTermsDialog();
                } else if (errCode == 3000) {
                    view.showNextStep();
                    view.showPhoneInput();
                } else {
                    view.showRetryDelay(errCode);
                    view.showPhoneInput();
                }
            }
        };

        // Email takes precedence over phone when both are set
        if (!TextUtils.isEmpty(email)) {
            service.verifyEmailCode(userId, null, email, code, resultCallback);
        } else if (!TextUtils.isEmpty(phone)) {
            // When both email and phone are empty, neither branch runs and no request is sent.
            service.verifyPhoneCode(userId, null, phone, code, resultCallback);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Re-sends the stored verificationCode together with errorCode by email or by SMS, using the
     * same contact preference as checkAccountAvailable.
     */
    @Override
    public void handleSignUpError(int errorCode) {
        if (view != null) {
            view.ensureFloatView();
        }

        ResultCallback2<Void> callback = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void entity) {
                // Success and error handling match submitVerificationCode's callback screen for
                // screen.
                if (view == null) return;
                view.hideFloatingView();
                view.showSignUpSuccess();

                view.showEmailInput();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view == null) return;
                view.hideFloatingView();
                if (errCode == 3000) {
                    view.showNextStep();
                } else {
                    view.showRetryDelay(errCode);
                }
                view.showSignUpSuccess();

                view.showLoginScreen();
            }
        };
        if (!TextUtils.isEmpty(email)) {
            service.sendVerificationCodeByEmail(userId, null, email, verificationCode, errorCode, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            service.sendVerificationCodeBySms(userId, null, phone, verificationCode, errorCode, callback);
        }
    }

}
