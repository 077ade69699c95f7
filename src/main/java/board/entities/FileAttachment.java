/*
 * Describes a file in a conversation on a board, with its type, file name, URL and resource
 * sequence. Gson maps it to and from the snake_case JSON keys given by the annotations.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class FileAttachment {

    @SerializedName("type")
    private String type;

    /**
     * A primitive long, so a payload without this key leaves it at 0 after Gson reads it.
     */
    @SerializedName("resource_sequence")
    private long resourceSequence;

    @SerializedName("board_id")
    private String boardId;

    @SerializedName("conversation_name")
    private String conversationName;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("url")
    private String url;

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setResourceSequence(long resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
