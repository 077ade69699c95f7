/*
 * Supplies only the layout of the title-only header card; HeaderCard.bindHeader fills the views it
 * has and hides any whose text is empty.
 */
package com.belrazo.cards.card;

import android.content.Context;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Header card HA1: a title.
 */
public class CardHA1 extends HeaderCard {

    public CardHA1(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    /**
     * Both modes use one layout, so the card has no separate detail look.
     */
    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ha_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ha_1;
    }
}
