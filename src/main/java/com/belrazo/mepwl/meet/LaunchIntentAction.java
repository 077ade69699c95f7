/*
 * Second queued step after a successful account switch: it starts the saved HandleJoinMeetActivity
 * Intent from the activity ActivityDispatcher reports ready.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;

import com.belrazo.binder.ui.util.ActivityAction;

class LaunchIntentAction extends ActivityAction {

    final StartIntentAction startIntentAction;

    LaunchIntentAction(StartIntentAction startIntentAction) {
        this.startIntentAction = startIntentAction;
    }

    @Override
    public void onActivityReady(Activity activity) {
        activity.startActivity(startIntentAction.intent);
    }
}
