/*
 * Supplies only the layout of the wide-image header card; HeaderCard.bindHeader loads the image,
 * circle-cropped when its shape is circle.
 */
package com.belrazo.cards.card;

import android.content.Context;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Header card HF1: a wide image above a title.
 */
public class CardHF1 extends HeaderCard {

    public CardHF1(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    /**
     * Both modes use one layout, so the card has no separate detail look.
     */
    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hf_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hf_1;
    }
}
