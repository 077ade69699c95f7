/*
 * Handles the result of fetching the target binder when a to-do is copied or moved there. A copy
 * is logged and reported to the view at once, while a move first refreshes the boards and finishes
 * in CopyTodoDoneCallback.
 */
package todo2;

import app.binder.ResultCallback2;
import app.image.ActivityLogUtil;
import app.model.Task2;
import app.model.UserBinder;

import com.belrazo.util.Log;

class CopyTodoCallback implements ResultCallback2<Task2> {
    final TodoPresenter presenter;
    final UserBinder target;

    CopyTodoCallback(TodoPresenter presenter, UserBinder target) {
        this.presenter = presenter;
        this.target = target;
    }

    @Override
    public void onResult(Task2 response) {
        Log.i(TodoPresenter.TAG, "copyTodo: success");
        // Reads the flag that copyOrMoveTo sets on the presenter. The fields stay package-visible
        // so the follow-up callback can reuse the presenter and the target.
        if (presenter.isMove) {
            presenter.interactor.refreshBoards(new CopyTodoDoneCallback(this));
        } else {
            // log item copied
            ActivityLogUtil.logToDoCopied(presenter.binder.getCurrentBinder(), target, presenter.baseObject);
            presenter.hideFloatingView();
            if (presenter.view != null) {
                presenter.view.onCopied();
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoPresenter.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
        presenter.hideFloatingView();
        presenter.showError(message);
    }
}
