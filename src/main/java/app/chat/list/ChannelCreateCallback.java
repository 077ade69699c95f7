/*
 * Second step of starting a call when no binder exists yet. It receives the binder id from
 * retrieveJoinUrl and queries that binder through the notification interactor, and
 * BinderQueryCallback continues from there. On failure it ends loading and hides the floating
 * view.
 */
package app.chat.list;

import com.belrazo.util.Log;

import app.actionitem.ActionItemCallbacks;
import app.binder.ResultCallback2;
import app.core.InteractorFactory;
import app.mvp.MxView;

class ChannelCreateCallback implements ResultCallback2<String> {
    final MxView view;
    final ActionItemCallbacks callbacks;

    ChannelCreateCallback(MxView view, ActionItemCallbacks callbacks) {
        this.view = view;
        this.callbacks = callbacks;
    }

    @Override
    public void onResult(String binderId) {
        Log.d("MeetActionUtils", "createMoxoChannel: onCompleted binderId = {}", binderId);
        // Passing this lets BinderQueryCallback reach the same view and callbacks.
        InteractorFactory.getInstance().getNotificationInteractor().queryBinder(binderId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("MeetActionUtils", "createMoxoChannel: errorCode = {}, message = {}", errorCode, message);
        callbacks.onLoadFinished();
        view.hideFloatingView();
    }
}
