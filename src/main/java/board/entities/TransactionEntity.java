package board.entities;

import serialization.JsonKey;

/**
 * Transaction entity written out through its JsonKey names. It has setters only, and the sequence
 * is a long, so an unset sequence serializes as zero.
 */
public class TransactionEntity {

    @JsonKey("transaction_title")
    private String transactionTitle;

    @JsonKey("transaction_subtitle")
    private String transactionSubtitle;

    @JsonKey("assignee")
    private String assignee;

    @JsonKey("transaction_sequence")
    private long transactionSequence;

    @JsonKey("board_id")
    private String boardId;

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setTransactionSubtitle(String transactionSubtitle) {
        this.transactionSubtitle = transactionSubtitle;
    }

    public void setTransactionTitle(String transactionTitle) {
        this.transactionTitle = transactionTitle;
    }

    public void setTransactionSequence(long transactionSequence) {
        this.transactionSequence = transactionSequence;
    }
}
