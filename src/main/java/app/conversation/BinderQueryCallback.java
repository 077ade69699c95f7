/*
 * Completes the local-board sync for ChatPresenter. It receives the server copy of the binder and
 * posts an ActionRequest on the EventHub carrying the pending action type, the presenter's board
 * object id and that binder. If the query fails, it shows the no-members state on the view, when
 * one is attached.
 */
package app.conversation;

import app.binder.ResultCallback2;
import app.events2.ActionRequest;
import app.model.UserBinder;

import bus.EventHub;

import com.belrazo.util.Log;

class BinderQueryCallback implements ResultCallback2<UserBinder> {
    final SyncLocalBoardCallback syncCallback;

    BinderQueryCallback(SyncLocalBoardCallback callback) {
        this.syncCallback = callback;
    }

    @Override
    public void onResult(UserBinder binder) {
        Log.i(ChatPresenter.TAG, "queryBinder: success");
        EventHub.getInstance().post(new ActionRequest(this.syncCallback.actionType, this.syncCallback.presenter.binder.getObjectId(), binder));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ChatPresenter.TAG, "queryBinder: errorCode={}, message={}", Integer.valueOf(errorCode), message);
        if (this.syncCallback.presenter.view != null) {
            this.syncCallback.presenter.view.showNoMembers();
        }
    }
}
