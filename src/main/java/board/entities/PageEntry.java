/*
 * Describes one page of a file on a board, with its page type, file sequence, signature flag and
 * location fields. Gson maps it to and from the snake_case keys in the annotations, and only the
 * board id can be read back through a getter.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class PageEntry {

    @SerializedName("type")
    private String type;

    @SerializedName("page_type")
    private String pageType;

    /**
     * A primitive long, so it is 0 when absent from the JSON.
     */
    @SerializedName("file_sequence")
    private long fileSequence;

    /**
     * Unlike fileSequence, this value is held as a String, so Gson writes it as a JSON string.
     */
    @SerializedName("resource_sequence")
    private String resourceSequence;

    /**
     * The JSON key is is_signature. It defaults to false when the key is missing.
     */
    @SerializedName("is_signature")
    private boolean signature;

    @SerializedName("board_id")
    private String boardId;

    @SerializedName("conversation_name")
    private String conversationName;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("url")
    private String url;

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setFileSequence(long fileSequence) {
        this.fileSequence = fileSequence;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setResourceSequence(String resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public void setType(String type) {
        this.type = type;
    }
}
