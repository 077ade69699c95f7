/*
 * Finishes a to-do move after the board refresh that CopyTodoCallback starts, reusing that
 * callback's presenter and target binder. It logs the to-do as forwarded to the target, hides the
 * floating view and tells an attached view to refresh and that the copy finished.
 */
package todo2;

import app.binder.ResultCallback2;
import app.image.ActivityLogUtil;
import app.model.Task2;
import app.model.UserBinder;

import com.belrazo.util.Log;

class CopyTodoDoneCallback implements ResultCallback2<Void> {
    final CopyTodoCallback copyCallback;

    CopyTodoDoneCallback(CopyTodoCallback copyCallback) {
        this.copyCallback = copyCallback;
    }

    @Override
    public void onResult(Void response) {
        Log.i(TodoPresenter.TAG, "onCompleted called with: response = {}", response);
        // log item moved
        UserBinder currentBinder = copyCallback.presenter.binder.getCurrentBinder();
        ActivityLogUtil.logToDoForwarded(currentBinder, copyCallback.target, (Task2) copyCallback.presenter.baseObject);
        copyCallback.presenter.hideFloatingView();
        if (copyCallback.presenter.view != null) {
            copyCallback.presenter.view.refreshView();
            copyCallback.presenter.view.onCopyFinished();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
        // A failed refresh is reported the same way as a failed fetch in CopyTodoCallback: the
        // floating view is hidden and the message is shown.
        copyCallback.presenter.hideFloatingView();
        copyCallback.presenter.showError(message);
    }
}
