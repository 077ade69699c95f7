/*
 * Shows a title, currency and amount, and colors the amount with a brand color when the entity
 * asks for it. The brand color comes from CardViewFactory.getCurrentIndex(), a static value read
 * by several cards, and the theme's colorPrimary is used when that value is zero. bindViews relies
 * on the layout being inflated and does nothing with a null entity.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.TextView;

import board.cards.CardViewFactory;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.google.android.material.color.MaterialColors;

/**
 * <p>
 * Description: bh类型的卡片
 */
public class BrandAmountCard extends AbstractComponentView {

    public BrandAmountCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bh_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bh_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvCurrency = this.findViewById(R.id.tv_currency);
        TextView tvAmount = this.findViewById(R.id.tv_amount);

        if (entity != null) {
            tvTitle.setText(entity.getTitle());
            tvCurrency.setText(entity.getCurrency());
            tvAmount.setText(entity.getAmount());

            int amountColor = MaterialColors.getColor(getContext(), R.attr.colorOnSurface, 0);
            // Only the brand value changes the color here; green and red keep colorOnSurface.
            if (entity.getAmount_color() == CardsDef.Color.brand) {
                // A non-zero return of getCurrentIndex() is used directly as an ARGB color int, so
                // a zero return is never applied as a color and colorPrimary is read instead.
                amountColor = CardViewFactory.getCurrentIndex() != 0 ?
                        CardViewFactory.getCurrentIndex() : MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0);
            }
            tvAmount.setTextColor(amountColor);

        }
    }

}
