package push;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import app.meet.client.MEPClientInternal;
import pin.presenter.PinController;

/**
 * The Umeng push SDK. Its app key, channel and message secret are string resources; a build
 * without an app key does not use push at all.
 */
public final class UmengPushHelper {
    private static final String TAG = "UmengPushHelper";

    private static volatile String deviceToken;

    private UmengPushHelper() {
    }

    public static boolean isAvailable(Context context) {
        return !TextUtils.isEmpty(context.getString(R.string.umeng_app_key));
    }

    /**
     * Runs on every launch: the SDK is only pre-initialised, which collects nothing until
     * initialize is called.
     */
    public static void register(Context context) {
        if (!isAvailable(context)) {
            return;
        }
        UMConfigure.preInit(context, context.getString(R.string.umeng_app_key), context.getString(R.string.umeng_channel));
    }

    /**
     * Starts the SDK (once the privacy policy is agreed) and registers this device for push. The
     * device token it hands back is then uploaded for the signed-in accounts by the session handler.
     */
    public static void initialize(Context context) {
        UMConfigure.submitPolicyGrantResult(context, true);
        UMConfigure.init(context, context.getString(R.string.umeng_app_key), context.getString(R.string.umeng_channel),
                UMConfigure.DEVICE_TYPE_PHONE, context.getString(R.string.umeng_message_secret));
        PushAgent.getInstance(context).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String token) {
                Log.i(TAG, "register: onSuccess");
                deviceToken = token;
                PinController handler = MEPClientInternal.getSessionHandler();
                if (handler != null) {
                    handler.refresh();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                Log.w(TAG, "register: onFailure, code={}, message={}", code, message);
            }
        });
    }

    public static String getDeviceToken() {
        return deviceToken;
    }
}
