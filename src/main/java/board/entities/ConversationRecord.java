/*
 * Holds a conversation's name, its original name and a title, which Gson maps to and from the
 * snake_case JSON keys named in each SerializedName annotation.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class ConversationRecord {

    @SerializedName("original_conversation_name")
    private String originalConversationName;

    @SerializedName("conversation_name")
    private String conversationName;

    @SerializedName("title")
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
