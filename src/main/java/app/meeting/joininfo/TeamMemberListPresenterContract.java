package app.meeting.joininfo;

import app.mvp.Presenter;

import app.model.Board;

interface TeamMemberListPresenterContract extends Presenter<TeamMemberListViewContract, Board> {

    /**
     * Delivers one member's name, avatar and presence by user id.
     */
    void onMemberDetailsLoaded(String userId, String name, String avatarUrl, String presence);

    /**
     * Presence can change on its own after details are loaded.
     */
    void onPresenceUpdated(String userId, String presence);
}
