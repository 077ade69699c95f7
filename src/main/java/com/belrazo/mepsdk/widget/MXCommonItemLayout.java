/*
 * A base row layout with a top border, a bottom border and a divider, all inflated from one layout
 * into this ConstraintLayout. The constructor inflates the views, zeroes the divider's side
 * margins and then reads styled attributes to tint the borders and show or hide them; the divider
 * always starts hidden. Subclasses get the protected divider and resetDividerMargin, and they
 * inflate their own content into the same parent.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import theme.ThemeColors;

import com.belrazo.mepsdk.R;

public class MXCommonItemLayout extends ConstraintLayout {

    private View topBorderView;
    private View bottomBorderView;
    protected View dividerView;

    public MXCommonItemLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // This theme color only serves as the fallback inside getColor below, which runs only when
        // the border-color attribute is present; on its own it does not recolor the borders.
        int borderColor = ThemeColors.getColor(this, R.attr.colorOnSurfaceVariant);

        View view = LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_item_layout,
                this);
        topBorderView = view.findViewById(R.id.mxprofile_item_top_border);
        bottomBorderView = view.findViewById(R.id.mxprofile_item_bottom_border);
        dividerView = view.findViewById(R.id.mxprofile_item_divider);
        resetDividerMargin();

        // Attributes are read after inflation because the border views must exist before they can
        // be tinted or hidden.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.MXCommonItemLayout, defStyleAttr, 0);
        if (typedArray.hasValue(R.styleable.MXCommonItemLayout_mx_border_color)) {
            int color = typedArray.getColor(R.styleable.MXCommonItemLayout_mx_border_color,
                    borderColor);
            topBorderView.setBackgroundColor(color);
            bottomBorderView.setBackgroundColor(color);
        }
        // Both borders default to shown when their attributes are absent, while the divider is
        // hidden whatever the attributes say.
        boolean top_border = typedArray.getBoolean(R.styleable.MXCommonItemLayout_mx_top_border,
                true);
        boolean bottom_border = typedArray.getBoolean(R.styleable.MXCommonItemLayout_mx_bottom_border,
                true);
        topBorderView.setVisibility(top_border ? VISIBLE : GONE);
        bottomBorderView.setVisibility(bottom_border ? VISIBLE : GONE);
        dividerView.setVisibility(GONE);

        // Recycling returns the TypedArray to the framework, so every attribute must be read
        // before this line.
        typedArray.recycle();
    }

    /**
     * Sets the divider's start and end margins to 0 only when its params are ConstraintLayout
     * params; any other params are left unchanged. The params object is edited in place without
     * calling setLayoutParams, so the new margins take effect on the next layout pass.
     */
    protected void resetDividerMargin() {
        ViewGroup.LayoutParams params = dividerView.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clParams = (LayoutParams) params;
            int margin = 0;
            clParams.setMarginStart(margin);
            clParams.setMarginEnd(margin);
        }
    }
}
