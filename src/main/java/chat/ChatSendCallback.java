package chat;

import app.update.Callback;

import com.belrazo.meetsdk.MeetCallback;

import flow.TextMessagePayload;

/**
 * Carries the state of one text send handed to the external message sender, so the reply can be
 * matched to its text, payload and caller callback.
 */
public final class ChatSendCallback implements Callback {
    public final ChatProviderImpl chat;
    public final String text;
    public final TextMessagePayload message;
    public final MeetCallback callback;

    public ChatSendCallback(ChatProviderImpl chatProvider, String messageText, TextMessagePayload payload, MeetCallback meetCallback) {
        this.chat = chatProvider;
        this.text = messageText;
        this.message = payload;
        this.callback = meetCallback;
    }
}
