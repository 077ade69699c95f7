/*
 * Shows a title, subtitle, currency, amount and label from a ComponentEntity, and colors the
 * amount by the entity's amount color. The two layout getters name separate feed and detail
 * resources. bindViews looks every view up by id, so the layout must already be inflated into this
 * view when it runs. With a null entity nothing is set, and the layout's own text and colors stay.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.google.android.material.color.MaterialColors;

/**
 * <p>
 * Description: be类型的卡片
 */
public class AmountCard extends AbstractComponentView {

    public AmountCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_be_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_be_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvSubtitle = this.findViewById(R.id.tv_subtitle);
        TextView tvCurrency = this.findViewById(R.id.tv_currency);
        TextView tvAmount = this.findViewById(R.id.tv_amount);
        TextView label = this.findViewById(R.id.tv_label);

        if (entity != null) {
            tvTitle.setText(entity.getTitle());
            tvSubtitle.setText(entity.getSubtitle());
            tvCurrency.setText(entity.getCurrency());
            tvAmount.setText(entity.getAmount());
            label.setText(entity.getLabel());

            // This MaterialColors overload reads colorOnSurface from the amount view's theme and
            // throws IllegalArgumentException when the theme lacks that attribute.
            int amountColor = MaterialColors.getColor(tvAmount, R.attr.colorOnSurface);
            // Only green and red replace the theme color; any other amount color, brand included,
            // keeps colorOnSurface.
            if (entity.getAmount_color() == CardsDef.Color.green) {
                amountColor = getResources().getColor(R.color.card_color_green);
            } else if (entity.getAmount_color() == CardsDef.Color.red) {
                amountColor = getResources().getColor(R.color.card_color_red);
            }

            tvAmount.setTextColor(amountColor);
        }
    }

}
