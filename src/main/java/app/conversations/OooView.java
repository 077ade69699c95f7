/*
 * View callbacks for the presenter: close, error display, backup-user display and message refresh.
 */
package app.conversations;

import app.cyneza.UserPresenceView;
import app.model.User;

public interface OooView extends UserPresenceView {
    void close();

    void showError(int errorCode);

    void updateBackupUser(User user);

    void updateMessages();
}
