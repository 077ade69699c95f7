/*
 * Presenter contract for the pager screen: rebuild the shown list and record the selected step.
 */
package transaction.ui;

import app.model.ActionStep;
import app.model.Transaction;
import app.mvp.Presenter;

public interface TransactionPagePresenter extends Presenter<TransactionPageView, Transaction> {
    void refresh();

    void selectTransaction(ActionStep userBinderTransaction);
}
