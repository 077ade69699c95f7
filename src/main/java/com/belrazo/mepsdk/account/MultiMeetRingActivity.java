/*
 * Accepts a ringing meet of another account of this device by switching to that account first and
 * only then running the usual accept. The account comes from the "account_id" extra and is matched
 * by object id. Without a match, or when it is already the current account, the call is accepted
 * at once.
 */
package com.belrazo.mepsdk.account;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.model.AccountEntity;

/**
 * The ring screen for a meet of another account of this device (multi-org mode, Navigator code
 * 22). The ringing meet's account ("account_id") is switched to before the meet is joined.
 */
public class MultiMeetRingActivity extends MeetRingActivity {
    private static final String TAG = "MultiMeetRingActivity";

    @Override
    protected void acceptCall(final View view) {
        AccountEntity account = findAccount(getIntent().getStringExtra("account_id"));
        if (account == null || account.isCurrentUser()) {
            super.acceptCall(view);
            return;
        }
        Log.i(TAG, "acceptCall: switching to account {}", account);
        AccountManager.getInstance().switchAccount2(account, false, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                // Calls MeetRingActivity's accept directly rather than this override, so the
                // switch is not started again.
                MultiMeetRingActivity.super.acceptCall(view);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "acceptCall: switch failed, errorCode={}, message={}", errorCode, message);
                // A failed switch closes the ring screen without accepting the call.
                finish();
            }
        });
    }

    private static AccountEntity findAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        // Scans the device's accounts in order; the first with an equal object id wins.
        for (AccountEntity account : AccountManager.getInstance().getAccountList()) {
            if (accountId.equals(account.getObjectId())) {
                return account;
            }
        }
        return null;
    }
}
