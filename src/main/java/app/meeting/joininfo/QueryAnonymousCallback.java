/*
 * Last step of the unlinked meet lookup: it reaches the presenter through AnonymousUserCallback
 * and its AnonymousLoginTask and delivers the anonymous query result or error code to the view.
 */
package app.meeting.joininfo;

import app.binder.ResultCallback2;
import app.model.UserBinder;

import com.belrazo.util.Log;

class QueryAnonymousCallback implements ResultCallback2<UserBinder> {
    final AnonymousUserCallback userCallback;
    QueryAnonymousCallback(AnonymousUserCallback callback) {
        userCallback = callback;
    }
    @Override
    public void onResult(UserBinder userBinder) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "queryMeetAnonymous() onCompleted");
        // Without an attached view only the log line runs; otherwise success and failure both hide
        // the floating view before reporting.
        if (userCallback.loginTask.presenter.view != null) {
            userCallback.loginTask.presenter.view.hideFloatingView();
            userCallback.loginTask.presenter.view.onMeetLoaded(userBinder);
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetAnonymous(), errorCode={}, msg={}", errorCode, msg);
        if (userCallback.loginTask.presenter.view != null) {
            userCallback.loginTask.presenter.view.hideFloatingView();
            userCallback.loginTask.presenter.view.onMeetLoadFailed(errorCode);
        }
    }
}
