package com.belrazo.cards.card;

import android.content.Context;

import board.cards.CardViewFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media card MD1: shows the component's media in its own size (no fixed ratio).
 */
public class CardMD1 extends MediaComponentView {

    public CardMD1(Context context, ComponentEntity entity, CardViewFactory.CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 0.0;
    }
}
