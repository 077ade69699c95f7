/*
 * Fetches a domain's SSO option and organization id and keeps the latest of each in LiveData for
 * later reads. fetchSsoOption chains into fetchOrgId, so its callback reports success only after
 * both lookups succeed. An org failure still leaves the SSO option stored. Both getters return
 * null until their fetch completes.
 */
package com.belrazo.mepsdk.util;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import com.belrazo.binder.model.entity.OrgInfo;
import app.model.SsoOption;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class MoSSOViewModel extends AndroidViewModel {
    private final static String TAG = "MoSSOViewModel";

    private final MutableLiveData<SsoOption> ssoOptionData = new MutableLiveData<>();
    private final MutableLiveData<String> orgIdData = new MutableLiveData<>();

    public MoSSOViewModel(Application application) {
        super(application);
    }

    public void fetchSsoOption(final String domain, final ResultCallback<SsoOption> callback) {
        Log.d(TAG, "fetchSsoOption(), domain={}", domain);
        // Results reach the caller only through callback. A null callback still updates the stored
        // values.
        InteractorFactory.getInstance().makeLoginInteractor().fetchSsoOption(domain, new ResultCallback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption ssoOption) {
                Log.d(TAG, "fetchSsoOption() onCompleted, {}", ssoOption);
                // LiveData.setValue must run on the main thread, so this relies on the interactor
                // delivering its callbacks there.
                ssoOptionData.setValue(ssoOption);
                // The org id is fetched only after the SSO option arrives. If that fetch fails,
                // the caller gets the org error even though ssoOptionData already holds the
                // option.
                fetchOrgId(domain, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        if (callback != null) {
                            callback.onCompleted(ssoOption);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchSsoOption() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public void fetchOrgId(final String domain, final ResultCallback<String> callback) {
        Log.d(TAG, "fetchOrgId(), domain={}", domain);
        CoreManager.getInstance().getOrgManager().fetchOrgInfo(domain,
                new ResultCallback<OrgInfo>() {
                    @Override
                    public void onCompleted(OrgInfo orgInfo) {
                        Log.d(TAG, "fetchOrgId() onCompleted");
                        // The stored id and the value passed to the callback come from the same
                        // OrgInfo. The same main-thread rule applies as in fetchSsoOption.
                        orgIdData.setValue(orgInfo.getOrgId());
                        if (callback != null) {
                            callback.onCompleted(orgInfo.getOrgId());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchOrgId() onError, errorCode={}, message={}", errorCode, message);
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
    }


    /**
     * Returns null until a fetchOrgId call has succeeded.
     */
    public String getOrgId() {
        return orgIdData.getValue();
    }

    public SsoOption getSsoOption() {
        return ssoOptionData.getValue();
    }
}
