/*
 * Binds title, subtitle, currency and amount as AmountCard does. It turns the label into an unread
 * count on an ExUnreadBadgeTextView and colors the amount green, red or colorOnSurface by its
 * amount color. Both layout getters return the same resource, so feed and detail use one layout.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.google.android.material.color.MaterialColors;

/**
 * <p>
 * Description: 带未读消息数的卡片
 */
public class UnreadBadgeCard extends AbstractComponentView {

    public UnreadBadgeCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_be_4_d;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_be_4_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvSubtitle = this.findViewById(R.id.tv_subtitle);
        TextView tvCurrency = this.findViewById(R.id.tv_currency);
        TextView tvAmount = this.findViewById(R.id.tv_amount);
        // The view with id tv_label must be an ExUnreadBadgeTextView in this layout, or the
        // generic findViewById cast fails with ClassCastException.
        ExUnreadBadgeTextView tv_unread_badge = this.findViewById(R.id.tv_label);

        if (entity != null) {
            tvTitle.setText(entity.getTitle());
            tvSubtitle.setText(entity.getSubtitle());
            tvCurrency.setText(entity.getCurrency());
            tvAmount.setText(entity.getAmount());

            // An empty or null label leaves the badge count unchanged. Otherwise the label must be
            // a decimal integer, because parseInt throws NumberFormatException on other text: "5"
            // gives 5, but "5+" throws.
            if (!TextUtils.isEmpty(entity.getLabel())) {
                tv_unread_badge.setUnreadCount(Integer.parseInt(entity.getLabel()));
            }

            // Throws IllegalArgumentException if the theme of tvAmount lacks colorOnSurface.
            int amountColor = MaterialColors.getColor(tvAmount, R.attr.colorOnSurface);
            // Green and red override the theme color; any other amount color keeps it.
            if (entity.getAmount_color() == CardsDef.Color.green) {
                amountColor = getResources().getColor(R.color.card_color_green);
            } else if (entity.getAmount_color() == CardsDef.Color.red) {
                amountColor = getResources().getColor(R.color.card_color_red);
            }
            tvAmount.setTextColor(amountColor);

        }
    }

}
