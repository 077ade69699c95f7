/*
 * Feeds the closed transaction view from the shared transaction manager, re-running the last
 * filter whenever the manager reports a created, updated or deleted step. setData() must run
 * before attachView(), which registers for changes and does the first load. detachView()
 * unregisters the change listener.
 */
package app.mep.closedtx;

import app.common.TransactionUtils;

import app.model.ActionStep;

import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;

import app.transaction.filter.TransactionFilterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClosedTransactionsPresenterImpl implements ClosedTransactionsPresenter, ChangeListener<ActionStep> {

    private ClosedTransactionsView view;
    private TransactionManager repository;
    /**
     * The last filters applied; null or empty means no filtering.
     */
    List<TransactionFilterItem> filters;

    @Override
    public void onItemsDeleted(Collection<ActionStep> deletedItems) {
        applyFilters(filters);
    }

    @Override
    public void onItemsCreated(Collection<ActionStep> insertedItems) {
        applyFilters(filters);
    }

    @Override
    public void onItemsUpdated(Collection<ActionStep> updatedItems) {
        applyFilters(filters);
    }

    @Override
    public void setData(Void parameters) {
        repository = MepCoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void attachView(ClosedTransactionsView view) {
        this.view = view;
        repository.addChangeListener(this);
        // Initial load reuses any filters set earlier; none means unfiltered.
        applyFilters(filters);
    }

    @Override
    public void detachView() {
        if (repository != null) {
            repository.removeChangeListener(this);
        }
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void applyFilters(List<TransactionFilterItem> filterItems) {
        filters = filterItems;
        List<ActionStep> items = repository.getItems();
        // Filtering runs on this copy, so any entries dropped there leave the manager's list as it
        // is.
        List<ActionStep> filteredItems = new ArrayList<>(items);
        List<ActionStep> approvedItems = new ArrayList<>();
        List<ActionStep> rejectedItems = new ArrayList<>();
        List<ActionStep> closedItems = new ArrayList<>();

        if (filterItems != null && !filterItems.isEmpty()) {
            TransactionUtils.filterItems(filteredItems, filterItems);
        }
        // Only the closed list filled by this grouping is passed to the view.
        TransactionUtils.groupItems(filteredItems, approvedItems, rejectedItems, closedItems);
        // The view is null before attachView() and after destroy(), and then the result is
        // dropped.
        if (view != null) {
            view.showTransactions(closedItems);
        }
    }
}
