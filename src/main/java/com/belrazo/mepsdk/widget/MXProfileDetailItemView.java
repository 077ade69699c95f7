/*
 * Row layout for a profile detail entry: an icon, a title, a subtitle and an optional right-hand
 * text with an arrow. The XML attributes mx_icon, mx_title, mx_subtitle, mx_righttext and
 * mx_tint_color fill these once at creation. The setters change the icon and subtitle later, and
 * getRightTextView exposes the right text to callers. The divider inherited from
 * MXCommonItemLayout gets a 17dp start margin through resetDividerMargin.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import androidx.appcompat.content.res.AppCompatResources;

public class MXProfileDetailItemView extends MXCommonItemLayout {
    private ImageView iconView;
    private TextView subtitleView;
    private TextView rightTextView;

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        View root = LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_detail_item, this);

        iconView = root.findViewById(R.id.mxprofile_detail_item_icon);
        TextView titleView = root.findViewById(R.id.mxprofile_detail_item_title);
        subtitleView = root.findViewById(R.id.mxprofile_detail_item_subtitle);
        rightTextView = root.findViewById(R.id.mxprofile_detail_item_right_text);
        // The arrow sits at the end of the right text, so hiding that text hides the arrow too.
        Drawable rightDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_small_right_arrow);
        rightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);


        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileDetailItemView, defStyleAttr, 0);

        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_icon)) {
            iconView.setImageDrawable(typedArray.getDrawable(R.styleable.MXProfileDetailItemView_mx_icon));
        }
        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_title)) {
            // The title, subtitle and right text attributes are read as string resource ids and
            // passed to setText(int).
            titleView.setText(typedArray.getResourceId(R.styleable.MXProfileDetailItemView_mx_title, 0));
        }
        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_subtitle)) {
            subtitleView.setText(typedArray.getResourceId(R.styleable.MXProfileDetailItemView_mx_subtitle, 0));
        }
        // The right text is shown only when its attribute is present, so rows without it carry no
        // arrow.
        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_righttext)) {
            rightTextView.setText(typedArray.getResourceId(R.styleable.MXProfileDetailItemView_mx_righttext, 0));
            rightTextView.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setVisibility(View.GONE);
        }
        // The tint is applied only when the attribute exists, so the 0 fallback never reaches
        // setColorFilter.
        if (typedArray.hasValue(R.styleable.MXProfileDetailItemView_mx_tint_color)) {
            iconView.setColorFilter(typedArray.getColor(R.styleable.MXProfileDetailItemView_mx_tint_color,0x0000));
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

    public TextView getRightTextView() {
        return rightTextView;
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setSubtitle(CharSequence text) {
        subtitleView.setText(text);
    }

    /**
     * On Android 10 and later, force dark is turned off for the subtitle, so the given color is
     * kept in dark mode instead of being adjusted by the system.
     */
    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            subtitleView.setForceDarkAllowed(false);
        }
    }

}
