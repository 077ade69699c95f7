/*
 * Hosts the closed transaction list screen: a toolbar with filter and search menu actions, a
 * horizontal strip of selected filter chips, and the transaction list. onCreate() builds both
 * adapters and the presenter and gives the presenter its data source. onViewCreated() wires the
 * lists and attaches the presenter, which triggers the first load into showTransactions(). Filter
 * changes, whether set from outside via setFilters() or removed from the strip, hide the strip
 * when it is empty and are pushed to the presenter, which re-filters and redisplays. The menu
 * actions do no work here and only call the external FilterListener.
 */
package app.mep.closedtx;

import app.mvp.MxPresenterFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.model.ActionStep;

import app.transaction.filter.TransactionFilterItem;

import com.belrazo.mepsdk.transaction.TransactionFilterAdapter;

import java.util.List;

public class ClosedTransactionsFragment extends MxPresenterFragment <ClosedTransactionsPresenter> implements
        ClosedTransactionsView, TransactionFilterAdapter.FilterSelectionListener {

    public final static String TAG = "d";
    private ClosedTransactionsAdapter transactionAdapter;
    private RecyclerView transactionList;
    private TransactionFilterAdapter filterAdapter;
    private RecyclerView filterList;
    /**
     * Set from outside; while it is null, the filter and search menu actions do nothing.
     */
    private FilterListener listener = null;

    /**
     * Sends the adapter's current selection, so callers must update the adapter first.
     */
    private void pushFilters() {
        List<TransactionFilterItem> filterItems = filterAdapter.getSelectedFilters();
        if (presenter != null) {
            presenter.applyFilters(filterItems);
        }
    }

    @Override
    public void onFilterRemoved(TransactionFilterItem filterItem) {
        if (filterAdapter != null) {
            filterAdapter.removeFilter(filterItem);
            filterAdapter.notifyDataSetChanged();
            // The strip is hidden once the last filter is removed.
            filterList.setVisibility(filterAdapter.getSelectedFilters().isEmpty() ? View.GONE : View.VISIBLE);
            pushFilters();
        }
    }

    public interface FilterListener {
        void onFilter(List<TransactionFilterItem> filterItems);
        void onSearch();
    }

    @Override
    public void showTransactions(List<ActionStep> summaries) {
        transactionAdapter.setItems(summaries);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transactionAdapter = new ClosedTransactionsAdapter(getActivity());
        filterAdapter = new TransactionFilterAdapter(getActivity(), this);
        presenter = new ClosedTransactionsPresenterImpl();
        // The presenter needs its data source before attachView() in onViewCreated(), which reads
        // from it.
        presenter.setData(null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_closed_list, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_closed_transaction_filter) {
            if (listener != null) {
                listener.onFilter(filterAdapter.getSelectedFilters());
            }
        }
        else if (id == R.id.menu_closed_transaction_search) {
            if (listener != null) {
                listener.onSearch();
            }
        }
        // Both menu actions still return the superclass result rather than a value of their own.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        filterList = view.findViewById(R.id.recyclerView_filter);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(),
                                                                              RecyclerView.HORIZONTAL, false);

        filterList.setLayoutManager(horizontalLayoutManager);
        filterList.setAdapter(filterAdapter);

        transactionList = (RecyclerView) view.findViewById(R.id.recyclerView);
        transactionList.setLayoutManager(new LinearLayoutManager(getContext()));
        transactionList.setAdapter(transactionAdapter);

        if (presenter != null) {
            // Attaching last means the first showTransactions() call finds the adapter already set
            // on the list.
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops any items already in the menu, so only this screen's menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_closed_transactions_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setListener(FilterListener newListener) {
        this.listener = newListener;
    }

    /**
     * Needs the view to be created, since it touches filterList; an empty list hides the strip and
     * clears filtering in the presenter.
     */
    public void setFilters(List<TransactionFilterItem> filters) {
        filterAdapter.setFilters(filters);
        filterList.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
        pushFilters();
    }
}
