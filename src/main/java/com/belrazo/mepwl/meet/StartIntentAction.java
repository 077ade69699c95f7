/*
 * First queued step after a successful account switch: it starts the home screen, then queues
 * LaunchIntentAction to reopen the meeting link.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityDispatcher;
import com.belrazo.mepsdk.MeetFlowHelper;

class StartIntentAction extends ActivityAction {

    final Intent intent;
    final SessionResultCallback sessionResultCallback;

    StartIntentAction(SessionResultCallback sessionResultCallback, Intent intent) {
        this.sessionResultCallback = sessionResultCallback;
        this.intent = intent;
    }

    @Override
    public void onActivityReady(Activity activity) {
        MeetFlowHelper.startHome(activity, false, true);
        // Posted as a separate dispatcher action, so opening the link is queued after the home
        // start.
        ActivityDispatcher.getInstance().post(new LaunchIntentAction(this));
    }
}
