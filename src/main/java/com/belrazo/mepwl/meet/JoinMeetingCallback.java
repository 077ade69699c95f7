/*
 * Receives the LinkResolver result for HandleJoinMeetActivity and decides whether the join can go
 * on under the current account. Only when domain checking, isLemurMode and an external domain all
 * hold does it look for an account on that domain. If one is found it prompts a switch; if not, it
 * falls back to the pre-join screen. Otherwise it hands control back to the caller's callback.
 */
package com.belrazo.mepwl.meet;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.MeetEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MeetFlowHelper;
import com.belrazo.mepsdk.MeetSdkHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

class JoinMeetingCallback implements ResultCallback<MeetEntity> {

    final boolean checkDomain;
    final HandleJoinMeetActivity activity;
    final ResultCallback callback;

    JoinMeetingCallback(HandleJoinMeetActivity activity, boolean checkDomain, ResultCallback callback) {
        this.activity = activity;
        this.checkDomain = checkDomain;
        this.callback = callback;
    }

    @Override
    public void onCompleted(MeetEntity entity) {


            // The resolved MeetEntity is not read; only the activity's domain drives the decision.
            if (checkDomain && MeetSdkHelper.isLemurMode() && activity.meetPresenter.isExternalDomain(activity.domain)) {

                AccountEntity account = AccountManager.getInstance().findAccountByDomain(activity.domain);
                Log.d("HandleJoinMeetActivity", "Query domain[{}], account={}", activity.domain, account);

                if (account != null) {
                    // Progress is left showing here; JoinAccountCallback hides it whichever way
                    // the prompt ends.
                    MeetFlowHelper.promptSwitchAccount(activity, account, new JoinAccountCallback(this, account));
                } else {
                    activity.hideProgress();
                    PreJoinMeetingActivity.start(activity, activity.domain, activity.meetUri);
                    activity.finish();
                }

            } else {
                activity.hideProgress();
                callback.onCompleted(null);
            }

    }

    @Override
    public void onError(int errorCode, String message) {
        activity.hideProgress();
        activity.showPageNotFoundDialog();
    }
}
