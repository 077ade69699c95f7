package app.common;

import androidx.lifecycle.ViewModel;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.model.GroupObject;
import app.model.SsoOption;

import com.belrazo.util.Log;

/**
 * The SSO option and the org of a domain, fetched together for the SSO login pages and kept for
 * when the user goes on to sign in.
 */
public class SsoViewModel extends ViewModel {
    private static final String TAG = "SsoViewModel";

    private SsoOption ssoOption;
    private GroupObject group;

    /**
     * Fetches the domain's SSO option, then its org; {@code callback} gets the option once both
     * are kept. An error of either step is passed on.
     */
    public void fetchSsoOption2(final String domain, final ResultCallback2<SsoOption> callback) {
        Log.d(TAG, "fetchSsoOption2(), domain={}", domain);
        InteractorFactory.getInstance().getTermsInteractor().fetchSsoOption(domain, new ResultCallback2<SsoOption>() {
            @Override
            public void onResult(SsoOption option) {
                ssoOption = option;
                MepCoreManager.getInstance().getUserManager().lookupGroupObject(domain, new ResultCallback2<GroupObject>() {
                    @Override
                    public void onResult(GroupObject result) {
                        group = result;
                        if (callback != null) {
                            callback.onResult(option);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorDescription) {
                        Log.w(TAG, "lookupGroupObject failed: code={}, msg={}", errorCode, errorDescription);
                        if (callback != null) {
                            callback.onError(errorCode, errorDescription);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.w(TAG, "fetchSsoOption failed: code={}, msg={}", errorCode, errorDescription);
                if (callback != null) {
                    callback.onError(errorCode, errorDescription);
                }
            }
        });
    }

    /** The option of the last successful fetch, null before. */
    public SsoOption getSsoOption() {
        return ssoOption;
    }

    /** The org of the last successful fetch, null before. */
    public GroupObject getGroup() {
        return group;
    }

    public String getOrgId() {
        return group == null ? null : group.getGroupId();
    }
}
