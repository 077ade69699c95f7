/*
 * Shows closed transaction steps as cards in a RecyclerView, newest first, followed by a footer
 * row. setItems() sorts the given list in place and refreshes. getItemCount() and
 * getItemViewType() together place the footer at the position just past the last item.
 * onBindViewHolder() fills only item rows, inflating each card from its JSON and opening the
 * transaction on tap.
 */
package app.mep.closedtx;

import app.common.TransactionUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import board.cards.CardViewFactory;
import app.model.ActionStep;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClosedTransactionsAdapter extends RecyclerView.Adapter<ClosedTransactionsAdapter.TransactionViewHolder> {

    private List<ActionStep> items;
    private Context context;
    /**
     * Also decides what an empty list shows: when true, an empty list shows nothing, not even the
     * footer.
     */
    private boolean arrowsVisible = false;

    /**
     * Returning -1 for the larger time puts later steps first; for example, times 300, 100, 200
     * sort to 300, 200, 100, and equal times keep their relative order.
     */
    private final Comparator<ActionStep> byCreatedTimeDesc = new Comparator<ActionStep>()
    {
        @Override
        public int compare(ActionStep o1, ActionStep o2)
        {
            long time1 = o1.getCreatedTime();
            long time2 = o2.getCreatedTime();

            if (time1 > time2)
            {
                return -1;
            }
            else if (time1 == time2)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    };

    private void sortItems()
    {
        Collections.sort(items, byCreatedTimeDesc);
    }

    public ClosedTransactionsAdapter(Context context) {
        this.context = context;
    }

    public ClosedTransactionsAdapter(Context context, boolean showArrow) {
        this.context = context;
        this.arrowsVisible = showArrow;
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        LinearLayout cardLayout;
        ImageView arrow;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.iv_arrow);
            cardLayout = itemView.findViewById(R.id.layout_card);
        }
    }

    @Override
    public ClosedTransactionsAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 1001 is an item row, and any other type, here the 1000 given to the footer
        // position, gets the footer layout.
        if (viewType == 1001) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_closed_item, parent, false);
        } else {
            // 创建footer view
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mep_transaction_list_footer, parent, false);
        }

        TransactionViewHolder viewHolder = new TransactionViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        // The position check skips the footer row, which has no item behind it.
        if (items != null && position < items.size()) {
            final ActionStep item = items.get(position);
            String json = item.getCard();
            View cardView = CardViewFactory.createFeedFromJson(this.context, json, true, null);
            // Recycled holders still hold their previous card, so it is removed before the new one
            // is added.
            holder.cardLayout.removeAllViews();
            holder.cardLayout.addView(cardView, 0);
            holder.arrow.setVisibility(arrowsVisible ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransactionUtils.openTransaction(context, item);
                }
            });

        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || position == items.size()) {
            return 1000; // 这是 footer
        }
        return 1001; // 之前的item
    }

    @Override
    public int getItemCount() {
        // Starts at one for the footer, so three items give a count of 4 with the footer at
        // position 3; null or empty items give 1 (footer only), or 0 when arrows are visible.
        int count = 1;
        if (items == null || items.isEmpty()) {
            count = arrowsVisible ? 0 : 1;
        }
        else {
            count += items.size();
        }
        return count ;
    }

    public void setItems(List<ActionStep> items) {
        this.items = items;
        sortItems();
        notifyDataSetChanged();
    }

}
