/*
 * Builds a fixed banner entirely in code: one full-width line of text inside a padded, tinted
 * frame. It holds no state and has no methods beyond its constructors.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The chat's note that answers in this conversation come from the AI assistant.
 */
public class MXAIBanner extends FrameLayout {

    public MXAIBanner(Context context) {
        this(context, null);
    }

    public MXAIBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 12 dp is converted to pixels for the current screen and truncated; the vertical padding
        // is half of that, so at density 2.0 the sides get 24 px and the top and bottom 12 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(ThemeColors.getColor(context, R.attr.colorSurfaceVariant, 0xFFE8EAF6));
        TextView messageView = new TextView(context);
        messageView.setText(R.string.ai_banner_message);
        messageView.setTextColor(ThemeColors.getColor(context, R.attr.colorOnSurfaceVariant, 0xFF37474F));
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
