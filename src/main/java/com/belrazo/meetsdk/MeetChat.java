package com.belrazo.meetsdk;

import java.util.List;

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
}
