/*
 * Presenter contract for a user's presence, adding an on-demand refresh.
 */
package app.cyneza;

import app.mvp.Presenter;

public interface UserPresencePresenter extends Presenter<UserPresenceView, Void> {
    void refreshPresence();
}
