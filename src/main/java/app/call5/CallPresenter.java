package app.call5;

import app.model.Board;
import app.model.UserBinder;

import app.mvp.MxView;

/**
 * What the workspace screen does for its chat and files tabs (their delegate): open another
 * workspace (after a copy there), add members to the board, and whether the tabs fit the system
 * windows.
 */
public interface CallPresenter extends MxView {

    void jumpToBinder(UserBinder userBinder);

    default void openBinder(UserBinder userBinder) {
        jumpToBinder(userBinder);
    }

    boolean fitsSystemWindows();

    void addMembers(Board board);

}
