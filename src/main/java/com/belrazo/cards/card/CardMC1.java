package com.belrazo.cards.card;

import android.content.Context;

import board.cards.CardViewFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media card MC1: shows the component's media in a square frame.
 */
public class CardMC1 extends MediaComponentView {

    public CardMC1(Context context, ComponentEntity entity, CardViewFactory.CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 1.0;
    }
}
