package app.meeting.joininfo;

import app.binder.ResultCallback2;

import com.belrazo.util.Log;

/**
 * Second step of the anonymous chain; on success it starts the meet query, on failure it reports
 * the error code.
 */
class AnonymousUserCallback implements ResultCallback2<String> {
    final AnonymousLoginTask loginTask;
    AnonymousUserCallback(AnonymousLoginTask task) {
        this.loginTask = task;
    }
    @Override
    public void onResult(String group) {
        // The returned string is passed as the group argument.
        loginTask.presenter.transactionManager.queryMeetAnonymous(loginTask.meetId, group, loginTask.password, new QueryAnonymousCallback(this));
    }

    @Override
    public void onError(int i, String s) {
        Log.e("InfoInputBeforeJoinMeetingPresenter", "getAnonymousUser(), errorCode={}, msg={}", i, s);
        if (loginTask.presenter.view != null) {
            loginTask.presenter.view.hideFloatingView();
            loginTask.presenter.view.onMemberRemoved(i);
        }
    }
}
