/*
 * Shows two side-by-side columns read from the entity's left and right ColumnEntity, each with a
 * title and two optional lines. Both columns follow the same steps: the title is always set, and
 * each line is set and made visible only when its text is non-empty. All four line views hand
 * their touches to the shared CLocalLinkMovementMethod instance, attached before the entity is
 * checked. Nothing here hides a line, so an empty one keeps the layout's visibility.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.CLocalLinkMovementMethod;
import com.belrazo.cards.entity.ColumnEntity;
import com.belrazo.cards.entity.ComponentEntity;

public class TwoColumnCard extends AbstractComponentView {

    public TwoColumnCard(Context context, ComponentEntity entity, String cardType, boolean feedMode) {
        super(context, entity, cardType, feedMode);
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bc_1;
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bc_1_d;
    }

    @Override
    public void bindViews() {

        TextView tvLeftTitle = this.findViewById(R.id.tv_left_title);
        TextView tvLeftLine1 = this.findViewById(R.id.tv_left_line_1);
        TextView tvLeftLine2 = this.findViewById(R.id.tv_left_line_2);
        tvLeftLine1.setOnTouchListener(CLocalLinkMovementMethod.getInstance());
        tvLeftLine2.setOnTouchListener(CLocalLinkMovementMethod.getInstance());

        TextView tvRightTitle = this.findViewById(R.id.tv_right_title);
        TextView tvRightLine1 = this.findViewById(R.id.tv_right_line_1);
        TextView tvRightLine2 = this.findViewById(R.id.tv_right_line_2);
        tvRightLine1.setOnTouchListener(CLocalLinkMovementMethod.getInstance());
        tvRightLine2.setOnTouchListener(CLocalLinkMovementMethod.getInstance());


        if (entity != null) {

            // When the entity is present, both columns must be too, because their getters are
            // called without a null check.
            ColumnEntity left_col = entity.getLeft_col();
            ColumnEntity right_col = entity.getRight_col();

            // The title is set even when it is empty, unlike the lines.
            tvLeftTitle.setText(left_col.getTitle());

            String strLeftLine1 = left_col.getLine1();
            String strLeftLine2 = left_col.getLine2();

            // For example, a left column with line1 "Due" and an empty line2 sets and shows only
            // the first line, and the second stays as laid out.
            if (!TextUtils.isEmpty(strLeftLine1)) {
                tvLeftLine1.setText(strLeftLine1);
                tvLeftLine1.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(strLeftLine2)) {
                tvLeftLine2.setText(strLeftLine2);
                tvLeftLine2.setVisibility(View.VISIBLE);
            }

            // The right column repeats the left column's steps on its own views.
            tvRightTitle.setText(right_col.getTitle());

            String strRightLine1 = right_col.getLine1();
            String strRightLine2 = right_col.getLine2();
            if (!TextUtils.isEmpty(strRightLine1)) {
                tvRightLine1.setText(strRightLine1);
                tvRightLine1.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(strRightLine2)) {
                tvRightLine2.setText(strRightLine2);
                tvRightLine2.setVisibility(View.VISIBLE);
            }
        }

    }

}
