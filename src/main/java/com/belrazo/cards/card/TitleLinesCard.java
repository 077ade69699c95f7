/*
 * Shows a title and up to three text lines from the entity, and each line view hands its touches
 * to the shared CLocalLinkMovementMethod instance. Lines with empty or null text are skipped.
 * Lines two and three are made visible only when they have text. Visibility is only ever set to
 * VISIBLE, so a skipped line keeps whatever visibility the layout gives it.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.CLocalLinkMovementMethod;
import com.belrazo.cards.entity.ComponentEntity;

public class TitleLinesCard extends AbstractComponentView {

    public TitleLinesCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bb_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bb_1_d;
    }

    @Override
    public void bindViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        TextView tvLine1 = this.findViewById(R.id.tv_line1);
        TextView tvLine2 = this.findViewById(R.id.tv_line2);
        TextView tvLine3 = this.findViewById(R.id.tv_line3);
        // Touch handlers are attached before the entity check, so they are in place even with no
        // entity.
        tvLine1.setOnTouchListener(CLocalLinkMovementMethod.getInstance());
        tvLine2.setOnTouchListener(CLocalLinkMovementMethod.getInstance());
        tvLine3.setOnTouchListener(CLocalLinkMovementMethod.getInstance());

        if (entity != null) {
            tvTitle.setText(entity.getTitle());

            String strLine1 = entity.getLine1();
            String strLine2 = entity.getLine2();
            String strLine3 = entity.getLine3();

            // TextUtils.isEmpty is true for both null and "", so either one skips the line.
            if (!TextUtils.isEmpty(strLine1)) {
                // Line one gets text but no visibility change; its visibility stays as the layout
                // sets it.
                tvLine1.setText(strLine1);
            }

            if (!TextUtils.isEmpty(strLine2)) {
                tvLine2.setText(strLine2);
                tvLine2.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(strLine3)) {
                tvLine3.setText(strLine3);
                tvLine3.setVisibility(View.VISIBLE);
            }

        }

    }

}
