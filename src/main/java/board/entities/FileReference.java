/*
 * Describes a file on a board by its type, conversation, file name, URL and resource sequence.
 * Gson serializes it under the snake_case keys given in the annotations.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class FileReference {

    @SerializedName("type")
    private String type;

    /**
     * A primitive long, so it reads as 0 whenever the JSON lacks this key.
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
