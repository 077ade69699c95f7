/*
 * Shows a waiting screen while profile data is being upgraded, then moves on to the main window. A
 * main-thread handler checks the upgrade state once a second. Once the state leaves UPGRADING, a
 * term replacement task runs, and on success the main window is opened with refresh and this
 * screen finishes. onDestroy removes pending messages so polling stops with the activity.
 */
package com.belrazo.mepsdk.common;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.meet.client.MEPClientInternal;
import app.core.InteractorFactory;
import app.mvp.MxActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class DataUpgradingActivity extends MxActivity {

    // Polls every second until the data upgrade has finished
    private Handler upgradeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Message 100 is the only one handled; while the state is UPGRADING it reschedules
            // itself 1000 ms later, otherwise the chain ends and the task runs once.
            if (message.what == 100) {
                if (MyProfileInteractorImpl.getInstance().getUpgradeState() == MyProfile.UpgradeState.UPGRADING) {
                    super.sendEmptyMessageDelayed(100, 1000);
                } else {
                    Log.i("DataUpgradingActivity", "handleMessage: upgrading done");
                    new InteractorFactory.TermReplacementTask(false, new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void unused) {
                            new Handler().post(() -> finishAfterTermReplacement());
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("DataUpgradingActivity", "TermReplacementTask errorCode={},message={}", errorCode, message);
                        }

                        private void finishAfterTermReplacement() {
                            // The task can complete after the activity is gone; this check keeps a
                            // destroyed activity from opening the main window.
                            if (DataUpgradingActivity.this.isDestroyed()) {
                                return;
                            }
                            MEPClientInternal.openMainWindowRefresh(DataUpgradingActivity.this, true);
                            DataUpgradingActivity.this.finish();
                        }
                    }).execute(new Void[0]);
                }
            }
        }
    };

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DataUpgradingActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_data_upgrading);
        // The first state check happens one second after creation.
        upgradeHandler.sendEmptyMessageDelayed(100, 1000);
    }

    @Override
    protected void onDestroy() {
        upgradeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void checkDataUpgrading() {

    }
}
