/*
 * Handles the reply to a binder query made after a new channel is created. On success it hands the
 * binder to MeetActionUtils.doStartAudioCall2. On error it ends the loading state and hides the
 * floating view.
 */
package app.chat.list;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.model.UserBinder;

class BinderQueryCallback implements ResultCallback2<UserBinder> {
    /**
     * The channel callback that created this one; its view and callbacks are reused so both steps
     * report to the same screen.
     */
    final ChannelCreateCallback parent;

    BinderQueryCallback(ChannelCreateCallback channelCallback) {
        parent = channelCallback;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        Log.d("MeetActionUtils", "queryBinder() onCompleted, userBinder={}", userBinder);
        MeetActionUtils.doStartAudioCall2(userBinder, parent.view, parent.callbacks);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("MeetActionUtils", "queryBinder() onError, errorCode={}, message={}", errorCode, message);
        parent.callbacks.onLoadFinished();
        parent.view.hideFloatingView();
    }
}
