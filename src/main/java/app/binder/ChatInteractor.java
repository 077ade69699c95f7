/*
 * Declares chat creation with an initial TreeEntity message and title, reported through
 * ResultCallback2, and loading by User into a ChatCallback.
 */
package app.binder;

import app.model.EntityNode;
import app.model.TreeEntity;
import app.model.User;

/**
 * An interface of chat interactor.
 */
public interface ChatInteractor {

    interface ChatCallback {
    }

    void release();

    void createChat(EntityNode filter, TreeEntity initMessage, String title, ResultCallback2<Void> callback);
    void loadChat(User filter, ChatCallback callback);
}
