package app.meeting.joininfo;

import app.mvp.MxView;

import app.model.UserBinder;

interface TeamMemberListViewContract extends MxView {

    void onMeetJoined();

    void showInvalidPassword();

    void showJoinError(int status, String message);

    /**
     * The meeting queried by session code, or the error code of a failed query.
     */
    void onMeetLoaded(UserBinder meeting);

    void onMeetLoadFailed(int errorCode);

    void showInvalidMeeting();

    void showMeetLocked();
}
