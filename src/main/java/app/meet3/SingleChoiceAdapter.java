/*
 * A RecyclerView adapter for a single choice among strings. Each row shows a radio button that is
 * checked only at selectedPosition. Tapping a row makes it the selection, rebinds every row and
 * then tells the selection listener. An optional bind listener can adjust each row view after it
 * is bound.
 */
package app.meet3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.belrazo.mepsdk.R;

import java.util.List;

/**
 * Supports selecting a single item in a RecyclerView.
 */
public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ItemViewHolder> {
    private List<String> items;                             // Items to show on the list
    /**
     * NO_POSITION means nothing is selected, and getSelectedItem then returns an empty string.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;// Current selected position
    private OnSelectionListener selectionListener;
    private OnItemBindListener bindListener;

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String item = items.get(position);
        holder.checkBox.setChecked(position == selectedPosition);
        holder.title.setText(item);
        // The tag holds the row position, which the click handler in ItemViewHolder reads back.
        holder.itemView.setTag(position);
        if (bindListener != null) {
            bindListener.onBind(position, holder.itemView);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the inflater does not apply layout params from the item's
        // root element.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meet_dialog_with_recycler_view, null);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    /**
     * Does not notify the adapter; callers must trigger a refresh after changing the list.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setSelectionListener(OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setBindListener(OnItemBindListener bindListener) {
        this.bindListener = bindListener;
    }

    public String getSelectedItem() {
        String startText = "";
        if (items != null && selectedPosition != RecyclerView.NO_POSITION) {
            startText = items.get(selectedPosition);
        }
        return startText;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not redraw; rows show the new selection only when they are next bound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    class ItemViewHolder
            extends RecyclerView.ViewHolder {

        MaterialRadioButton checkBox;
        TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_content);
            checkBox = (MaterialRadioButton) itemView.findViewById(R.id.checkbox);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged rebinds every row, which unchecks the previous button;
                    // the listener runs afterwards, when getSelectedItem already returns the new
                    // item.
                    selectedPosition = (int) v.getTag();
                    notifyDataSetChanged();
                    if (selectionListener != null) {
                        selectionListener.onSelected();
                    }
                }
            });
        }
    }

    public interface OnSelectionListener {
        void onSelected();
    }

    public interface OnItemBindListener {
        void onBind(int index, View itemView);
    }
}
