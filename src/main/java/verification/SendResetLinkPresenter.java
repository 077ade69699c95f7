/*
 * Carries out the reset-link requests for the fragment. Attaching a view creates the server API
 * and a connection helper, so attachView must run before fetchVerificationCode; destroy releases
 * the helper. Domain info is fetched with an https prefix and pushed to the view's switch. A code
 * request picks email or SMS from its arguments and shows the view's floating view. It hides that
 * view again on success or error before reporting the result.
 */
package verification;

import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.FeatureFlags;

import app.binder.ResultCallback2;
import app.binder.ServerApi;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.image.ConnectionStatusHelper;
import app.model.GroupObject;
import app.mvp.BasePresenter;

public class SendResetLinkPresenter extends BasePresenter<ResetLinkView, Void> implements ResetLinkPresenter {

    private ConnectionStatusHelper connectionStatusHelper;

    private ServerApi serverApi;

    @Override
    public void attachView(ResetLinkView view) {
        super.attachView(view);

        // Both are replaced on every attach; requestVerificationCode calls serverApi, which stays
        // null until the first attach.
        serverApi = InteractorFactory.getInstance().getTermsInteractor();
        connectionStatusHelper = new ConnectionStatusHelper();
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public boolean isPhonePrimary() {
        // Phone is primary only when the force-phone flag is off and the current group marks phone
        // sign-up as primary. Both this and isPhoneAllowed read the current group, not the
        // requested domain's group.
        return !FeatureFlags.getInstance().getBoolean(R.bool.ff_domain_force_phone) && MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPhoneSignUpPrimary();
    }

    @Override
    public boolean isPhoneAllowed() {
        return MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void destroy() {
        super.destroy();

        // The helper is null before attachView and after a first destroy, so early or repeated
        // destroy calls skip the cleanup.
        if (connectionStatusHelper != null) {
            connectionStatusHelper.cleanup();
            connectionStatusHelper = null;
        }
    }

    @Override
    public void fetchDomainInfo(String domain) {
        MepCoreManager.getInstance().getUserManager().fetchGroupInfo("https://" + domain, new ResultCallback2<>() {
            @Override
            public void onResult(GroupObject group) {
                final ResetLinkView view = SendResetLinkPresenter.this.view;
                // Results that arrive with no view attached are dropped.
                if (view != null) {
                    boolean isPhonePrimary = group.isPhoneSignUpPrimary();
                    view.updateSwitch(group.isPhoneNumberSignUpEnabled(), isPhonePrimary);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // ignored
            }
        });
    }

    @Override
    public void fetchVerificationCode(final String domain, final String email, final String e164) {
        Log.d("SendResetLinkPresenter", "fetchVerificationCode(), domain={}", domain);
        // Phone is chosen only when email is empty and e164 is not. A null email with e164 set
        // goes by SMS. Both empty falls to the email path, with the empty email as the account.
        final boolean isPhoneNum = TextUtils.isEmpty(email) && !TextUtils.isEmpty(e164);
        final String account = isPhoneNum ? e164 : email;

        ResetLinkView view = this.view;
        if (view != null) {
            // Each path of the callback below calls hideFloatingView to match this.
            view.ensureFloatView();
        }

        requestVerificationCode(domain, account, isPhoneNum);
    }

    private void requestVerificationCode(final String domain, final String account, final boolean isPhoneNumber) {
        Log.d("SendResetLinkPresenter", "doFetchVerificationCode(), account={}, isPhoneNum={}", account, isPhoneNumber);
        ResultCallback2<Void> callback = new ResultCallback2<>() {
            @Override
            public void onResult(Void response) {
                Log.d("SendResetLinkPresenter", "doFetchVerificationCode onCompleted.");

                final ResetLinkView view = SendResetLinkPresenter.this.view;
                if (view != null) {
                    view.hideFloatingView();
                    view.onVerificationCodeSent(domain, account, isPhoneNumber);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("SendResetLinkPresenter", "doFetchVerificationCode onError, errorCode={}, message={}", errorCode, errorMessage);

                final ResetLinkView view = SendResetLinkPresenter.this.view;
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(errorCode, errorMessage);
                }
            }
        };

        if (!isPhoneNumber) {
            serverApi.sendVerificationCodeByEmail(domain, null, account, null, 2, callback);
        } else {
            serverApi.sendVerificationCodeBySms(domain, null, account, null, 2, callback);
        }
    }
}
