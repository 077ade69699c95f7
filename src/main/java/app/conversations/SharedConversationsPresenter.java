/*
 * Presenter contract for the shared conversations list, given a user or team.
 */
package app.conversations;

import app.model.EntityBase;
import app.mvp.Presenter;

public interface SharedConversationsPresenter extends Presenter<SharedConversationsView, Void> {
    void setUser(EntityBase user);
}
