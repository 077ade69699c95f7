/*
 * A dismissible banner that inflates an icon, a title, a subtitle and a close control into this
 * ConstraintLayout. Callers fill the three parts through the setters after construction. Tapping
 * the close view hides the whole banner with GONE.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.mepsdk.R;

public class MXCommonBanner extends ConstraintLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    public MXCommonBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public MXCommonBanner(Context context) {
        super(context);
        initView(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // With attachToRoot set to true the inflater returns this banner itself, so the click
        // listener below covers the entire banner and the lookups search the newly inflated
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_binder_common_banner, this, true);
        view.setOnClickListener(MXCommonBanner::onBannerClicked);

        iconView = view.findViewById(R.id.iv_banner_icon);
        titleView = view.findViewById(R.id.tv_banner_title);
        subtitleView = view.findViewById(R.id.tv_banner_subtitle);

        view.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClicked);
    }

    private static void onBannerClicked(View v) {
    }

    /**
     * GONE rather than INVISIBLE gives up the banner's layout space; nothing in this class makes
     * it visible again, so a caller must reset the visibility to show it again.
     */
    private void onCloseClicked(View v) {
        setVisibility(GONE);
    }

    public void setIcon(@DrawableRes int resId) {
        iconView.setImageResource(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Unlike setTitle, which takes a String, the subtitle comes from a string resource id, so the
     * id must resolve to an existing resource.
     */
    public void setSubtitle(@StringRes int resId) {
        subtitleView.setText(resId);
    }
}
