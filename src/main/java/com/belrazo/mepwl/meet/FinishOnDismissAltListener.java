/*
 * Dismiss listener that closes HandleJoinMeetActivity, reached through the SessionResultCallback,
 * JoinAccountCallback and JoinMeetingCallback chain.
 */
package com.belrazo.mepwl.meet;

import android.content.DialogInterface;

class FinishOnDismissAltListener implements DialogInterface.OnDismissListener {
    final SessionResultCallback sessionResultCallback;

    FinishOnDismissAltListener(SessionResultCallback sessionResultCallback) {
        this.sessionResultCallback = sessionResultCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // SessionResultCallback attaches it to the switch-failed dialog shown for error 2085.
        sessionResultCallback.joinAccountCallback.joinMeetingCallback.activity.finish();
    }
}
