/*
 * Receives the server id of a board that ChatPresenter asked to sync, then queries that binder and
 * passes the result to BinderQueryCallback, which reads this object's presenter and actionType to
 * post the pending action. A failed sync logs the error and shows the no-members state on the
 * view, if one is attached.
 */
package app.conversation;

import app.binder.ResultCallback2;
import app.core.InteractorFactory;
import app.events2.ActionRequest;

import com.belrazo.util.Log;

class SyncLocalBoardCallback implements ResultCallback2<String> {
    final ChatPresenter presenter;
    final ActionRequest.ActionType actionType;

    SyncLocalBoardCallback(ChatPresenter presenter, ActionRequest.ActionType actionType) {
        this.presenter = presenter;
        this.actionType = actionType;
    }

    @Override
    public void onResult(String boardId) {
        Log.i(ChatPresenter.TAG, "syncLocalBoard: response={}", boardId);
        InteractorFactory.getInstance().getNotificationInteractor().queryBinder(boardId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ChatPresenter.TAG, "syncLocalBoard: errorCode={}, message={}", Integer.valueOf(errorCode), message);
        if (this.presenter.view != null) {
            this.presenter.view.showNoMembers();
        }
    }
}
