/*
 * A horizontally scrolling RecyclerView that shows one button per quick reply in the entity. The
 * constructor stores the entity and at once builds a horizontal LinearLayoutManager and a
 * QuickReplyAdapter over entity.getQuick_replies(), so the entity must be non-null when the view
 * is created. The adapter inflates one item per reply, and the holder keeps that item's button_1.
 * Binding fills the button with the reply's title and tags it with its ButtonEntity.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

public class QuickRepliesView extends RecyclerView {

    /**
     * Read only in setupLayout, which runs from the constructor.
     */
    private ComponentEntity entity;
    public String cardType;
    public boolean feedMode;

    public QuickRepliesView(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context);

        this.entity = entity;
        this.cardType = cardType;
        this.feedMode = feedMode;

        setupLayout(context);
    }

    private void setupLayout(final Context context) {

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.setLayoutManager(layoutManager);

        // The adapter keeps this list reference and reads it again on every count and bind.
        QuickReplyAdapter adapter = new QuickReplyAdapter(entity.getQuick_replies());
        this.setAdapter(adapter);
    }

    /**
     * Looks up button_1 once per item view, so binding a recycled holder does not search the view
     * tree again.
     */
    public class ButtonViewHolder extends RecyclerView.ViewHolder {

        protected Button button;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button_1);
        }
    }

    public class QuickReplyAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

        private List<ButtonEntity> items;

        public QuickReplyAdapter(List<ButtonEntity> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {

            // A null reply list counts as zero items, so onBindViewHolder is never called against
            // it.
            return items != null ? items.size() : 0;

        }

        @Override
        public void onBindViewHolder(ButtonViewHolder holder, int position) {
            ButtonEntity quick_reply = items.get(position);

            holder.button.setText(quick_reply.getTitle());
            // The tag holds the reply's ButtonEntity.
            holder.button.setTag(quick_reply);

        }

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Passing the parent with attachToRoot false applies the item root's layout params
            // while leaving attachment to RecyclerView.
            View itemView = LayoutInflater.from(QuickRepliesView.this.getContext()).inflate(R.layout.layout_aq_item_1, parent, false);

            return new ButtonViewHolder(itemView);
        }
    }
}
