/*
 * Screen listing transactions in two sections, one needing action and one pending, with a filter
 * strip, an edit mode for batch approval and a running total per currency. onCreate builds the
 * adapters and the presenter. onViewCreated finds the views, attaches the adapters and only then
 * attaches the presenter, which fills the sections through showPendingTransactions,
 * showOtherTransactions and showEmpty. The edit menu item toggles editMode, and updateEditMode
 * reshapes the toolbar, menu and adapters around it. Selection changes come back through
 * onSelectionChanged, which recomputes the totals and the select-all state. Approval goes to the
 * presenter; search, filter, closed-list and panel-height events go to the TransactionListener.
 */
package com.belrazo.mepsdk.transaction;

import app.mvp.MxPresenterFragment;

import mep.transaction.ui.PendingTransactionAdapter;
import mep.transaction.ui.TransactionPendingListPresenter;
import mep.transaction.ui.TransactionPendingPresenter;
import mep.transaction.ui.TransactionPendingView;
import mep.transaction.ui.TransactionTotalAdapter;

import app.model.ActionStep;
import app.transaction.filter.TransactionFilterItem;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListFragment extends MxPresenterFragment<TransactionPendingPresenter> implements TransactionPendingView, View.OnClickListener, TransactionAdapter.SelectionListener, TransactionFilterAdapter.FilterSelectionListener {
    public static final String TAG = "b";

    private View actionRequiredRoot;
    private View pendingRoot;
    private View filterResultZero;

    private MenuItem searchItem;
    private MenuItem filterItem;
    private MenuItem editItem;
    private MenuItem editSelectItem;
    private Drawable navigationIcon;

    private RecyclerView totalRecyclerView;
    private TransactionTotalAdapter totalAdapter;
    private EmptyRecyclerView actionRequiredRecyclerView;
    private EmptyRecyclerView pendingRecyclerView;
    private RecyclerView filterRecyclerView;
    private TransactionFilterAdapter filterAdapter;
    private TransactionAdapter actionRequiredAdapter;
    private PendingTransactionAdapter pendingAdapter;
    private View pendingEmptyView;
    private View actionRequiredEmptyView;
    private TextView actionRequiredCount;
    private TextView pendingCount;
    private Toolbar toolbar;
    private Button approveButton;
    private View editTotalLayout;

    private TextView tvPending;
    private TextView tvPendingInfo;

    private boolean editMode = false;
    /**
     * True means the select menu item selects all on its next tap; onSelectionChanged sets it
     * false once every selectable step is selected.
     */
    private boolean selectAll = true;
    /**
     * Above this many currency rows, the totals list is held at this many row heights instead of
     * wrapping its content.
     */
    private int maxVisibleItems = 5;
    /**
     * Receives search, filter, closed-list and panel-height events; it can be null, and every use
     * checks it.
     */
    private TransactionListener listener = null;

    private void addEditLayoutListener() {
        // Reports the panel height on every layout change, so the host learns of resizes caused by
        // more or fewer currency rows.
        editTotalLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                notifyHeightChanged();
            }
        });
    }

    private void updateEditIcon(boolean isEnable) {
        if (editItem != null) {
            editItem.setIcon(null);
            if (!isEnable) {
                editItem.setEnabled(false);
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mep_edit, null);
                // Multiplying by 0xFF000000 zeroes the icon's colour channels and adding the
                // chosen colour sets them, so the icon is tinted with that grey and keeps its
                // alpha; the disabled and enabled states differ only in the grey.
                d.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.mxGrey08)));
                editItem.setIcon(d);
            } else {
                editItem.setEnabled(true);
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mep_edit, null);
                d.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.mxGrey40)));
                editItem.setIcon(d);
            }
        }
    }

    private void syncSelectedFilters() {
        List<TransactionFilterItem> selectedFilters = filterAdapter.getSelectedFilters();
        // Asks the presenter to regroup the lists under the chosen filters; with no presenter the
        // filters are only shown.
        if (this.presenter != null) {
            this.presenter.showGroupedTransactions(selectedFilters);
        }
    }

    private void notifyHeightChanged() {
        int height = editTotalLayout.getHeight();
        // isShown is false when the panel or any ancestor is hidden, so a hidden panel counts as
        // height 0 even if it kept its last measured height.
        if (!editTotalLayout.isShown()) {
            height = 0;
        }
        if (this.listener != null) {
            listener.onHeightChanged(height);
        }
    }

    /**
     * Uses the menu items and toolbar without null checks, so it can only run after
     * onCreateOptionsMenu has cached the items.
     */
    private void updateEditMode() {
        if (editMode) {
            actionRequiredCount.setVisibility(View.GONE);
            tvPending.setTextColor(getResources().getColor(R.color.mxGrey20));
            tvPendingInfo.setTextColor(getResources().getColor(R.color.mxGrey20));
        } else {
            actionRequiredCount.setVisibility(View.VISIBLE);
            tvPending.setTextColor(getResources().getColor(R.color.clr_list_empty_title));
            tvPendingInfo.setTextColor(getResources().getColor(R.color.mxGrey40));
        }

        if (editMode) {
            toolbar.setTitle(getString(R.string.Select_Items));
            toolbar.setNavigationIcon(R.drawable.ic_close);

            editSelectItem.setVisible(true);
            searchItem.setVisible(false);
            filterItem.setVisible(false);
            editItem.setVisible(false);
        } else {
            toolbar.setTitle(getString(R.string.Title_Transactions));
            // Restores the icon saved in onCreateOptionsMenu, since edit mode replaced it with the
            // close icon.
            toolbar.setNavigationIcon(navigationIcon);

            editSelectItem.setVisible(false);
            searchItem.setVisible(true);
            filterItem.setVisible(true);
            editItem.setVisible(true);
        }

        actionRequiredAdapter.setSelectionMode(editMode);
        // The adapters only store the mode, so each needs a full redraw to show or hide its
        // selection state.
        actionRequiredAdapter.notifyDataSetChanged();

        editTotalLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
        notifyHeightChanged();

        pendingAdapter.setSelectionDisabled(editMode);
        pendingAdapter.notifyDataSetChanged();

        // Recomputes the totals, the approve button state and the select-all icon for the current
        // selection under the new mode.
        onSelectionChanged();
    }

    private void updateActionRequiredCount() {
        int count = actionRequiredAdapter.getItemCount();
        if (this.actionRequiredCount != null) {
            // A count of 0 shows a grey badge and any other count a red one.
            this.actionRequiredCount.setBackgroundResource(count == 0 ? R.drawable.mep_transaction_gray_badge_bg : R.drawable.mep_transaction_red_badge_bg);
        }
        if (this.actionRequiredCount != null) {
            this.actionRequiredCount.setText(String.valueOf(count));
        }
    }

    private void updatePendingCount() {
        int count = pendingAdapter.getItemCount();
        if (this.pendingCount != null) {
            this.pendingCount.setText(String.valueOf(count));
        }
    }

    @Override
    public void onSelectionChanged() {
        // Pending steps are already left out here, so they never add to the totals or the selected
        // count.
        List<ActionStep> selectedSteps = actionRequiredAdapter.getSelectedItems();
        LinkedHashMap<String, Double> totals = new LinkedHashMap<>();

        if (selectedSteps.isEmpty()) {
            // With nothing selected, the totals hold a single zero entry and approving is blocked.
            totals.put("", 0D);
            approveButton.setEnabled(false);
        } else {
            for (ActionStep step : selectedSteps) {
                Map<String, String> filter = step.getFilter();
                // Steps missing either filter key are still selected and can be approved, but they
                // add nothing to the totals.
                if (filter != null && filter.containsKey("currency") && filter.containsKey("amount")) {
                    String currency = filter.get("currency");
                    String amount = filter.get("amount");
                    // Amounts are summed per currency in first-seen order; e.g. USD 10, EUR 3 and
                    // USD 5.5 give USD 15.5 followed by EUR 3.
                    if (totals.containsKey(currency)) {
                        totals.put(currency, totals.get(currency) + Double.valueOf(amount));
                    } else {
                        totals.put(currency, Double.valueOf(amount));
                    }
                }
            }
            approveButton.setEnabled(true);
        }

        // With maxVisibleItems at 5, six currencies get a fixed height of five item heights, while
        // five or fewer wrap their content.
        LinearLayout.LayoutParams params = totals.size() > maxVisibleItems ?
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.transaction_edit_total_item_height) * maxVisibleItems) :
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        totalRecyclerView.setLayoutParams(params);
        totalAdapter.setTotals(totals);
        // When every selectable step is selected, the menu offers deselect-all; with no selectable
        // steps both counts are 0, so it also shows deselect-all.
        if (selectedSteps.size() == actionRequiredAdapter.countSelectable()) {
            editSelectItem.setIcon(R.drawable.ic_deselect_all);
            selectAll = false;
        } else {
            editSelectItem.setIcon(R.drawable.ic_select_all);
            selectAll = true;
        }

        if (editMode) {
            // Titles change only in edit mode, so selection updates outside it leave the normal
            // title in place.
            if (selectedSteps.size() == 0) {
                if (toolbar != null) {
                    toolbar.setTitle(getString(R.string.Select_Items));
                }
            } else {
                if (toolbar != null) {
                    toolbar.setTitle(getString(R.string.x_selected, selectedSteps.size()));
                }
            }
        }
    }

    @Override
    public void onFilterRemoved(TransactionFilterItem item) {
        if (filterAdapter != null) {
            filterAdapter.removeFilter(item);
            filterAdapter.notifyDataSetChanged();
            // Hides the filter strip once the last filter is removed, then reloads the lists for
            // the remaining filters.
            filterRecyclerView.setVisibility(filterAdapter.getSelectedFilters().isEmpty() ? View.GONE : View.VISIBLE);
            syncSelectedFilters();
        }
    }

    @Override
    public void showPendingTransactions(List<ActionStep> steps) {
        filterResultZero.setVisibility(View.GONE);
        actionRequiredRoot.setVisibility(View.VISIBLE);
        // setItems sorts the given list in place and redraws, so the badge count read next matches
        // the new list.
        actionRequiredAdapter.setItems(steps);
        updateActionRequiredCount();
        // Edit mode is offered only when there is at least one action-required step.
        updateEditIcon(actionRequiredAdapter.getItemCount() > 0);
    }

    @Override
    public void showOtherTransactions(List<ActionStep> steps) {
        filterResultZero.setVisibility(View.GONE);
        pendingRoot.setVisibility(View.VISIBLE);
        pendingAdapter.setTransactions(steps);
        updatePendingCount();
    }

    @Override
    public void showEmpty() {
        actionRequiredRoot.setVisibility(View.GONE);
        pendingRoot.setVisibility(View.GONE);
        filterResultZero.setVisibility(View.VISIBLE);
        // With no results, edit mode is disabled.
        updateEditIcon(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_approve) {
            // The selection is copied before clearSelection empties it, and editMode is reset
            // first so updateEditMode restores the normal screen before the presenter approves the
            // copied steps.
            editMode = false;
            List<ActionStep> steps = new ArrayList<>();
            if (actionRequiredAdapter != null) {
                steps.addAll(actionRequiredAdapter.getSelectedItems());
                actionRequiredAdapter.clearSelection();
            }
            updateEditMode();
            if (presenter != null) {
                presenter.approveTransactions(steps);
            }
        } else if (view.getId() == R.id.layout_closed_transactions || view.getId() == R.id.btn_closed_transactions) {
            // Closed transactions cannot be opened while selecting.
            if (!editMode && listener != null) {
                listener.onClosedClick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are built here, before any view exists, so onViewCreated can attach them to
        // the lists it finds.
        actionRequiredAdapter = new TransactionAdapter(getActivity(), this);
        pendingAdapter = new PendingTransactionAdapter(getActivity());
        filterAdapter = new TransactionFilterAdapter(getActivity(), this);
        totalAdapter = new TransactionTotalAdapter(getActivity());

        presenter = new TransactionPendingListPresenter();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_transactions_list, menu);
        // Items are looked up only the first time; later menu inflations keep the earlier
        // references.
        if (searchItem == null) {
            searchItem = menu.findItem(R.id.menu_transaction_search);
        }
        if (filterItem == null) {
            filterItem = menu.findItem(R.id.menu_transaction_filter);
        }
        if (editItem == null) {
            editItem = menu.findItem(R.id.menu_transaction_edit);
            editItem.setVisible(true);
        }
        if (editSelectItem == null) {
            editSelectItem = menu.findItem(R.id.menu_edit_select);
            editSelectItem.setVisible(false);
        }
        // Saves the toolbar's navigation icon so updateEditMode can put it back after edit mode;
        // the toolbar is set in onViewCreated, which is where setHasOptionsMenu is called.
        navigationIcon = toolbar.getNavigationIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_list, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_transaction_edit) {
            // Toggles edit mode but keeps the current selection, unlike approve or back, which
            // clear it.
            editMode = !editMode;
            updateEditMode();
        } else if (item.getItemId() == R.id.menu_transaction_filter) {
            if (listener != null) {
                listener.onFilterClick(filterAdapter.getSelectedFilters());
            }
        } else if (item.getItemId() == R.id.menu_transaction_search) {
            if (listener != null) {
                listener.onSearchClick();
            }
        } else if (item.getItemId() == R.id.menu_edit_select) {
            if (actionRequiredAdapter != null) {
                // selectAll decides the direction; onSelectionChanged then updates the icon and
                // the flag for the next tap.
                if (selectAll) {
                    actionRequiredAdapter.selectAll();
                } else {
                    actionRequiredAdapter.clearSelection();
                }
                actionRequiredAdapter.notifyDataSetChanged();
            }
            onSelectionChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar appBar = activity.getSupportActionBar();
            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar is present, and
                // onCreateOptionsMenu and updateEditMode depend on it.
                setHasOptionsMenu(true);
            }
        }
        filterRecyclerView = view.findViewById(R.id.recyclerView_filter);
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        filterRecyclerView.setAdapter(filterAdapter);

        actionRequiredCount = view.findViewById(R.id.tv_action_required_count);

        actionRequiredRecyclerView = view.findViewById(R.id.recyclerView_action_required);
        actionRequiredEmptyView = view.findViewById(R.id.layout_action_required_empty);
        actionRequiredRecyclerView.setEmptyView(actionRequiredEmptyView);
        actionRequiredRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        actionRequiredRecyclerView.setAdapter(actionRequiredAdapter);

        tvPending = view.findViewById(R.id.tv_pending);
        tvPendingInfo = view.findViewById(R.id.tv_pending_info);
        pendingCount = view.findViewById(R.id.tv_pending_count);

        pendingRecyclerView = view.findViewById(R.id.recyclerView_pending);
        pendingEmptyView = view.findViewById(R.id.layout_pending_empty);
        pendingRecyclerView.setEmptyView(pendingEmptyView);
        pendingRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        pendingRecyclerView.setAdapter(pendingAdapter);

        totalRecyclerView = view.findViewById(R.id.recyclerView_total);
        totalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        totalRecyclerView.setAdapter(totalAdapter);

        approveButton = view.findViewById(R.id.btn_approve);
        approveButton.setOnClickListener(this);

        editTotalLayout = view.findViewById(R.id.layout_edit_total);
        actionRequiredRoot = view.findViewById(R.id.layout_action_required_root);
        pendingRoot = view.findViewById(R.id.layout_pending_root);

        filterResultZero = view.findViewById(R.id.layout_filter_result_zero);

        view.findViewById(R.id.layout_closed_transactions).setOnClickListener(this);
        view.findViewById(R.id.btn_closed_transactions).setOnClickListener(this);
        addEditLayoutListener();

        // The presenter is attached last, so every view field is set before it can call the show
        // methods.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the view to exist, since filterRecyclerView is set in onViewCreated.
     */
    public void setFilters(List<TransactionFilterItem> filters) {
        filterAdapter.setFilters(filters);
        filterRecyclerView.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
        syncSelectedFilters();
    }

    public boolean handleBack() {
        // In edit mode, back only leaves edit mode, clears the selection and returns false;
        // otherwise it marks all as read, finishes the activity and returns true.
        if (editMode) {
            editMode = false;
            if (actionRequiredAdapter != null) {
                actionRequiredAdapter.clearSelection();
            }
            updateEditMode();
            return false;
        } else {
            if (presenter != null) {
                presenter.markAllRead();
            }
            // Assumes getActivity() returns the hosting activity. It is not null-checked here, unlike in
            // onViewCreated.
            getActivity().finish();
            return true;
        }
    }

    public interface TransactionListener {
        void onSearchClick();

        void onFilterClick(List<TransactionFilterItem> selected);

        void onClosedClick();

        /**
         * Height of the totals panel in pixels, or 0 when it is hidden.
         */
        void onHeightChanged(int height);
    }
}
