/*
 * Shows a text badge whose background is a mutated instance of one drawable resource; setTypeColor
 * recolors that background together with the text. The background is loaded once in the
 * constructor. setTypeColor picks how to recolor it from the drawable's runtime type: a plain fill
 * for shape, gradient or color drawables, or a faint fill on one named layer of a layer drawable.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;

public class MXSRTypeBadgeView extends AppCompatTextView {
    private Drawable typeBackground;

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground(context);
    }

    // Replace the color's alpha with the given fraction, e.g. blendColorAlpha(0.1f, color)
    private int blendColorAlpha(float alpha, int color) {
        // Worked example: 0.1f × 255 = 25.5, which truncates to 25 (0x19), so 0xFF112233 becomes
        // 0x19112233. Fractions above 1 clamp to 0xFF and negative ones clamp to 0.
        long a = Math.max(0, (long) (alpha * 255));
        a = Math.min(0xFF, a);
        // Only the top byte changes; the color's red, green and blue bits pass through the
        // 0x00FFFFFF mask unchanged.
        return ((int) a << 24) | (0x00FFFFFF & color);
    }

    private void applyBackground(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bg_sr_type_badge);
        // mutate gives this view its own drawable state, so recoloring one badge does not change
        // other views using the same resource.
        typeBackground = drawable != null ? drawable.mutate() : null;
        super.setBackground(typeBackground);
    }

    public void setTypeColor(@ColorInt int color) {
        if (typeBackground instanceof ShapeDrawable) {
            Paint paint = ((ShapeDrawable) typeBackground).getPaint();
            paint.setColor(color);
        } else if (typeBackground instanceof GradientDrawable) {
            ((GradientDrawable) typeBackground).setColor(color);
        } else if (typeBackground instanceof ColorDrawable) {
            ((ColorDrawable) typeBackground).setColor(color);
        } else if (typeBackground instanceof LayerDrawable) {
            LayerDrawable layer = ((LayerDrawable) typeBackground);
            GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.top_shape);
            // In a layered background only the layer with id top_shape is recolored, at 10% alpha,
            // which gives a faint fill behind full-strength text.
            shape.setColor(blendColorAlpha(0.1f, color));
        }

        // The text always takes the full color, whichever background branch ran or if none
        // matched.
        super.setTextColor(color);
    }
}
