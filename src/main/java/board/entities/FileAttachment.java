package board.entities;

import serialization.JsonKey;

/**
 * Write-only entity: it has setters and no getters, so its fields are read through the JsonKey
 * names when it is serialized. Resource sequence is a long here, unlike the string in PageEntry.
 */
public class FileAttachment {

    @JsonKey("type")
    private String type;

    @JsonKey("resource_sequence")
    private long resourceSequence;

    @JsonKey("board_id")
    private String boardId;

    @JsonKey("conversation_name")
    private String conversationName;

    @JsonKey("file_name")
    private String fileName;

    @JsonKey("url")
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
