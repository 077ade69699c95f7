/*
 * Feeds the pager screen its list of action steps and closes the screen when the selected step is
 * deleted. setData stores the Transaction, fixes the filter mode from its state and registers with
 * the shared TransactionManager. refresh then snapshots the manager's items and lets
 * TransactionUtils.categorize split them into active, inactive and stale lists. It passes the list
 * chosen by filterMode to the attached view. A view must be attached with attachView before
 * refresh or deletion handling can reach the screen.
 */
package transaction.ui;

import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import app.common.TransactionUtils;
import app.model.ActionStep;
import app.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransactionPagePresenterImpl implements TransactionPagePresenter, ChangeListener<ActionStep> {

    private TransactionPageView view;
    private Transaction transaction;
    private ActionStep selectedTransaction;
    private TransactionManager transactionManager;

    // 1 shows the active list, 2 the inactive list, 3 the stale list
    private int filterMode = 1;

    @Override
    public void setData(Transaction data) {
        this.transaction = data;
        // The mode is computed only here, so later changes to the transaction's state don't change
        // which list is shown.
        updateFilterMode();

        transactionManager = MepCoreManager.getInstance().getTransactionManager();
        transactionManager.addListener(this);
    }

    @Override
    public void attachView(TransactionPageView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // The manager is null until setData runs. The listener added there is removed here.
        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void selectTransaction(ActionStep userBinderTransaction) {
        this.selectedTransaction = userBinderTransaction;
    }

    private void updateFilterMode() {

        if (transaction != null) {
            // An ended transaction shows the stale list (3), and one that can complete with status
            // 10 shows the active list (1). Any other transaction shows the inactive list (2), and
            // a null transaction keeps the default of 1.
            if (transaction.isEnded()) {
                filterMode = 3;
            } else if (transaction.canComplete() && transaction.getStatus() == 10) {
                filterMode = 1;
            } else {
                filterMode = 2;
            }
        }
    }

    @Override
    public void refresh() {
        if (view != null) {
            view.ensureFloatView();
        }

        if (transactionManager != null) {
            List<ActionStep> items = transactionManager.getItems();
            if (items != null) {
                // Categorizing a copy leaves the manager's own list untouched.
                items = new ArrayList<>(items);
                final List<ActionStep> activeTransactions = new ArrayList<>();
                final List<ActionStep> inactiveTransactions = new ArrayList<>();
                final List<ActionStep> staleTransactions = new ArrayList<>();
                TransactionUtils.categorize(items, activeTransactions,
                        inactiveTransactions,
                        staleTransactions);

                if (view != null) {
                    // A filterMode outside 1..3 shows nothing, but the floating view is still
                    // hidden.
                    switch (filterMode) {
                        case 2:
                            view.showTransactions(inactiveTransactions);
                            break;
                        case 3:
                            view.showTransactions(staleTransactions);
                            break;
                        case 1:
                            view.showTransactions(activeTransactions);
                            break;
                    }

                    view.hideFloatingView();
                }

            }
        }
    }

    @Override
    public void onItemsCreated(Collection<ActionStep> transactionList) {

    }

    @Override
    public void onItemsUpdated(Collection<ActionStep> transactionList) {

    }

    @Override
    public void onItemsDeleted(Collection<ActionStep> transactionList) {
        // Each deleted item is compared with the selection. If one matches and a view is
        // attached, the screen finishes and no refresh runs. Every other case, including a null
        // list, rebuilds the list.
        if (transactionList != null) {
            Iterator<ActionStep> it = transactionList.iterator();
            while (it.hasNext()) {
                ActionStep userBinderTransaction = it.next();
                // This comparison uses ActionStep.equals, not the objectId and id pair the
                // fragment matches on.
                if (selectedTransaction != null && selectedTransaction.equals(userBinderTransaction)) {
                    if (view != null) {
                        view.finishActivity();
                        return;
                    }
                }
            }
        }

        refresh();
    }
}
