/*
 * Gives a ConstraintLayout a rounded GradientDrawable background and an elevation, both read once
 * from styled attributes at creation.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import com.belrazo.mepsdk.R
import kotlin.math.roundToInt

class MXBannerLayout : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyStyledAttributes(context, attrs, 0)
    }

    /**
     * Convert dp to px.
     */
    private fun dpToPx(dp: Float): Float {
        // Uses the system display metrics, not the context's; at density 2, 6 dp is 12 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics,
        )
    }

    /**
     * Set default value and styled attributes.
     */
    private fun applyStyledAttributes(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = ctx.obtainStyledAttributes(attrs, R.styleable.MXBannerLayout, defStyleAttr, 0)
        // Initialize properties with default value
        var backgroundColor = a.getColor(
            R.styleable.MXBannerLayout_mx_background_color,
            MaterialColors.getColor(ctx, R.attr.colorSurfaceInverse, 0),
        )
        var backgroundAlpha = a.getFloat(R.styleable.MXBannerLayout_mx_background_alpha, 1f)

        // If set the mx_surface_color, set the value by using Material3 Color Role.
        val color = a.getInt(R.styleable.MXBannerLayout_mx_surface_color, -1)
        val shape = GradientDrawable()
        if (color != -1) {
            shape.setColor(
                when (color) {
                    0 -> SurfaceColors.SURFACE_0.getColor(context)
                    1 -> SurfaceColors.SURFACE_1.getColor(context)
                    2 -> SurfaceColors.SURFACE_2.getColor(context)
                    3 -> SurfaceColors.SURFACE_3.getColor(context)
                    4 -> SurfaceColors.SURFACE_4.getColor(context)
                    5 -> SurfaceColors.SURFACE_5.getColor(context)
                    else -> SurfaceColors.SURFACE_0.getColor(context)
                },
            )
        } else {
            shape.setColor(backgroundColor)
            // Alpha only applies to the custom color: 0.5 gives 127.5, which rounds to 128.
            shape.alpha = (backgroundAlpha * 255).roundToInt()
        }

        // Read the corner radius value from the attribute or the default value.
        val cornerRadius = a.getDimensionPixelSize(
            R.styleable.MXBannerLayout_mx_corner_radius,
            dpToPx(6f).roundToInt(),
        )
        // Without the attribute the corner is 6 dp, rounded to whole pixels.
        shape.cornerRadius = cornerRadius.toFloat()
        // Read the elevation value from the attribute or the default value.
        val elevation = a.getDimensionPixelSize(
            R.styleable.MXBannerLayout_mx_elevation,
            dpToPx(0f).roundToInt(),
        )
        // Elevation defaults to 0, so there is no shadow unless mx_elevation is set.
        val bannerElevation = elevation.toFloat()
        setElevation(bannerElevation)
        // Set the layout background.
        background = shape
        // Recycled only after every value has been read.
        a.recycle()
    }
}
