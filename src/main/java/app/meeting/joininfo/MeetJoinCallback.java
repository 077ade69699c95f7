/*
 * Receives the outcome of the anonymous join started by JoinMeetPresenter.joinMeet and reports it
 * to the presenter's view after hiding the floating view; with no view attached, success only logs
 * and failure does nothing.
 */
package app.meeting.joininfo;

import app.events3.Callback;
import app.meet.client.MeetingError;

import com.belrazo.util.Log;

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
            presenter.view.onMeetJoined();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Failures are logged only while a view is attached; the code chooses the message:
        // incorrect password, locked meet, code 4 as an invalid meeting, else the generic error
        // with code and text.
        if (presenter.view != null) {
            presenter.view.hideFloatingView();
            Log.w("InfoInputBeforeJoinMeetingPresenter", "onMeetJoinFailed(), errCode={}, errMsg={}", errorCode, errorMessage);
            if (errorCode == MeetingError.MEPIncorrectMeetPasswordError.getErrorCode()) {
                presenter.view.showInvalidPassword();
            } else if (errorCode == MeetingError.MEPMeetLockedError.getErrorCode()) {
                presenter.view.showMeetLocked();
            } else if (errorCode == 4) {
                presenter.view.showInvalidMeeting();
            } else {
                presenter.view.showJoinError(errorCode, errorMessage);
            }
        }
    }
}
