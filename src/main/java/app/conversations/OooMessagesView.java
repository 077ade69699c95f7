/*
 * Presenter contract for a message list: it supplies the messages and receives selection and
 * removal events from the view.
 */
package app.conversations;

import app.mvp.Presenter;

import java.util.List;

public interface OooMessagesView extends Presenter<EditPresenceView, Void> {

    List<PresenceMessage> getMessages();

    void onMessageSelected(PresenceMessage message);

    void onMessageRemoved(PresenceMessage message);
}
