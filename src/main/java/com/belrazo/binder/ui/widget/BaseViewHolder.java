package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the chat/flow row holders: knows whether its row is an incoming one (from someone else),
 * binds by position and hears clicks on the row with that position.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private final boolean incoming;

    public BaseViewHolder(@NonNull View itemView, boolean incoming) {
        super(itemView);
        this.incoming = incoming;
        itemView.setOnClickListener(v -> {
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(v, position);
            }
        });
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Fills the row for the item at the position.
     */
    public void bind(int position) {
    }

    /**
     * The adapter's entry point: binds the row.
     */
    public void onBindViewHolder(int position) {
        bind(position);
    }

    public void onItemClick(View view, int position) {
    }

    /**
     * The adapter view type of the row; the holder's own by default.
     */
    public int getViewType() {
        return getItemViewType();
    }
}
