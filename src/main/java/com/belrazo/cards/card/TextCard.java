/*
 * Puts the entity's text into a single title view and hands that view's touch events to the shared
 * CLocalLinkMovementMethod instance; separate feed and detail layouts are named.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.CLocalLinkMovementMethod;
import com.belrazo.cards.entity.ComponentEntity;

public class TextCard extends AbstractComponentView {

    public TextCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ba_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ba_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);

        if (entity != null) {
            // The text comes from getText(), not getTitle(), although the view is tv_title.
            tvTitle.setText(entity.getText());
            // This is set only when an entity is bound, so a null entity leaves the view's default
            // touch handling.
            tvTitle.setOnTouchListener(CLocalLinkMovementMethod.getInstance());
        }

    }

}
