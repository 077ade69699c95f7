package flow;

import app.model.Transaction;

/**
 * An attachment a flow step asks the user to read. Its id (the id of the reference that holds the
 * attachment) is reported back when the user has read it.
 */
public class FlowData extends FlowContext implements SelectableItem {
    private transient Transaction.ReadRequirement attachment;
    public String attachmentId;

    public void setAttachment(Transaction.ReadRequirement attachment) {
        this.attachment = attachment;
        this.attachmentId = attachment == null || attachment.transaction == null ? null : attachment.transaction.getId();
    }
}
