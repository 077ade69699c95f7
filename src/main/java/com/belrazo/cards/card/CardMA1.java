package com.belrazo.cards.card;

import android.content.Context;

import board.cards.CardViewFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media card MA1: shows the component's media in a wide (16:9) frame.
 */
public class CardMA1 extends MediaComponentView {

    public CardMA1(Context context, ComponentEntity entity, CardViewFactory.CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 16.0 / 9.0;
    }
}
