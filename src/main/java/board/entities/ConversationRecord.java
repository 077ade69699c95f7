package board.entities;

import serialization.JsonKey;

/**
 * Conversation record that carries both the current name and the original name under separate
 * keys.
 */
public class ConversationRecord {

    @JsonKey("original_conversation_name")
    private String originalConversationName;

    @JsonKey("conversation_name")
    private String conversationName;

    @JsonKey("title")
    private String title;

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setOriginalConversationName(String originalConversationName) {
        this.originalConversationName = originalConversationName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
