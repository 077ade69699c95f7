/*
 * View contract that the presenter drives, covering list refreshes and numeric error codes.
 */
package app.conversations;

import app.cyneza.UserPresenceView;

public interface EditPresenceView extends UserPresenceView {
    void refresh();

    void showError(int error);
}
