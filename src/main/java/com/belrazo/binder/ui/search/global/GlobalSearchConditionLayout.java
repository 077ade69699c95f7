/*
 * Shows the panel under a global search box before results exist, with one of three states visible
 * at a time: an empty view, a list of recent search terms, or a list of search types to filter by.
 * Recent terms are stored as a JSON array of strings in shared preferences, under a key taken from
 * the current session's permissions. getSearchHistory reads that array, and setSearchHistory
 * writes it for both adding and deleting. addSearchHistory puts a term first, drops an earlier
 * copy and saves at most five entries. The type list stays empty until setFromBinderSearch fills
 * it, and type picks and history taps go to the listeners the host sets.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.binder.SessionManager;
import app.image.SharedPrefsUtil;
import app.model.Board;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchConditionLayout extends ConstraintLayout {
    private Context context;
    private MXNoDataView emptyView;
    private ConstraintLayout typeLayout;
    private RecyclerView typeRecyclerView;
    private SearchTypeAdapter typeAdapter;

    private ConstraintLayout historyLayout;
    private RecyclerView historyRecyclerView;
    private SearchHistoryAdapter historyAdapter;

    private ConditionActionListener actionListener;
    private SearchTypeAdapter.OnTypeSelectedListener typeActionListener;

    /**
     * Receives the history term the user tapped in the list; it is set through setActionListener
     * and may be null, in which case taps do nothing.
     */
    interface ConditionActionListener {
        void onSearchTermSelected(String term);
    }

    public GlobalSearchConditionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // initView runs in the constructor, so the views exist and the history-or-empty state is
        // chosen before any setter is called.
        initView(context);
    }

    private void initView(Context context) {
        View ret = LayoutInflater.from(context)
                .inflate(R.layout.layout_global_search_conditions, this);
        emptyView = ret.findViewById(R.id.global_search_empty);
        // filter by type
        typeLayout = ret.findViewById(R.id.global_search_type);
        typeRecyclerView = ret.findViewById(R.id.global_search_type_recyclerView);
        LinearLayoutManager managerFilter = new LinearLayoutManager(context);
        typeRecyclerView.setLayoutManager(managerFilter);
        // Layout type 2 selects the icon-and-label row layout in SearchTypeAdapter rather than the
        // title layout of type 1; the list has no entries until setFromBinderSearch calls
        // buildTypes.
        typeAdapter = new SearchTypeAdapter(context, 2);
        typeRecyclerView.setAdapter(typeAdapter);

        // history
        historyLayout = ret.findViewById(R.id.global_search_history_layout);
        historyRecyclerView = ret.findViewById(R.id.global_search_history);
        LinearLayoutManager managerHistory = new LinearLayoutManager(context);
        historyAdapter = new SearchHistoryAdapter();
        historyRecyclerView.setAdapter(historyAdapter);
        historyRecyclerView.setLayoutManager(managerHistory);

        // Chooses the starting state from stored history: the history list when at least one term
        // is saved, the empty view otherwise.
        refreshHistoryVisibility();
    }

    /**
     * Hides both lists and shows the empty view; each view is null-checked before use.
     */
    private void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
        }

        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }

        if (historyLayout != null) {
            historyLayout.setVisibility(GONE);
        }
    }

    private void showHistoryState() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }

        if (historyAdapter != null) {
            // Reloads from preferences each time, so the rows show what is stored now, including
            // earlier deletions.
            List<String> histories = getSearchHistory();
            historyAdapter.setHistoryItems(histories);
            historyAdapter.notifyDataSetChanged();
        }

        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }

        if (historyLayout != null) {
            historyLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns a new empty list when nothing is stored; otherwise Gson parses the stored JSON into
     * an ArrayList of String. The TypeToken is needed because generic type erasure would otherwise
     * lose the String element type.
     */
    private List<String> getSearchHistory() {
        List<String> histories = new ArrayList<>();
        String json = (String) SharedPrefsUtil.get(context,
                SessionManager.getInstance().getPermissions().getSearchHistoryKey(), "");

        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            histories = gson.fromJson(json, type);
        }
        return histories;
    }
    /**
     * A null list is not stored; otherwise the list is written as a JSON array under the same
     * session key that getSearchHistory reads.
     */
    private void setSearchHistory(List<String> histories) {
        if (histories != null) {
            String json = new Gson().toJson(histories);
            SharedPrefsUtil.put(context,
                    SessionManager.getInstance().getPermissions().getSearchHistoryKey(), json);
        }
    }

    /**
     * searchTerm must be non-null, since equals is called on it. Example: stored [b, a, c, d, e]
     * and term a gives [a, b, c, d, e]; stored [b, c, d, e, f] and term a gives six entries, of
     * which the first five, [a, b, c, d, e], are saved.
     */
    public void addSearchHistory(String searchTerm) {
        List<String> histories = getSearchHistory();
        if (histories != null) {
            // avoid duplicated
            Iterator<String> it = histories.iterator();
            while (it.hasNext()) {
                String history = it.next();
                if (searchTerm.equals(history)) {
                    it.remove();
                    // Each insert removes an earlier copy first, so at most one copy is expected
                    // and the loop stops at the first match.
                    break;
                }
            }
            histories.add(0, searchTerm);
            if (histories.size() > 5) { // only save 5 entries
                // subList is a view over the first five entries; it is only serialized here.
                List<String> subHistories = histories.subList(0, 5);
                setSearchHistory(subHistories);
            } else {
                setSearchHistory(histories);
            }
        }

        // This only refreshes the rows; it does not switch from the empty or type state to the
        // history state.
        if (historyAdapter != null) {
            historyAdapter.setHistoryItems(histories);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rereads preferences and shows the history list if any term is stored, the empty view
     * otherwise; this is the public way back from the type state.
     */
    public void refreshHistoryVisibility() {
        List<String> histories = getSearchHistory();
        if (histories != null && histories.size() != 0) {
            showHistoryState();
        } else {
            showEmptyState();
        }
    }

    public void showTypeState() {
        // The visibility check makes repeated calls do nothing once the type list is showing.
        if (typeLayout.getVisibility() != VISIBLE) {
            if (emptyView != null) {
                emptyView.setVisibility(GONE);
            }

            if (typeLayout != null) {
                typeLayout.setVisibility(VISIBLE);
            }

            if (historyLayout != null) {
                historyLayout.setVisibility(GONE);
            }
        }
    }

    public void setActionListener(ConditionActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Inner, non-static class, so it can reach actionListener, historyAdapter and setSearchHistory
     * of the enclosing layout.
     */
    class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
        private List<String> historyItems = new ArrayList<>();

        @Override
        public @NonNull HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_history_item, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            String term = historyItems.get(position);
            holder.contentView.setText(term);
            // The term is captured at each bind, so a recycled holder reports the term it shows
            // now.
            holder.itemView.setOnClickListener(view -> onHistoryItemClick(term, view));
            holder.deleteIcon.setOnClickListener(view -> onHistoryItemDelete(term, view));
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }

        /**
         * Keeps the caller's list itself, so later deletions edit that same list.
         */
        public void setHistoryItems(List<String> historyItems) {
            this.historyItems = historyItems;
        }

        private void onHistoryItemClick(String term, View view) {
            if (actionListener != null) {
                actionListener.onSearchTermSelected(term);
            }
        }

        private void onHistoryItemDelete(String term, View view) {
            // Removes the first equal term from the shown list and writes that list back, so the
            // stored history matches the rows. When the last term is removed,
            // refreshHistoryVisibility finds nothing stored and switches to the empty view.
            historyItems.remove(term);

            historyAdapter.notifyDataSetChanged();
            // update shared preference
            setSearchHistory(historyItems);
            if (historyItems.size() == 0) {
                refreshHistoryVisibility();
            }
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            private TextView contentView;
            private ImageView deleteIcon;

            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.search_history_content);
                deleteIcon = itemView.findViewById(R.id.search_history_icon_delete);
            }
        }
    }

    /**
     * A null board builds the types for a search across all binders; a board limits them to the
     * types allowed inside that binder.
     */
    public void setFromBinderSearch(Board fromBinderSearch) {
        if (typeAdapter != null) {
            typeAdapter.buildTypes(fromBinderSearch);
        }
    }

    /**
     * The listener is stored and handed to the adapter, which calls it with the type string of the
     * tapped row.
     */
    public void setTypeActionListener(SearchTypeAdapter.OnTypeSelectedListener typeActionListener) {
        this.typeActionListener = typeActionListener;
        if (typeAdapter != null) {
            typeAdapter.setTypeSelectedListener(typeActionListener);
        }
    }
}
