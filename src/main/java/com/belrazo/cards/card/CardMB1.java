package com.belrazo.cards.card;

import android.content.Context;

import board.cards.CardViewFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media card MB1: shows the component's media in a 4:3 frame.
 */
public class CardMB1 extends MediaComponentView {

    public CardMB1(Context context, ComponentEntity entity, CardViewFactory.CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 4.0 / 3.0;
    }
}
