package com.belrazo.binder.ui.notification;

import app.core2.ApplicationDelegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.notification.PushActionRouter;
import app.update.TracerManager;

public class MXRemoteNotificationActivity extends Activity {
    private static final String logTag = MXRemoteNotificationActivity.class.getSimpleName();

    private boolean isFromHistory() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    private void handleNotificationIntent(Intent intent) {
        String prevComponent = getCallingActivity() == null ? "null"
                : getCallingActivity().flattenToString();
        Log.i(logTag, "calling activity: " + prevComponent);
        // do NOT process notification intent, if opened from history
        // do NOT process notification intent if current user is doing a live meeting
        if (!isFromHistory() && !LiveMeetManager.isMeetInProgress()) {
            PushActionRouter.process2(this,intent);
        }
        super.finish(); // do NOT call this.finish()
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Log.i(logTag, "extras = " + intent);
        }
        ApplicationDelegate.getInstance();
        // check SDK status
        if (ApplicationDelegate.isInitialized()
                && TracerManager.getTracer().isConnected()) {
            handleNotificationIntent(intent);
        }
    }
}
