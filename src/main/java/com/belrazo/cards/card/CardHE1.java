/*
 * Supplies only the layout of the label-above-title header card; HeaderCard.bindHeader fills both
 * views and hides whichever is empty.
 */
package com.belrazo.cards.card;

import android.content.Context;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Header card HE1: a label above a title.
 */
public class CardHE1 extends HeaderCard {

    public CardHE1(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    /**
     * Feed and detail modes return the same layout, so the card looks alike in both.
     */
    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_he_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_he_1;
    }
}
