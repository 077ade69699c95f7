/*
 * Shows a single-choice list of filter labels on a toolbar screen and returns the chosen index to
 * the hosting activity as an activity result. newArguments packs the title, the initial index and
 * the label resources; onCreateView reads them, builds the adapter and wires up the toolbar and
 * the Apply button. Every selection change goes through selectIndex, which updates the adapter's
 * checkmark and enables Apply and Clear All. Apply finishes the activity with RESULT_OK, and the
 * close arrow finishes it with RESULT_CANCELED.
 */
package app.overview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImePadding;

import com.belrazo.mepsdk.R;

public class OverviewFilterFragment extends Fragment {

    /**
     * The initial selection from the arguments, kept as a baseline: Apply is enabled only while
     * the current selection differs from it. -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    private Button clearButton;
    private Button applyButton; 
    private FilterAdapter adapter;

    /**
     * Needs adapter to exist, so it is only usable after onCreateView; -1 is never valid, which
     * lets the cleared state count as no selection.
     */
    private boolean isValidIndex(int index) {
        return index >= 0 && index < adapter.getItemCount();
    }

    /**
     * filters are string resource IDs shown in order. onCreateView reads the same keys back, and
     * KEY_SELECTED_INDEX also names the result extra.
     */
    public static Bundle newArguments(@StringRes int title,
                                      int selectedIndex,
                                      @StringRes int... filters) {
        
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_TITLE, title);
        bundle.putInt(KEY_SELECTED_INDEX, selectedIndex);
        bundle.putIntArray(KEY_FILTERS, filters);
        
        return bundle;
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private final int[] filters;
        /**
         * The current selection, separate from the fragment's selectedIndex baseline; NO_POSITION,
         * which is -1, means none.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        private void onItemClicked(int position, View v) {
            selectIndex(position);
        }

        private FilterAdapter(@NonNull int[] items) {
            filters = items;
        }

        @Override
        public int getItemCount() {
            return filters.length;
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            holder.divider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            holder.label.setText(filters[position]);
            holder.checkedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            
            // The listener captures the position at bind time; selectIndex calls
            // notifyDataSetChanged, which rebinds every row and refreshes these listeners.
            holder.itemView.setOnClickListener((v) -> onItemClicked(position, v));

        }

        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_filter, parent, false));
        }
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final View divider;
        private final TextView label;
        private final ImageView checkedIcon;

        public FilterViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.overview_filter_item_divider);
            label = itemView.findViewById(R.id.overview_filter_item_label);
            checkedIcon = itemView.findViewById(R.id.overview_filter_item_checked);
        }
    }

    static final String KEY_TITLE = "title";
    static final String KEY_SELECTED_INDEX = "selected_index";
    static final String KEY_FILTERS = "filters";

    private void onClearClicked(View view) {
        selectIndex(-1);
    }

    private static void onCloseClicked(AppCompatActivity activity, View view) {
        if (activity == null) {
            return;
        }

        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * An invalid selection, including -1 after Clear All, still returns RESULT_OK but with no
     * KEY_SELECTED_INDEX extra, so a cleared choice shows up as a missing extra.
     */
    private void onApplyClicked(AppCompatActivity activity, View view) {
        if (activity == null) {
            return;
        }

        final Intent data = new Intent();
        if (isValidIndex(adapter.selectedPosition)) {
            data.putExtra(KEY_SELECTED_INDEX, adapter.selectedPosition);
        }

        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Example with three filters and an initial index of 1: choosing 2 enables Apply and Clear
     * All. Clear All then passes -1, which keeps Apply enabled because -1 differs from 1 and
     * disables Clear All. Needs adapter and applyButton, both set in onCreateView.
     */
    private void selectIndex(int index) {
        adapter.selectedPosition = index;
        adapter.notifyDataSetChanged();
        
        applyButton.setEnabled(index != selectedIndex);
        setClearEnabled(isValidIndex(index));
    }

    /**
     * Null-checked because onCreateView calls selectIndex before the options menu, and with it
     * clearButton, may exist.
     */
    private void setClearEnabled(boolean enabled) {
        if (clearButton != null) {
            clearButton.setEnabled(enabled);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Clear All button lives in the action view of the inflated menu item, so it exists
        // only once this method has run.
        inflater.inflate(R.menu.menu_filled_button, menu);
        MenuItem itemAll = menu.findItem(R.id.menu_item_btn);
        clearButton = itemAll.getActionView().findViewById(R.id.btn_menu);
        clearButton.setText(R.string.Clear_All);
        clearButton.setOnClickListener(this::onClearClicked);
        // Initiate selection state
        selectIndex(selectedIndex);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @Nullable
        Bundle bundle = getArguments();

        // Without arguments the title stays 0 and the list is empty.
        @StringRes int title = 0;
        int[] filters = null;
        if (getArguments() != null) {
            title = bundle.getInt(KEY_TITLE, 0);
            selectedIndex = bundle.getInt(KEY_SELECTED_INDEX, -1);
            filters = bundle.getIntArray(KEY_FILTERS);
        }

        if (filters == null) {
            filters = new int[0];
        }

        // An initial index outside the list, such as 5 with three filters, is reset to -1.
        if (selectedIndex < 0 || selectedIndex >= filters.length) {
            selectedIndex = -1;
        }

        adapter = new FilterAdapter(filters);

        View view = inflater.inflate(R.layout.fragment_overview_filter, container, false);
        final Toolbar toolbar = view.findViewById(R.id.overview_filter_toolbar);

        // The host must be an AppCompatActivity, or the cast fails; the toolbar becomes its
        // support action bar.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is the toolbar's own title view (overview_filter_title), not the label.
            actionBar.setDisplayShowTitleEnabled(false);
            setHasOptionsMenu(true);
        }

        final RecyclerView listView = view.findViewById(R.id.overview_filter_list);
        applyButton = view.findViewById(R.id.overview_filter_apply);
        final TextView titleView = view.findViewById(R.id.overview_filter_title);

        toolbar.setNavigationOnClickListener((v) -> onCloseClicked(activity, v));
        titleView.setText(title);

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        applyButton.setOnClickListener((v) -> onApplyClicked(activity, v));

        // Applies the initial selection; with the baseline itself selected, Apply starts disabled.
        selectIndex(selectedIndex);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(view);

        return view;
    }
}
