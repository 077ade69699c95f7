package chat;

import app.meetings.error.SdkError;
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

    /**
     * The host's message sender has looked at the text: an error or a refusal ({@code false})
     * fails the send, anything else sends the text with its payload.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        if (error != null || Boolean.FALSE.equals(data)) {
            if (callback != null) {
                callback.onError(SdkError.create(-1, error != null ? String.valueOf(error) : "message rejected"));
            }
            return;
        }
        chat.sendMessage(text, message, callback);
    }
}
