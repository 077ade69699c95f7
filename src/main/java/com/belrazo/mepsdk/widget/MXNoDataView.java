/*
 * MXNoDataView shows an empty-state message as a vertical stack of a bold title and an info line,
 * both centred horizontally. It builds both TextViews in code during construction, styling them
 * from XML attributes with theme-based fallbacks, and setTitle and setInfo replace their text
 * later.
 */
package com.belrazo.mepsdk.widget;

import app.ui.util.DisplayUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * 无数据视图.
 */
public class MXNoDataView extends LinearLayout {
    /**
     * These hold the text resolved from XML at construction time and are not updated by setTitle
     * or setInfo.
     */
    private String title;
    private String info;
    private TextView titleView;
    private TextView infoView;

    /**
     * Instantiates a new MXNoDataView.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Runs once from the constructor; both children are added here, so the view always has exactly
     * these two TextViews.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MXNoDataView, defStyle, 0);

        // Title and info are read as string resource ids and resolved through getResources, only
        // when the attribute is present.
        if (a.hasValue(R.styleable.MXNoDataView_mx_title)) {
            title = getResources().getString(a.getResourceId(
                    R.styleable.MXNoDataView_mx_title, 0));
        }
        if (a.hasValue(R.styleable.MXNoDataView_mx_infomation)) {
            info = getResources().getString(a.getResourceId(
                    R.styleable.MXNoDataView_mx_infomation, 0));
        }
        // Sizes default to 15dp converted to pixels and are applied below with COMPLEX_UNIT_PX, so
        // no second scaling happens.
        float titleSize = a.getDimensionPixelSize(
                R.styleable.MXNoDataView_mx_title_size, DisplayUtil.dpToPx(context, 15));
        float infoSize = a.getDimensionPixelSize(
                R.styleable.MXNoDataView_mx_info_size, DisplayUtil.dpToPx(context, 15));
        // Colours default to the theme's colorOnSurface for the title and colorOnSurfaceVariant
        // for the info.
        int titleColor = a.getColor(
                R.styleable.MXNoDataView_mx_title_color, com.google.android.material.color.MaterialColors.getColor(this, R.attr.colorOnSurface));
        int infoColor = a.getColor(
                R.styleable.MXNoDataView_mx_info_color, com.google.android.material.color.MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant));

        a.recycle();

        LayoutParams titleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleParams);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        // The title keeps its current typeface family and is only made bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);
        addView(titleView);

        LayoutParams infoParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoView = new TextView(context);
        infoParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A 4dp top margin separates the info line from the title.
        infoParams.topMargin = DisplayUtil.dpToPx(context, 4);
        infoView.setLayoutParams(infoParams);
        infoView.setTextColor(infoColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(info);
        addView(infoView);
    }

    public void setInfo(String infoStirng){
        // The null checks guard calls that arrive before init has created the views.
        if (infoView != null) {
            infoView.setText(infoStirng);
        }
    }

    public void setTitle(String titleStirng){
        if (titleView != null) {
            titleView.setText(titleStirng);
        }
    }
}
