/*
 * Links the session to an access token through the terms interactor. On success it clears
 * branding, records the last active time, lifts the session timeout for the current session token
 * and subscribes to the current org. Failures are mapped from the server code to the client error
 * type before they reach the stored callback.
 */
package chat.session;

import app.binder.ResultCallback2;
import app.branding.BrandingManager;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.events3.Callback;
import app.image.ActivityLogUtil;
import app.meet.client.MEPClientInternal;
import app.session.SessionHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

public class AccessTokenLinker extends CallbackTask<String, Void> {
    /**
     * Receives the final outcome. The constructor passes null to the base class, so this field,
     * not the inherited callback, is the one every path uses.
     */
    private Callback<Void> callback3;


    public AccessTokenLinker(Callback<Void> callback) {
        super(null);
        this.callback3 = callback;
    }

    @Override
    public void run(String token) {
        InteractorFactory.getInstance().getTermsInteractor().linkWithAccessToken(token, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void v) {
                BrandingManager.getInstance().cleanup();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                MEPClientInternal.setLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(SessionHolder.getInstance().getSessionToken());
                // Success is not reported here. The callback is passed on to subscribeCurrentOrg
                // instead of being called directly.
                MEPClientInternal.subscribeCurrentOrg(callback3);

                if (AndroidUtils.isBelrazoSdk()) {
                    ActivityLogUtil.logUserLoggedIn(AccountManager.getInstance().findCurrentAccount().getId());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The raw server code goes through the server-code mapper and then the client
                // error type mapping, while the server message is passed on unchanged.
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (callback3 != null) {
                    callback3.onError(MEPClientInternal.mapErrorType(ErrorMapper.mapServerCode(errorCode)), errorMsg);
                }
            }
        });
    }
}
