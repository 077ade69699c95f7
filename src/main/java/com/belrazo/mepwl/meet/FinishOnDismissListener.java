/*
 * Dismiss listener that closes HandleJoinMeetActivity, reached through the SessionResultCallback,
 * JoinAccountCallback and JoinMeetingCallback chain.
 */
package com.belrazo.mepwl.meet;

import android.content.DialogInterface;

class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    final SessionResultCallback sessionResultCallback;

    FinishOnDismissListener(SessionResultCallback sessionResultCallback) {
        this.sessionResultCallback = sessionResultCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // SessionResultCallback attaches it to the timeout dialog shown for error 408.
        sessionResultCallback.joinAccountCallback.joinMeetingCallback.activity.finish();
    }
}
