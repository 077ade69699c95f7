/*
 * Shared click handling for cards whose views carry a ButtonEntity as their tag: each click reads
 * the tag and forwards the button's type and payload to the CardActionListener given at
 * construction.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.view.View;

import board.cards.CardViewFactory;

import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

public abstract class BaseActionCard extends AbstractComponentView implements View.OnClickListener {
    /**
     * May be null; a click then does nothing beyond reading the tag.
     */
    private CardViewFactory.CardActionListener listener;

    public BaseActionCard(Context context, ComponentEntity entity, String cardType, boolean feedMode, CardViewFactory.CardActionListener listener) {
        super(context, entity, cardType, feedMode);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a ButtonEntity or absent; ButtonCard and ButtonListCard set that tag
        // before attaching this listener.
        ButtonEntity button = (ButtonEntity) v.getTag();

        // A view clicked without a tag produces no callback.
        if (button == null) {
            return;
        }

        CardsDef.ButtonType button_type = button.getType();
        if (listener != null) {
            listener.onButtonClick(button_type, button.getPayload());
        }
    }
}
