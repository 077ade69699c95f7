package app.reassign;

import app.mvp.Presenter;

import app.model.Board;
import app.model.BoardUserGroup;

import java.util.List;

/**
 * Presenter for a member picker whose data is the board; members come back to the view through
 * MembersView.setListItems.
 */
public interface MembersPresenter extends Presenter<MembersView, Board> {

    /**
     * Sets whether bots are excluded when the members are loaded.
     *
     * @param excludeBots true to exclude bots
     */
    void setExcludeBots(boolean excludeBots);

    /**
     * Check user presence status.
     *
     * @param boardMembers member list.
     */
    void queryPresence(List<BoardUserGroup> boardMembers);

    /**
     * Config whether to show user presence status
     *
     * @param show true to show the presence status
     */
    void setShowPresence(boolean show);
}
