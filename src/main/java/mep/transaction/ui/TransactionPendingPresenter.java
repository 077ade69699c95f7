/*
 * Presenter for the pending-transactions screen: shows steps grouped by status with optional
 * category filters, bulk-approves a selection and marks steps read.
 */
package mep.transaction.ui;

import app.mvp.Presenter;
import app.model.ActionStep;
import app.transaction.filter.TransactionFilterItem;

import java.util.List;

public interface TransactionPendingPresenter extends Presenter<TransactionPendingView, Void> {
    void showGroupedTransactions(List<TransactionFilterItem> categories);

    void approveTransactions(List<ActionStep> selected);

    void markAllRead();
}
