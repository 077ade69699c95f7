/*
 * Receives either a sorted list of shared conversations or a load error with its code and message.
 */
package app.conversations;

import app.model.UserBinder;
import app.mvp.MxView;

import java.util.List;

public interface SharedConversationsView extends MxView {
    void showError(int errorCode, String error);

    void showConversations(List<UserBinder> chats);
}
