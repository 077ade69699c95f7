/*
 * Supplies only the layout of the title-and-subtitle header card; HeaderCard.bindHeader fills it
 * and hides views with empty text.
 */
package com.belrazo.cards.card;

import android.content.Context;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Header card HB1: a title and a subtitle.
 */
public class CardHB1 extends HeaderCard {

    public CardHB1(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    /**
     * Feed and detail modes return the same layout, so the card looks alike in both.
     */
    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hb_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hb_1;
    }
}
