/*
 * Mutable set of shape-drawing defaults. shadowColor is a val, so it cannot be changed per
 * instance.
 */
package com.belrazo.mepsdk.widget

import android.graphics.Color

class ShapeStyle {
    var isShowShadow = false
    val shadowColor = Color.parseColor("#0F000000")

    var padding = 20f

    var strokeWidth = 2.0f

    var radius = 24.0f

    var isDashed = false

    var dimAlpha = 0.45f
    var borderColor = Color.GRAY
    var highlightColor = Color.BLUE
}
