/*
 * Receives the result of the account switch started by JoinAccountCallback. On success it finishes
 * HandleJoinMeetActivity and, through StartIntentAction, relaunches it with the same link and no
 * confirm dialog. On failure it shows a MeetFlowHelper dialog for error 408 or 2085, or resumes
 * the original join.
 */
package com.belrazo.mepwl.meet;

import android.content.Intent;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.ActivityDispatcher;
import com.belrazo.mepsdk.MeetFlowHelper;

class SessionResultCallback implements ResultCallback<Void> {

    final Snackbar snackbar;
    final JoinAccountCallback joinAccountCallback;

    SessionResultCallback(JoinAccountCallback joinAccountCallback, Snackbar snackbar) {
        this.joinAccountCallback = joinAccountCallback;
        this.snackbar = snackbar;
    }

    @Override
    public void onCompleted(Void result) {
        joinAccountCallback.joinMeetingCallback.activity.hideProgress();
        // The intent is taken before finish() and carries the detected-dialog flag set to false.
        final Intent intent = joinAccountCallback.joinMeetingCallback.activity.getIntentWithoutDetectedDialog();
        joinAccountCallback.joinMeetingCallback.activity.finish();
        ActivityDispatcher.getInstance().post(new StartIntentAction(this, intent));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        joinAccountCallback.joinMeetingCallback.activity.hideProgress();
        // The switching snackbar may be null or already gone, hence both checks.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        final Intent intent;
        if (errorCode == 408) {
            intent = joinAccountCallback.joinMeetingCallback.activity.getIntentWithoutDetectedDialog();
            MeetFlowHelper.showTimeoutDialog(joinAccountCallback.joinMeetingCallback.activity, joinAccountCallback.account, intent, new FinishOnDismissListener(this));
        } else if (errorCode == 2085) {
            intent = joinAccountCallback.joinMeetingCallback.activity.getIntentWithoutDetectedDialog();
            MeetFlowHelper.showSwitchFailedDialog(joinAccountCallback.joinMeetingCallback.activity, joinAccountCallback.account, intent, new FinishOnDismissAltListener(this));
        } else {
            // Any other error code continues with the original callback, which fetches the meeting
            // as if no switch had been tried.
            joinAccountCallback.joinMeetingCallback.callback.onCompleted(null);
        }

    }
}
