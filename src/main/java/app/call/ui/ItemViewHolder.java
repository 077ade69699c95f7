/*
 * Base RecyclerView holder that forwards a click on the whole row to onItemClick along with the
 * adapter position. Subclasses supply the binding and the click handling.
 */
package app.call.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    public abstract void bind(Object obj, int i, int i2);

    public abstract void onItemClick(View view, int i);

    /**
     * The listener is attached once in the constructor. The position is read at click time, so it
     * follows later moves of the item.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemViewHolder.this.onItemClick(view, ItemViewHolder.this.getAdapterPosition());
            }
        });
    }
}
