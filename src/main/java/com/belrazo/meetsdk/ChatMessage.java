package com.belrazo.meetsdk;

/**
 * A chat message of a meet (app.model.FileEntity holds one).
 */
public interface ChatMessage {
    /**
     * When the message was created, in milliseconds.
     */
    long getCreatedTime();
}
