package app.meeting.joininfo;

import app.events3.Callback;
import app.meet.client.MeetingError;

import com.belrazo.util.Log;

/**
 * Sends the join outcome to the presenter's view; when the view is detached, nothing happens and
 * the error is not logged.
 */
class MeetJoinCallback implements Callback<Void> {
    final JoinMeetPresenter presenter;
    MeetJoinCallback(JoinMeetPresenter presenter) {
        this.presenter = presenter;
    }
    @Override
    public void onSuccess(Void unused) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "onMeetJoined");
        if (presenter.view != null) {
            presenter.view.hideFloatingView();
            presenter.view.onLoadingStarted();
        }
    }

    @Override
    public void onError(int i, String s) {
        if (presenter.view != null) {
            presenter.view.hideFloatingView();
            Log.w("InfoInputBeforeJoinMeetingPresenter", "onMeetJoinFailed(), errCode={}, errMsg={}", i, s);
            if (i == MeetingError.MEPIncorrectMeetPasswordError.getErrorCode()) {
                presenter.view.onLoadingFinished();
            } else if (i == MeetingError.MEPMeetLockedError.getErrorCode()) {
                presenter.view.onListRefreshed();
            } else if (i == 4) {
                presenter.view.onEmptyStateShown();
            } else {
                presenter.view.onErrorShown(i, s);
            }
        }
    }
}
