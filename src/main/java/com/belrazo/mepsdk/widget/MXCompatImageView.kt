/*
 * Draws a solid rounded-rectangle background behind an image view, taking its color, opacity and
 * corner radius from XML attributes. The background is built once during construction, so later
 * changes to the attributes have no effect.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import theme.ThemeColors
import com.belrazo.mepsdk.R
import kotlin.math.roundToInt

class MXCompatImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {

    init {
        initBackground(context, attrs, 0)
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    /**
     * Reads the MXCompatImageView styleable set and replaces any existing background with a new
     * GradientDrawable. Defaults: color from the colorOnPrimary theme attribute via ThemeColors,
     * full opacity, zero radius. Opacity is a 0–1 float scaled to 0–255 and rounded, so 0.5
     * becomes 128.
     */
    private fun initBackground(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = ctx.obtainStyledAttributes(attrs, R.styleable.MXCompatImageView, defStyleAttr, 0)
        val shapeDrawable = GradientDrawable()
        val color = a.getColor(
            R.styleable.MXCompatImageView_mx_background_color,
            ThemeColors.getColor(ctx, R.attr.colorOnPrimary, 0)
        )
        shapeDrawable.setColor(color)
        val alpha = a.getFloat(R.styleable.MXCompatImageView_mx_background_alpha, 1.0f)
        shapeDrawable.alpha = (alpha * 255).roundToInt()
        val radius = a.getDimensionPixelSize(
            R.styleable.MXCompatImageView_mx_corner_radius,
            dpToPx(0f).roundToInt()
        )
        shapeDrawable.cornerRadius = radius.toFloat()
        background = shapeDrawable
        // The TypedArray is recycled only after every attribute is read; reading it after
        // recycling is not allowed.
        a.recycle()
    }
}
