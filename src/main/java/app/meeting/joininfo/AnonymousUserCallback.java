/*
 * Second step of the unlinked meet lookup. It receives an anonymous user id and queries the meet
 * with the task's meet id and password, passing itself on so that QueryAnonymousCallback can reach
 * the presenter.
 */
package app.meeting.joininfo;

import app.binder.ResultCallback2;

import com.belrazo.util.Log;

class AnonymousUserCallback implements ResultCallback2<String> {
    final AnonymousLoginTask loginTask;
    AnonymousUserCallback(AnonymousLoginTask task) {
        this.loginTask = task;
    }
    @Override
    public void onResult(String userId) {
        // The returned string is the anonymous user id.
        loginTask.presenter.transactionManager.queryMeetAnonymous(loginTask.meetId, userId, loginTask.password, new QueryAnonymousCallback(this));
    }

    @Override
    public void onError(int errorCode, String msg) {
        Log.e("InfoInputBeforeJoinMeetingPresenter", "getAnonymousUser(), errorCode={}, msg={}", errorCode, msg);
        // With no view attached, the failure is only logged; otherwise the floating view is closed
        // and the error code is reported.
        if (loginTask.presenter.view != null) {
            loginTask.presenter.view.hideFloatingView();
            loginTask.presenter.view.onMeetLoadFailed(errorCode);
        }
    }
}
