/*
 * Shows one filter row: a title, an optional divider, and either a checkbox or an icon that marks
 * the row as checked. bind must run before isChecked, toggle, setChecked or type, since those read
 * the lateinit entity. toggle and setChecked change the entity's isChecked directly and then
 * repaint the indicator that bind chose.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.R
import actions.ActionFilterEntity

class ActionsFilterItemLayout : FrameLayout {
    private lateinit var view: View
    private lateinit var titleView: AppCompatTextView
    private lateinit var iconView: AppCompatImageView
    private lateinit var dividerView: View
    private lateinit var checkBox: MaterialCheckBox
    private lateinit var filterEntity: ActionFilterEntity

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // attachToRoot is true, so the returned view is this layout itself and initViews searches
        // its newly added children.
        view = LayoutInflater.from(context).inflate(
            R.layout.overview_actions_filter_item,
            this, true
        )
        initViews()
    }

    /**
     * Must run after inflation, because view is lateinit and reading it earlier throws.
     */
    private fun initViews() {
        titleView = view.findViewById(R.id.title)
        iconView = view.findViewById(R.id.icon)
        dividerView = view.findViewById(R.id.divider)
        checkBox = view.findViewById(R.id.checkbox)
    }

    fun bind(filterEntity: ActionFilterEntity, showDivider: Boolean = true) {
        this.filterEntity = filterEntity
        titleView.text = filterEntity.title
        if (showDivider) dividerView.visibility = View.VISIBLE else dividerView.visibility =
            View.GONE
        // Checkbox rows always show the checkbox and mirror the state in it. Other rows use the
        // icon's visibility as the check mark, so isChecked false hides it with GONE. For checkbox
        // rows the icon keeps whatever visibility the layout gave it.
        if (this.filterEntity.isCheckBox) {
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = this.filterEntity.isChecked
        } else {
            if (this.filterEntity.isChecked) {
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the entity, so it reflects any toggle or setChecked since bind, and throws if bind has
     * not run.
     */
    val isChecked: Boolean
        get() {
            return filterEntity.isChecked
        }

    fun toggle() {
        // Changes the instance passed to bind, so the caller holding that entity sees the new
        // state too.
        filterEntity.isChecked = !filterEntity.isChecked

        if (filterEntity.isCheckBox) {
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }

    }

    /**
     * Same repaint as toggle but with an explicit state; passing the current value only repaints.
     */
    fun setChecked(isChecked: Boolean) {
        filterEntity.isChecked = isChecked

        if (filterEntity.isCheckBox) {
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }

    }

    /**
     * Passes through the entity's type and throws before bind.
     */
    val type: Int
        get() {
            return filterEntity.type
        }
}
