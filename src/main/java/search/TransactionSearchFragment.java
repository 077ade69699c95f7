/*
 * Filters the TransactionManager's action steps by a text query and shows the matches with
 * ClosedTransactionsAdapter. The query is trimmed in onQueryTextChange. showResults rebuilds the
 * whole list from the repository whenever the query changes or the repository reports created,
 * updated or deleted steps. The change listener is added in onViewCreated and removed in
 * onDestroyView, so repository changes refresh the list while a view exists.
 */
package search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import app.mep.closedtx.ClosedTransactionsAdapter;
import app.model.ActionStep;
import app.mvp.MxFragment;
import app.util.StringUtils;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Search screen of TransactionListActivity, opened from the open list or, with the argument
 * "arg_closed" set, from the closed list. It lists the transactions of that kind whose list-view
 * values (ActionStep.getValues()) contain the query, ignoring case; an empty query lists none.
 * A tap opens the transaction as the lists do (ClosedTransactionsAdapter).
 */
public class TransactionSearchFragment extends MxFragment implements ChangeListener<ActionStep>, SearchView.OnQueryTextListener {
    public static final String TAG = "TransactionSearchFragment";
    private TransactionManager repository;
    private ClosedTransactionsAdapter adapter;
    private View emptyView;
    /**
     * Selects which steps are listed: false keeps active steps, true keeps inactive ones.
     */
    private boolean closed;
    /**
     * Starts empty, so the first showResults, before anything is typed, lists nothing.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            closed = getArguments().getBoolean("arg_closed", false);
        }
        repository = MepCoreManager.getInstance().getTransactionManager();
        // Created once in onCreate, so the adapter and its items outlive view recreation and are
        // reattached in onViewCreated.
        adapter = new ClosedTransactionsAdapter(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_search, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The fragment's own toolbar becomes the action bar, with Up shown and the title
            // hidden. The options menu is enabled only when the action bar exists.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        SearchView searchView = view.findViewById(R.id.search_view);
        // Not iconified, so the search field is expanded and editable at once.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.Search));
        searchView.setOnQueryTextListener(this);

        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.tv_empty);

        repository.addChangeListener(this);
        // Shows results for the current query, which is kept in the field when the view is
        // recreated.
        showResults();
    }

    @Override
    public void onDestroyView() {
        // Matches addChangeListener in onViewCreated. Without it the repository would keep calling
        // showResults after the view is gone.
        repository.removeChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Clears the menu first so the list screen's items underneath are not shown here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Submitting filters exactly as typing does.
        return onQueryTextChange(text);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Trimming makes a query of only spaces count as empty, so it lists nothing.
        query = text == null ? "" : text.trim();
        showResults();
        return true;
    }

    @Override
    public void onItemsUpdated(Collection<ActionStep> items) {
        showResults();
    }

    @Override
    public void onItemsCreated(Collection<ActionStep> items) {
        showResults();
    }

    @Override
    public void onItemsDeleted(Collection<ActionStep> items) {
        showResults();
    }

    private void showResults() {
        List<ActionStep> results = new ArrayList<>();
        // Each call scans all repository items again; no results are kept between calls.
        if (!TextUtils.isEmpty(query)) {
            for (ActionStep step : repository.getItems()) {
                // Open steps for the open list's search, closed ones for the closed list's.
                if (step.isActive() != closed && matches(step, query)) {
                    results.add(step);
                }
            }
        }
        adapter.setItems(results);
        if (emptyView != null) {
            // The empty message appears only when a query was typed and nothing matched. With no
            // query the list is simply blank.
            emptyView.setVisibility(!TextUtils.isEmpty(query) && results.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A step matches when any one of its values contains the query. A step whose values are null
     * never matches.
     */
    private static boolean matches(ActionStep step, String query) {
        String[] values = step.getValues();
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (StringUtils.contains(value, query)) {
                return true;
            }
        }
        return false;
    }
}
