/*
 * Presenter for the reset-password screen, talking to the server through the API client fetched in
 * attachView. validateServerAddress resolves an organization from an address; the two reset
 * methods show the floating view, call the server, and on either outcome hide it and report
 * success or a method-specific error. getPasswordRule forwards a rule to the view only on success.
 * Every callback checks view for null because results can arrive after the view has detached.
 */
package app.account;

import api.json.JsonWrapper;
import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.model.GroupObject;
import app.mvp.BasePresenter;

import com.belrazo.util.Log;

public class ResetPasswordPresenterImpl extends BasePresenter<ResetPasswordView, Void> implements ResetPasswordPresenter {
    public ResetPasswordPresenterImpl() {
        super();
    }

    /**
     * Set only in attachView, so every server call below needs attachView to have run first.
     */
    private ServerApi apiClient;

    @Override
    public void attachView(ResetPasswordView view) {
        super.attachView(view);
        apiClient = InteractorFactory.getInstance().getTermsInteractor();
    }

    @Override
    public void validateServerAddress(String origin) {
        // A blank or whitespace-only origin skips the lookup and reports the organization the user
        // manager already holds.
        if (origin == null || origin.trim().length() == 0) {
            if (view != null) {
                GroupObject group = MepCoreManager.getInstance().getUserManager().getOrganization();
                view.showServerValidation(group);
            }
            return;
        }
        String real = origin;
        if (!origin.startsWith("http")) {
            real = "https://" + origin;
        }
        MepCoreManager.getInstance().getUserManager().lookupGroupObject(real, new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject group) {
                if (view != null) {
                    view.showServerValidation(group);
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                if (view != null) {
                    // A failed lookup is reported as a null group, so the view has to treat null
                    // as "address not valid".
                    view.showServerValidation(null);
                }
            }
        });
    }

    @Override
    public void resetPasswordByCode(String countryCode, String account, boolean isPhone, String verificationCode, String newPassword) {
        // The verification code is replaced by "***" in the log.
        Log.d("SetNPPresenter", "resetP(), account={}, isPhoneNum={}, verificationCode={},", account, isPhone, "***");
        if (view != null) {
            view.ensureFloatView();
        }
        apiClient.resetPasswordWithCode(countryCode, account, isPhone, verificationCode, newPassword, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    view.showResetSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, s);
                if (view != null) {
                    view.hideFloatingView();
                    view.showResetError(errorCode, s);
                }
            }
        });
    }

    @Override
    public void getPasswordRule(String orgId) {
        apiClient.getPasswordRule(orgId, new ResultCallback2<JsonWrapper>() {
            @Override
            public void onResult(JsonWrapper jsonWrapper) {
                // A null rule or a detached view drops the result silently, and errors below are
                // only logged, so the view never learns that the rule is missing.
                if (jsonWrapper != null && view != null) {
                    view.showPasswordRule(jsonWrapper);
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e("SetNPPresenter", "getPasswordRule, errorCode={}, message={}", errorCode, s);
            }
        });
    }

    @Override
    public void resetPasswordByToken(String token, String code, String newPassword) {
        Log.d("SetNPPresenter", "resetP() t={}", code);
        if (view != null) {
            view.ensureFloatView();
        }
        apiClient.resetPasswordWithToken(token, code, newPassword, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    view.showResetSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errorCode, s);
                if (view != null) {
                    view.hideFloatingView();
                    // Token failures go to showTokenResetError instead of showResetError, letting
                    // the view tell a bad link apart from a bad code.
                    view.showTokenResetError(errorCode, s);
                }
            }
        });
    }

    @Override
    public void setData(Void data) {
    }
}
