/*
 * Callbacks through which TransactionPresenter hands step changes, id lists from bus events and
 * filtered attachments to the screen, plus a full refresh request.
 */
package app.transaction;

import app.action.FlowView;

import app.model.BinderReference;
import app.model.Transaction;

import java.util.List;

public interface TransactionView extends FlowView {
    void showSteps(List<Transaction.Step> steps);
    void showStepUpdates(List<Transaction.Step> steps);
    void showStepsFromRepo(List<Transaction.Step> steps);
    void showIdsUpdated(List<Long> ids);
    void onAttachmentsReviewed(List<Long> ids);
    void showAttachments(List<BinderReference> attachmentList);
    void refreshView();
}
