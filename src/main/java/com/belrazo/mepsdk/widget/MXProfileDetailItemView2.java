/*
 * Simpler profile detail row with only a title, filled from the mx_title attribute and later
 * through setTitle. It uses the same 17dp divider start margin as MXProfileDetailItemView.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

public class MXProfileDetailItemView2 extends MXCommonItemLayout {
    private TextView titleView;

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        View root = LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_detail_item_2, this);

        titleView = root.findViewById(R.id.mxprofile_detail_item_title);

        // Reuses the MXProfileDetailItemView attribute set, so the same mx_title attribute works
        // for both rows; the other attributes of that set are ignored here.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileDetailItemView, defStyleAttr, 0);

        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_title)) {
            titleView.setText(typedArray.getResourceId(R.styleable.MXProfileDetailItemView_mx_title, 0));
        }
        typedArray.recycle();
    }

    @Override
    protected void resetDividerMargin() {
        ViewGroup.LayoutParams layoutParams = dividerView.getLayoutParams();
        int startMargin = UIDeviceHelper.dpToPx(getContext(), 17);
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).setMarginStart(startMargin);
        }
    }

    /**
     * Also forces the title visible, so text set here shows even if the layout started with the
     * title hidden.
     */
    public void setTitle(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
