package com.belrazo.cards.card;

import android.content.Context;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Header card HD1: an image beside a title, a subtitle and a label.
 */
public class CardHD1 extends HeaderCard {

    public CardHD1(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hd_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hd_1;
    }
}
