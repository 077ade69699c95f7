/*
 * Screen contract the presenter drives: close the screen, or show a list of steps.
 */
package transaction.ui;

import app.model.ActionStep;
import app.mvp.MxView;

import java.util.List;

public interface TransactionPageView extends MxView {
    void finishActivity();

    void showTransactions(List<ActionStep> actionStepVOList);
}
