/*
 * Inflates a fixed profile-row layout with an icon, a title and one trailing slot. The slot shows
 * either info text, a right-side icon or a badge count. Each of the three slot setters shows its
 * own view and hides the other two, so the last call wins. The icon and title can also come from
 * XML attributes. The child views are looked up in the constructor, so every setter can be called
 * as soon as the view exists.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belrazo.binder.ui.widget.BadgeView
import com.belrazo.mepsdk.R

class MXProfileItemView3(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * The icon view.
     */
    private lateinit var iconView: AppCompatImageView

    /**
     * The title view.
     */
    private lateinit var titleView: TextView

    /**
     * The info view.
     */
    private lateinit var infoView: TextView

    /**
     * The right icon view.
     */
    private lateinit var rightIconView: AppCompatImageView

    private lateinit var badgeView: BadgeView

    init {
        init(context, attrs, 0)
    }

    /**
     * Inflates the layout directly into this ConstraintLayout and binds the child views before
     * reading attributes, so the setters work even when no attributes are given. When attrs is
     * null it returns after binding, and the icon and title keep whatever the layout defines. The
     * icon and title are applied only if their attributes are present. The title attribute is read
     * as a resource id and passed to setText(Int).
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_item_3, this)
        iconView = findViewById(R.id.mxprofile_item_icon)
        titleView = findViewById(R.id.mxprofile_item_title)
        infoView = findViewById(R.id.mxprofile_item_info)
        rightIconView = findViewById(R.id.mxprofile_item_right_icon)
        badgeView = findViewById(R.id.badge)
        if (attrs == null) {
            return
        }
        val a = context.obtainStyledAttributes(attrs, R.styleable.MXProfileItemView3, defStyle, 0)
        if (a.hasValue(R.styleable.MXProfileItemView3_mx_icon)) {
            val d = a.getDrawable(R.styleable.MXProfileItemView3_mx_icon)
            iconView.setImageDrawable(d)
        }
        if (a.hasValue(R.styleable.MXProfileItemView3_mx_title)) {
            val resId = a.getResourceId(R.styleable.MXProfileItemView3_mx_title, 0)
            titleView.setText(resId)
        }
        a.recycle()
    }

    /**
     * Shows the badge and hides the info text and right icon; the count is passed to BadgeView
     * unchanged.
     */
    fun setBadge(count: Int) {
        infoView.setVisibility(View.GONE)
        rightIconView.setVisibility(View.GONE)
        badgeView.setVisibility(View.VISIBLE)
        badgeView.setBadgeCount(count)
    }

    fun setInfoText(info: CharSequence) {
        rightIconView.setVisibility(View.GONE)
        badgeView.setVisibility(View.GONE)
        infoView.setVisibility(View.VISIBLE)
        infoView.text = info
    }

    /**
     * Despite its name, this sets the right-side image view, not the info text. It hides the info
     * text and the badge.
     */
    fun setInfoTextDrawable(resId: Int) {
        infoView.setVisibility(View.GONE)
        badgeView.setVisibility(View.GONE)
        rightIconView.setVisibility(View.VISIBLE)
        rightIconView.setImageResource(resId)
    }

    fun setTitle(resId: Int) {
        titleView.setText(resId)
    }
}
