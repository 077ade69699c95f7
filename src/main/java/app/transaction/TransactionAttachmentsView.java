/*
 * Callbacks that let the attachments presenter push the read list and pass on a selected
 * attachment.
 */
package app.transaction;

import app.model.Transaction;
import app.mvp.MxView;
import flow.FlowData;

import java.util.List;

public interface TransactionAttachmentsView extends MxView {
    void showAttachments(List<Transaction.ReadRequirement> attachments);
    void onAttachmentSelected(FlowData attachment);
}
