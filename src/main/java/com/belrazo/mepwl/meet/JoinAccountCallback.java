/*
 * Handles the answer to the account-switch prompt raised by JoinMeetingCallback. Picking an
 * account switches to it with a SessionResultCallback; cancelling resumes the original join under
 * the current account. Both paths hide the progress that joinMeeting showed.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.util.AppContext;
import com.belrazo.mepsdk.MeetFlowHelper;
import com.belrazo.mepsdk.account.AccountManager;

class JoinAccountCallback implements MeetFlowHelper.MeetFlowCallback {

    final AccountEntity account;
    final JoinMeetingCallback joinMeetingCallback;

    JoinAccountCallback(JoinMeetingCallback joinMeetingCallback, AccountEntity account) {
        this.joinMeetingCallback = joinMeetingCallback;
        this.account = account;
    }

    @Override
    public void onAccountSelected(AccountEntity account) {
        Snackbar snackbar;
        Activity activity = AppContext.getInstance().getCurrentActivity();
        joinMeetingCallback.activity.hideProgress();
        snackbar = AccountManager.getInstance().showSwitchingSnackbar(activity);
        // Switches to the selected account parameter. The stored account field serves
        // SessionResultCallback's dialogs.
        AccountManager.getInstance().switchAccount(account, false, new SessionResultCallback(this, snackbar));
    }

    @Override
    public void onCancel() {
        joinMeetingCallback.activity.hideProgress();
        joinMeetingCallback.callback.onCompleted(null);
    }
}
