/*
 * View contract for a card that shows the binder found for a chat, or an error.
 */
package app.conversation;

import app.model.UserBinder;
import app.mvp.MxView;

public interface StartConversationCardView extends MxView {
    void showBinder(UserBinder binder);

    void showError();
}
