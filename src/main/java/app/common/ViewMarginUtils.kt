@file:JvmName("ViewMarginUtils")

package app.common

import android.view.View
import android.view.ViewGroup

/**
 * Sets margins of the host view's layout params; omitted margins keep their current values.
 */
fun View.setMargins(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    // Requires MarginLayoutParams; the cast throws otherwise.
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(
        left,
        top,
        right,
        bottom
    )
    // Reassigning layoutParams makes the view request a new layout with the new margins.
    layoutParams = params
}
