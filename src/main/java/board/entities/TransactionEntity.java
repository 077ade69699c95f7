/*
 * Holds a transaction's title, subtitle, assignee, sequence number and board id. Gson maps these
 * to and from the snake_case JSON keys in the annotations.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class TransactionEntity {

    @SerializedName("transaction_title")
    private String transactionTitle;

    @SerializedName("transaction_subtitle")
    private String transactionSubtitle;

    /**
     * A single String holds the assignee, rather than a list.
     */
    @SerializedName("assignee")
    private String assignee;

    /**
     * A primitive long, so it stays 0 when the JSON has no transaction_sequence key.
     */
    @SerializedName("transaction_sequence")
    private long transactionSequence;

    @SerializedName("board_id")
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
