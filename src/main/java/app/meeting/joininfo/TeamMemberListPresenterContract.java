package app.meeting.joininfo;

import app.mvp.Presenter;

import app.model.Board;

interface TeamMemberListPresenterContract extends Presenter<TeamMemberListViewContract, Board> {

    /**
     * Joins the meeting with the e-mail, name and password the user entered.
     */
    void joinMeeting(String userEmail, String userName, String password, String sessionKey);

    /**
     * Queries the meeting by its session code, with the password when one is given.
     */
    void loadMeet(String sessionCode, String password);
}
