/*
 * Converts a dp value to pixels using the system display density.
 */
package app.call.ui

import android.content.res.Resources
import android.util.TypedValue

fun Float.dpToPx(): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics)
