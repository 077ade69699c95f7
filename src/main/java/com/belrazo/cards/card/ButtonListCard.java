/*
 * Builds one row per button in the entity's list. It inflates an item layout for each button, tags
 * the row with its ButtonEntity and appends it to layout_items. Clicks then go through
 * BaseActionCard.onClick. Feed and detail share one layout.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import board.cards.CardViewFactory;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

public class ButtonListCard extends BaseActionCard {

    public ButtonListCard(Context context, ComponentEntity entity, String cardType, boolean feedMode, CardViewFactory.CardActionListener listener) {
        super(context, entity, cardType, feedMode, listener);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ai_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ai_1;
    }

    @Override
    public void bindViews() {

        LinearLayout layout_items = this.findViewById(R.id.layout_items);

        // Without an entity or a button list the container gets no rows.
        if (entity != null && entity.getButtons() != null) {

            // getButtons() is checked for null above, as in ButtonCard.
            for (ButtonEntity button : entity.getButtons()) {

                // No parent is passed, so layout attributes on the item's root are not applied;
                // addView gives the row the container's default layout params.
                View btnView = LayoutInflater.from(getContext()).inflate(R.layout.layout_ai_1_item, null, false);
                // The cast requires the item layout's root view to be a TextView.
                TextView button_item = (TextView) btnView;

                button_item.setText(button.getTitle());
                button_item.setTag(button);
                button_item.setOnClickListener(this);

                // Rows are added after whatever the container already holds, in list order.
                layout_items.addView(button_item);
            }

        }

    }

}
