/*
 * View contract that receives the filtered closed transaction steps to display.
 */
package app.mep.closedtx;

import app.mvp.MxView;

import app.model.ActionStep;

import java.util.List;

public interface ClosedTransactionsView extends MxView {
    void showTransactions(List<ActionStep> summaries);
}
