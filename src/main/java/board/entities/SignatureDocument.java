/*
 * Holds a signature document's name, assignees, sequence number, URL and board id. Gson maps these
 * to and from the snake_case keys in the annotations.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class SignatureDocument {

    @SerializedName("document_name")
    private String documentName;

    /**
     * The assignees are kept as one String value, not as a list.
     */
    @SerializedName("assignees")
    private String assignees;

    /**
     * A primitive long, so a missing key leaves it at 0 once Gson reads the JSON.
     */
    @SerializedName("signature_sequence")
    private long signatureSequence;

    @SerializedName("url")
    private String url;

    @SerializedName("board_id")
    private String boardId;

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setSignatureSequence(long signatureSequence) {
        this.signatureSequence = signatureSequence;
    }
}
