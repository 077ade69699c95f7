/*
 * A settings-style row that inflates a title, a switch, a checkbox and a bottom divider, then uses
 * XML attributes to decide which control and divider are shown. The two flags captured at
 * inflation decide where the checked state and the change listener are routed. The switch takes
 * priority over the checkbox. With neither flag set, reads return false and writes are ignored.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.mepsdk.R

class TimelineFilterItem : ConstraintLayout {
    /**
     * This is the only constructor, so the row can only be built with an attribute set, as when
     * inflated from layout XML; defStyleAttr is always passed as 0.
     */
    constructor(
        context: Context, attrs: AttributeSet?
    ) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    private lateinit var titleView: TextView
    private lateinit var `switch`: MaterialSwitch

    private lateinit var checkBox: MaterialCheckBox

    private lateinit var divider: MaterialDivider
    private var hasSwitch: Boolean = false
    private var hasCheckBox: Boolean = false

    private fun initView(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) {
        // Inflating with this as root attaches the children, which the findViewById calls below
        // rely on.
        LayoutInflater.from(context).inflate(R.layout.widget_timeline_filter_item, this)
        titleView = findViewById(R.id.tv_title)
        `switch` = findViewById(R.id.ms_right)
        checkBox = findViewById(R.id.mcb_right)
        divider = findViewById(R.id.bottom_divider)
        // Without attributes both flags stay false, and the switch, checkbox and divider keep
        // whatever visibility the layout gives them.
        if (null == attributeSet) {
            return
        }
        val typedArray = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.TimelineFilterItem,
            defStyleAttr, 0
        )
        var resId: Int
        // The hasValue check keeps the layout's own title text when the attribute is omitted.
        if (typedArray.hasValue(R.styleable.TimelineFilterItem_mx_title)) {
            resId = typedArray.getResourceId(
                R.styleable.TimelineFilterItem_mx_title, 0
            )
            titleView.setText(resId)
        }
        // The switch and checkbox flags are read independently, so both can be true and both
        // controls shown.
        hasSwitch = typedArray.getBoolean(
            R.styleable.TimelineFilterItem_mx_switch, false
        )
        `switch`.visibility = if (hasSwitch) View.VISIBLE else View.GONE

        hasCheckBox = typedArray.getBoolean(
            R.styleable.TimelineFilterItem_mx_checkbox, false
        )
        checkBox.setVisibility(if (hasCheckBox) View.VISIBLE else View.GONE)

        // The divider defaults to visible, so it is hidden only when the attribute is explicitly
        // false.
        val visibleLine: Boolean = typedArray.getBoolean(
            R.styleable.TimelineFilterItem_mx_bottom_border, true
        )
        divider.visibility = if (!visibleLine) View.GONE else View.VISIBLE
        typedArray.recycle()
    }

    /**
     * The getter follows the same priority as setChecked; with both flags true only the switch
     * state is reported, even though the checkbox is also on screen.
     */
    var isChecked: Boolean
        set(value) = setChecked(value)
        get() = if (hasSwitch) {
            `switch`.isChecked
        } else if (hasCheckBox) {
            checkBox.isChecked
        } else {
            false
        }

    internal fun setChecked(isChecked: Boolean) {
        if (hasSwitch) {
            `switch`.setChecked(isChecked)
        } else if (hasCheckBox) {
            checkBox.setChecked(isChecked)
        }
    }

    /**
     * A listener passed here goes to only one control, so when both are visible, checkbox taps are
     * not reported.
     */
    internal fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        if (hasSwitch) {
            `switch`.setOnCheckedChangeListener(listener)
        } else if (hasCheckBox) {
            checkBox.setOnCheckedChangeListener(listener)
        }
    }
}
