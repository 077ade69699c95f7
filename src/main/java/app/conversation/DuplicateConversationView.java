/*
 * The view gets either the copied conversation to open or an error code with its message.
 */
package app.conversation;

import app.model.UserBinder;
import app.mvp.MxView;

public interface DuplicateConversationView extends MxView {
    void openConversation(UserBinder binder);

    void showError(int errorCode, String errorMessage);
}
