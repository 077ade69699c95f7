package app.mep.closedtx;

import app.mvp.Presenter;

import app.transaction.filter.TransactionFilterItem;

import java.util.List;

/**
 * Presenter for closed transactions that takes no setup parameters and re-filters on demand.
 */
public interface ClosedTransactionsPresenter extends Presenter<ClosedTransactionsView, Void> {
    void applyFilters(List<TransactionFilterItem> filterItems);

}
