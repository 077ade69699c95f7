package push;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;
import app.update.TracerManager;
import pin.presenter.PinController;

/**
 * The session handler that UmWLApp installs: it keeps this device's push token registered with
 * the server, for the current account or for the account whose id it is given (its title). The
 * privacy policy being agreed (detach) is when push may start.
 */
public class AccountService extends PinController {
    private static final String TAG = "AccountService";

    private Context context;

    @Override
    public void attach(Context ctx) {
        context = ctx.getApplicationContext();
    }

    @Override
    public void detach() {
        Context ctx = context != null ? context : ApplicationDelegate.getContext();
        if (UmengPushHelper.isAvailable(ctx)) {
            UmengPushHelper.initialize(ctx);
        }
    }

    /**
     * accountId null means the current account.
     */
    @Override
    public void onTitleChanged(String accountId) {
        String token = UmengPushHelper.getDeviceToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Context ctx = context != null ? context : ApplicationDelegate.getContext();
        String appId = ctx.getPackageName();
        if (TextUtils.isEmpty(accountId)) {
            TracerManager.getTracer().updateDeviceToken(token, "umeng", null, appId,
                    (response, requestId) -> Log.d(TAG, "updateDeviceToken: {}", response));
        } else {
            TracerManager.getTracer().updateDeviceToken(accountId, token, "umeng", null, appId,
                    (response, requestId) -> Log.d(TAG, "updateDeviceToken: account={}, {}", accountId, response));
        }
    }

    @Override
    public void refresh() {
        onTitleChanged(title);
    }
}
