package com.belrazo.meetsdk;

import java.util.List;

import app.update.DataListener;
import flow.Attachment;
import flow.TextMessagePayload;

/**
 * The chat of a joined meeting: its messages, sending text and files. chat.ChatProviderImpl
 * implements it.
 */
public interface MeetChat {

    /** Told when messages come or go. */
    interface ChatListener {
        void onChatsAdded(MeetChat chat, List<ChatMessage> messages);

        void onChatsRemoved(MeetChat chat, List<ChatMessage> messages);
    }

    /** The messages so far, oldest first. */
    List<ChatMessage> getItems();

    void sendMessage(String text, TextMessagePayload payload, MeetCallback<Void> callback);

    void sendAttachment(Attachment attachment, MeetCallback<Void> callback);

    /**
     * The sender of plain text messages that an embedding app takes over (null: the component sends
     * them as meeting comments itself).
     */
    void setMessageSender(DataListener<TextMessagePayload> sender);
}
