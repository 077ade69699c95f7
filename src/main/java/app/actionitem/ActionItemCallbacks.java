/*
 * Listener for action item loading: start and finish, the loaded status, and status changes of
 * single items.
 */
package app.actionitem;

import app.model.BoardUserGroup;
import app.model.UserBinder;

public interface ActionItemCallbacks {
    void onStatusLoaded(BoardUserGroup status);

    void onItemStatusChanged(UserBinder item, BoardUserGroup group);

    void onLoadStarted();

    void onLoadFinished();
}
