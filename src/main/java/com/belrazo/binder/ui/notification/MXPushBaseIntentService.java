package com.belrazo.binder.ui.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belrazo.util.Log;

public abstract class MXPushBaseIntentService extends IntentService {
    private static final String logTag = MXPushBaseIntentService.class.getSimpleName();

    protected abstract void handlePushIntent(Context context, Intent pushIntent);

    public static void setPushIntentService(String pushIntentService) {
        MXPushBaseIntentService.pushIntentService = pushIntentService;
    }

    private static String pushIntentService;

    public MXPushBaseIntentService() {
        super("PushIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.i(logTag, "onHandleIntent called with intent:" + intent);
        Context context = getApplicationContext();
        String msgType = intent.getAction();
        try {
            if ("com.belrazo.push.intent.RECEIVE".equals(msgType)) {
                handlePushIntent(context, intent);
            }
        } finally {
            androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
