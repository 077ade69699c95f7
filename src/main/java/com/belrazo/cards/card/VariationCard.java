/*
 * Shows title, subtitle, currency and amount plus a variation block. The block holds the
 * variation's percentage with a percent sign and an up or down arrow, both in a green or red color
 * taken from the variation. One color resource drives both the percentage text and the arrow tint,
 * so the two match.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.entity.VariationEntity;

public class VariationCard extends AbstractComponentView {

    public VariationCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bd_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bd_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvSubtitle = this.findViewById(R.id.tv_subtitle);
        TextView tvCurrency = this.findViewById(R.id.tv_currency);
        TextView tvAmount = this.findViewById(R.id.tv_amount);
        TextView tvPercentage = this.findViewById(R.id.tv_percentage);
        ImageView imageView = this.findViewById(R.id.image_view);

        if (entity != null) {
            tvTitle.setText(entity.getTitle());
            tvSubtitle.setText(entity.getSubtitle());
            tvCurrency.setText(entity.getCurrency());
            tvAmount.setText(entity.getAmount());

            // Must be non-null whenever the entity is, since it is used without a check.
            VariationEntity variation = entity.getVariation();

            // String concatenation appends the sign, so a percentage of 3.5 shows as "3.5%".
            tvPercentage.setText(variation.getPercentage() + "%");

            // Red is the starting choice, and only a green variation color changes it, so red and
            // every other value show red.
            int resColor = R.color.card_color_red;
            if (variation.getColor() == CardsDef.Color.green) {
                resColor = R.color.card_color_green;
            } else if (variation.getColor() == CardsDef.Color.red) {

            }

            tvPercentage.setTextColor(getResources().getColor(resColor));

            // Only up picks the up arrow; any other direction value shows the down arrow.
            int resImage = variation.getArrow_direction() == CardsDef.ArrowDirection.up ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
            imageView.setImageResource(resImage);
            // LightingColorFilter multiplies each RGB channel by black, that is by zero, and then
            // adds the chosen color, while alpha is kept. Every visible pixel therefore becomes
            // that flat color: a pixel (200, 120, 40) turns into plain red or green.
            imageView.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(resColor)));
        }
    }

}
