/*
 * Binds the same fields as AmountCard except the label: title, subtitle, currency and amount come
 * from the entity, and the amount is tinted green or red by its amount color. Views are found by
 * id in whichever layout was inflated, so bindViews needs that layout in place first. A null
 * entity leaves every view as the layout defines it.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.google.android.material.color.MaterialColors;

public class AmountColorCard extends AbstractComponentView {

    public AmountColorCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bf_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bf_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvSubtitle = this.findViewById(R.id.tv_subtitle);
        TextView tvCurrency = this.findViewById(R.id.tv_currency);
        TextView tvAmount = this.findViewById(R.id.tv_amount);

        if (entity != null) {
            tvTitle.setText(entity.getTitle());
            tvSubtitle.setText(entity.getSubtitle());
            tvCurrency.setText(entity.getCurrency());
            tvAmount.setText(entity.getAmount());

            // Unlike the view-based overload, this one returns the fallback 0, a fully transparent
            // color, instead of throwing when colorOnSurface is missing from the theme.
            int amountColor = MaterialColors.getColor(getContext(), R.attr.colorOnSurface, 0);
            if (entity.getAmount_color() == CardsDef.Color.green) {
                amountColor = getResources().getColor(R.color.card_color_green);
            } else if (entity.getAmount_color() == CardsDef.Color.red) {
                amountColor = getResources().getColor(R.color.card_color_red);
            }
            tvAmount.setTextColor(amountColor);

        }
    }

}
