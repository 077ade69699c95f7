/*
 * Shows a list of action steps as cards in a RecyclerView and tracks which ones the user has
 * ticked. setItems stores the caller's list, sorts it in place newest first and redraws. Each bind
 * turns the step's list-view JSON into component entities and builds a card from them. In
 * selection mode rows show a checkbox, and a tap on the row or the checkbox toggles the step in
 * selectedItems and tells the SelectionListener. Steps that TransactionProcessor reports as
 * pending are disabled in that mode and are left out of getSelectedItems and countSelectable.
 */
package com.belrazo.mepsdk.transaction;

import app.common.TransactionUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.R;

import app.model.ActionStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.process.TransactionProcessor;
import app.util.StringUtils;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private Context context;
    private List<ActionStep> items;
    /**
     * Can hold pending steps after selectAll; getSelectedItems filters them out when read, so this
     * raw list and the returned one can differ in size.
     */
    private List<ActionStep> selectedItems = new ArrayList<>();
    private SelectionListener selectionListener;
    /**
     * Decides whether checkboxes show and whether a row tap toggles selection or opens the
     * transaction.
     */
    private boolean selectionMode = false;
    // Sorts by update time, newest first
    private final Comparator<ActionStep> itemComparator = new Comparator<ActionStep>() {
        @Override
        public int compare(ActionStep s1, ActionStep s2) {
            // Example: updated times 200 and 100 give -1, so the step updated at 200 comes first;
            // equal times keep their relative order because Collections.sort is stable.
            long u1 = s1.getUpdatedTime();
            long u2 = s2.getUpdatedTime();
            if (u1 > u2) {
                return -1;
            } else if (u1 == u2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public TransactionAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.selectionListener = listener;
    }

    private void sortItems() {
        // Sorts the list passed to setItems in place, so the caller's list is reordered too.
        Collections.sort(items, itemComparator);
    }

    @Override
    public int getItemCount() {
        // Before the first setItems the list is null and the adapter reports no rows.
        return items != null ? items.size() : 0;
    }

    public void clearSelection() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        selectedItems.clear();
    }

    /**
     * Counts steps whose pending check is false at call time; the fragment compares this with the
     * selected count to flip its select-all icon.
     */
    public int countSelectable() {
        if (items == null) {
            return 0;
        }

        List<ActionStep> selectableItems = new ArrayList<>();
        for (ActionStep item : items) {
            if (!TransactionProcessor.getInstance().isPending(item, TransactionUtils.getTransaction(item))) {
                selectableItems.add(item);
            }
        }

        return selectableItems.size();
    }

    public List<ActionStep> getSelectedItems() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        // Builds a new list on each call, so callers can keep it after clearSelection empties the
        // field.
        List<ActionStep> results = new ArrayList<>();
        for (ActionStep item : selectedItems) {
            if (!TransactionProcessor.getInstance().isPending(item, TransactionUtils.getTransaction(item))) {
                results.add(item);
            }
        }

        return results;
    }

    @Override
    public void onBindViewHolder(TransactionAdapter.TransactionViewHolder holder, int position) {
        ActionStep item = items.get(position);
        String listView = item.getListView();

        // Rows with no list-view JSON clear the recycled holder's card and click listeners, then
        // return early.
        if (StringUtils.isNullOrEmpty(listView)) {
            holder.contentLayout.removeAllViews();
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        // Parses the JSON on every bind; the string must be a JSON array, and Gson maps each
        // element to one ComponentEntity.
        JsonArray listArray = new JsonParser().parse(listView).getAsJsonArray();

        Gson gson = new Gson();
        ArrayList<ComponentEntity> entities = new ArrayList<>();
        for (JsonElement json : listArray) {
            ComponentEntity entity = gson.fromJson(json, ComponentEntity.class);
            entities.add(entity);
        }

        if (!entities.isEmpty()) {
            ComponentEntity first = entities.get(0);
            // When the first entity's id equals this fixed value, its label is replaced with the
            // step's item count, e.g. a count of 3 gives the label "3".
            if (first.getId().equals("BE4")) {
                first.setLabel(String.valueOf(item.getItemCount()));
            }
        }

        View cardView = board.cards.CardViewFactory.createFeedFromList(context, entities, true, null);
        // Removes the card left by a recycled holder before adding the new one, so a row never
        // shows two cards.
        holder.contentLayout.removeAllViews();
        holder.contentLayout.addView(cardView);

        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The position is stored on the view so the click listener reads which row it belongs to
        // at click time.
        holder.checkBox.setTag(position);

        if (selectionMode) {
            // Pending steps are greyed out and forced unchecked, even if selectAll put them in
            // selectedItems.
            if (TransactionProcessor.getInstance().isPending(item, TransactionUtils.getTransaction(item))) {
                holder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(false);
            } else {
                holder.itemView.setEnabled(true);
                holder.checkBox.setEnabled(true);

                if (selectedItems.contains(item)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            holder.itemView.setEnabled(true);
        }

        // There is no notifyItemChanged here because the checkbox already toggles its own checked
        // state on click.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedPos = (int) view.getTag();
                ActionStep selectedStep = items.get(selectedPos);
                if (selectedItems.contains(selectedStep)) {
                    selectedItems.remove(selectedStep);
                } else {
                    selectedItems.add(selectedStep);
                }

                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            }
        });

        if (holder.unreadView != null) {
            holder.unreadView.setVisibility(item.isStale() ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedPos = (int) view.getTag();
                ActionStep selectedStep = items.get(selectedPos);
                // In selection mode a row tap toggles the step the same way the checkbox does,
                // then rebinds the row so the checkbox shows the new state.
                if (selectionMode) {
                    if (selectedItems.contains(selectedStep)) {
                        selectedItems.remove(selectedStep);
                    } else {
                        selectedItems.add(selectedStep);
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                    notifyItemChanged(selectedPos);
                } else {
                    TransactionUtils.openTransaction(context, selectedStep);
                }
            }
        });
    }

    @Override
    public TransactionAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mep_transaction_actions_item, viewGroup, false);
        return new TransactionViewHolder(view);
    }

    /**
     * Selects every current item, pending or not; callers must notify the adapter to redraw the
     * checkboxes.
     */
    public void selectAll() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        selectedItems.clear();
        if (items != null) {
            selectedItems.addAll(items);
        }
    }

    public void setItems(List<ActionStep> items) {
        this.items = items;
        sortItems();
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Only stores the flag; rows change after the caller notifies the adapter, as the
        // fragment's updateEditMode does.
        this.selectionMode = selectionMode;
    }

    /*default*/ interface SelectionListener {
        void onSelectionChanged();
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private LinearLayout contentLayout;
        private View unreadView;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            contentLayout = itemView.findViewById(R.id.layout_card_root);
            // unreadView can be null if the layout has no view with that id, which
            // onBindViewHolder checks for.
            unreadView = itemView.findViewById(R.id.view_unread);
        }
    }
}
