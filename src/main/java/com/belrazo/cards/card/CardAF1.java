/*
 * Supplies only the layout of the text-and-buttons action card; ActionCard fills the text view and
 * adds one button per button entry.
 */
package com.belrazo.cards.card;

import android.content.Context;

import board.cards.CardViewFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Action card AF1: a text and the buttons.
 */
public class CardAF1 extends ActionCard {

    public CardAF1(Context context, ComponentEntity entity, String cardType, boolean feedMode, CardViewFactory.CardActionListener listener) {
        super(context, entity, cardType, feedMode, listener);
    }

    /**
     * Both modes use one layout, so the card has no separate detail look.
     */
    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_af_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_af_1;
    }
}
