/*
 * View that receives pending and other action steps, or an empty state when filters match nothing.
 */
package mep.transaction.ui;

import app.mvp.MxView;
import app.model.ActionStep;

import java.util.List;

public interface TransactionPendingView extends MxView {
    void showPendingTransactions(List<ActionStep> transactions);

    void showOtherTransactions(List<ActionStep> transactions);

    void showEmpty();
}
