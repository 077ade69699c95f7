package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.belrazo.mepsdk.R

class FlowTagTextView : AppCompatTextView {
    private val negativeColor = ContextCompat.getColor(context, R.color.colorNegative)
    private val positiveColor = ContextCompat.getColor(context, R.color.colorPositive)
    /**
     * The mul's RGB bytes are zero, so the background's colour is replaced by the tag colour while
     * keeping its own alpha. LightingColorFilter ignores the mul's alpha byte.
     */
    private val negativeFilter = LightingColorFilter(0x1A000000, negativeColor)
    private val positiveFilter = LightingColorFilter(0x1A000000, positiveColor)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        // The background is set here so the tag setters always have a drawable to tint.
        applyBackground()
    }

    private fun applyBackground() {
        setBackgroundResource(R.drawable.bg_flow_tag)
    }

    /** display the tag "Your Turn" */
    fun showYourTurn() {
        setText(R.string.Your_Turn)
        setTextColor(positiveColor)
        background.colorFilter = positiveFilter
    }

    /**
     * display the tag "Due Today"
     *
     * @param isBinderTag whether it is a binder tag ?
     */
    fun setDueToday(isBinderTag: Boolean = true) {
        // isBinderTag selects the "Action" variant of the string; the default is true.
        setText(if (isBinderTag) R.string.Action_Due_Today else R.string.Due_Today)
        setTextColor(negativeColor)
        background.colorFilter = negativeFilter
    }

    /**
     * display the tag "Overdue"
     *
     * @param isBinderTag whether it is a binder tag ?
     */
    fun setOverdue(isBinderTag: Boolean = true) {
        setText(if (isBinderTag) R.string.Action_Overdue else R.string.Overdue)
        setTextColor(negativeColor)
        background.colorFilter = negativeFilter
    }

    /** The list rows' name for [setOverdue] (binder tag). */
    fun showOverdue() = setOverdue()

    /** The list rows' name for [setDueToday] (binder tag). */
    fun showDueToday() = setDueToday()
}
