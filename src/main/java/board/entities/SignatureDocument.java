package board.entities;

import serialization.JsonKey;

/**
 * Signature document serialized through its JsonKey names. Assignees is a single String rather
 * than a list.
 */
public class SignatureDocument {

    @JsonKey("document_name")
    private String documentName;

    @JsonKey("assignees")
    private String assignees;

    @JsonKey("signature_sequence")
    private long signatureSequence;

    /**
     * This field has no setter, so it keeps its default unless set elsewhere.
     */
    @JsonKey("url")
    private String url;

    @JsonKey("board_id")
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
