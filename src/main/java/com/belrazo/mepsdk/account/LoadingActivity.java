/*
 * Switches the app to another account of this device, then opens that account's main window.
 * start() passes the account's domain in the intent, and onCreate looks the account up again by
 * that domain before starting the switch. The switch's callback either opens the main window or
 * just closes the screen. The static sCurrent points at the live instance, so a switch begun
 * before the activity was recreated still reaches the screen now on display.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.mvp.MxActivity;

/**
 * The screen shown while the app switches to another account of this device: it switches to the
 * account ("account_domain") and opens that account's main window, then goes away. A failed switch
 * only closes it, leaving the current account in place.
 */
public class LoadingActivity extends MxActivity {
    private static final String TAG = "LoadingActivity";
    /**
     * Set in onCreate and cleared in onDestroy; the switch callbacks use it so they act on the
     * instance shown now, not on the one that started the switch.
     */
    private static LoadingActivity sCurrent;

    public static void start(Context context, AccountEntity account) {
        Intent intent = new Intent(context, LoadingActivity.class);
        // A start from an Application context has no task to join, so Android needs
        // FLAG_ACTIVITY_NEW_TASK there.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("account_domain", account.getDomain());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_account_loading);
        sCurrent = this;
        // A recreated instance starts no second switch; the first switch's callback finds it
        // through sCurrent.
        if (savedInstanceState != null) {
            // The switch started before recreation is still running.
            return;
        }
        String domain = getIntent().getStringExtra("account_domain");
        AccountEntity account = TextUtils.isEmpty(domain) ? null : AccountManager.getInstance().findAccountByDomain(domain);
        // There is nothing to switch to when the domain is unknown or names the account already in
        // use, so the main window opens directly.
        if (account == null || account.isCurrentUser()) {
            Log.w(TAG, "onCreate: nothing to switch to, domain={}", domain);
            openMainWindow();
            return;
        }
        AccountManager.getInstance().switchAccount2(account, false, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                (sCurrent != null ? sCurrent : LoadingActivity.this).openMainWindow();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, message);
                (sCurrent != null ? sCurrent : LoadingActivity.this).finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points here, so an instance that has since taken over stays
        // reachable.
        if (sCurrent == this) {
            sCurrent = null;
        }
        super.onDestroy();
    }

    private void openMainWindow() {
        MEPClientInternal.openMainWindow(this);
        finish();
    }
}
