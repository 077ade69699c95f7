/*
 * Shows a symbol, amount, variation percentage, subtitle and label from the entity, and always
 * tints the amount with the brand color. That color is the non-zero value of the shared
 * CardViewFactory.getCurrentIndex(), or the theme's colorPrimary when it is zero. Unlike the other
 * amount cards, it does not read the entity's amount color.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.TextView;

import board.cards.CardViewFactory;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;
import com.google.android.material.color.MaterialColors;

/**
 * <p>
 * Description: bi类型的卡片
 */
public class SymbolCard extends AbstractComponentView {

    public SymbolCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bi_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bi_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvSymbol = this.findViewById(R.id.tv_symbol);
        TextView tvAmount = this.findViewById(R.id.tv_amount);
        TextView tvVariation = this.findViewById(R.id.tv_variation);
        TextView tvSubTitle = this.findViewById(R.id.tv_subtitle);
        TextView tvLabel = this.findViewById(R.id.tv_label);

        if (entity != null) {
            tvSymbol.setText(entity.getSymbol());
            tvAmount.setText(entity.getAmount());
            // The variation must be present whenever the entity is, since getPercentage() is
            // called on it without a check; no percent sign is added here.
            tvVariation.setText(entity.getVariation().getPercentage());
            tvSubTitle.setText(entity.getSubtitle());
            tvLabel.setText(entity.getLabel());
        }

        // 用品牌色
        int amountColor = CardViewFactory.getCurrentIndex() != 0 ?
                CardViewFactory.getCurrentIndex() : MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0);
        tvAmount.setTextColor(amountColor);

    }

}
