/*
 * Shows the current transaction filter conditions as rows in a RecyclerView. setFilters hands over
 * the list and triggers a full refresh. Binding writes the count into the header and a label into
 * each condition row, and the row's close icon reports its condition to FilterSelectionListener.
 * removeFilter edits the shared list but does not notify the adapter, so rows change only after a
 * later notify call such as setFilters.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.transaction.filter.TransactionFilterItem;

import com.belrazo.mepsdk.R;

import java.util.Iterator;
import java.util.List;

/**
 * Row 0 is a header with the condition count, followed by one row per condition. The list passed
 * to setFilters is kept and changed in place, not copied.
 */
public class TransactionFilterAdapter extends RecyclerView.Adapter<TransactionFilterAdapter.FilterViewHolder> {
    private Context context;
    private FilterSelectionListener listener;
    /**
     * The caller's list, kept by reference. It is null until setFilters is called.
     */
    private List<TransactionFilterItem> conditions;

    public TransactionFilterAdapter(Context context, FilterSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null or empty list shows no rows, not even the header. Three conditions give four rows.
     */
    @Override
    public int getItemCount() {
        if (conditions == null || conditions.isEmpty()) {
            return 0;
        }

        return conditions.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 1001: header with the condition count, 1002: a single condition
        if (position == 0) {
            return 1001;
        }

        return 1002;
    }

    /**
     * Returns the same list object it was given, including any removals made by removeFilter.
     */
    public List<TransactionFilterItem> getSelectedFilters() {
        return conditions;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        if (position == 0) {
            if (holder.countView != null) {
                holder.countView.setText(String.valueOf(conditions.size()));
            }
        } else {
            // Row p shows condition p - 1 because row 0 is the header.
            TransactionFilterItem item = conditions.get(position - 1);
            if (holder.conditionView != null) {
                holder.conditionView.setText(item.getLabel());
            }

            if (holder.closeView != null) {
                // The condition index is stored in the tag when the row is bound and read back on
                // click. Each bind sets a new click listener, replacing the one from the row's
                // earlier use.
                holder.closeView.setTag(Integer.valueOf(position - 1));

                holder.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        TransactionFilterItem conditionItem = conditions.get(pos);
                        // The adapter only reports the click; it is up to the listener to remove
                        // the condition.
                        if (listener != null) {
                            listener.onFilterRemoved(conditionItem);
                        }
                    }
                });
            }
        }


        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

        // The header gets a large start margin. The last condition row, at position == size, gets
        // a normal start and a large end margin. For two conditions, rows are 0, 1 and 2, and row
        // 2 is the last one.
        if (position == 0) {
            layoutParams.setMarginEnd(0);
            layoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_larger));
        } else if (position == conditions.size()) {
            layoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_normal));
            layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.space_larger));
        } else {
            layoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.space_normal));
            layoutParams.setMarginEnd(0);
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // 1001 is the header type from getItemViewType; every other type inflates the condition
        // row layout.
        if (viewType == 1001) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_filter_header_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_filter_condition_item, parent, false);
        }
        return new FilterViewHolder(view);
    }

    /**
     * Removes the first element equal to item. If item has type 105, it also removes the first
     * type-104 condition. Nothing happens when no list has been set.
     */
    public void removeFilter(TransactionFilterItem item) {
        if (conditions != null) {
            conditions.remove(item);

            int type = item.getType();
            if (type == 105) {
                // Removes through the iterator so that editing the list during the loop does not
                // throw ConcurrentModificationException.
                Iterator<TransactionFilterItem> it = conditions.iterator();
                while (it.hasNext()) {
                    TransactionFilterItem i = it.next();
                    int t = i.getType();
                    if (t == 104) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list is stored without copying. A null list is allowed and shows zero rows.
     */
    public void setFilters(List<TransactionFilterItem> conditions) {
        this.conditions = conditions;
        notifyDataSetChanged();
    }

    public interface FilterSelectionListener {
        void onFilterRemoved(TransactionFilterItem item);
    }

    /**
     * Each view is looked up in whichever layout was inflated, so views that layout lacks are
     * null. onBindViewHolder checks for this.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView countView;
        private TextView conditionView;
        private ImageView closeView;

        public FilterViewHolder(View itemView) {
            super(itemView);

            this.countView = itemView.findViewById(R.id.tv_count);
            this.conditionView = itemView.findViewById(R.id.tv_condition);
            this.closeView = itemView.findViewById(R.id.iv_close);
        }
    }
}
