/*
 * Banner with a message and up to two buttons, inflated into itself at construction and given a
 * surface-colored, elevation-aware background. Buttons hide when given no text, and show and hide
 * change only this view's own visibility.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.belrazo.mepsdk.R

class MXBannerView : ConstraintLayout {
    /**
     * Set in initView from the only constructor, so they are ready before any public method runs.
     */
    private lateinit var mMessageTv: TextView
    private lateinit var mLeftBtn: Button
    private lateinit var mRightBtn: Button

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs,
    ) {
        initView(attrs, 0)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Inflating with this view as parent attaches the layout's children here, so root is this
        // view.
        val root = LayoutInflater.from(context).inflate(R.layout.widget_mxbanner_view, this)
        mMessageTv = root.findViewById(R.id.tv_mxbanner_message)
        mLeftBtn = root.findViewById(R.id.btn_mxbanner_left)
        mRightBtn = root.findViewById(R.id.btn_mxbanner_right)

        applyBackground(context)
        setOnClickListener {
            onBannerClick(it)
        }
        setOnLongClickListener {
            onBannerLongClick(it)
        }
    }

    private fun onBannerClick(view: View) {
    }

    /**
     * Returning true marks the long press as handled, so no click follows it.
     */
    private fun onBannerLongClick(view: View): Boolean {
        return true
    }

    private fun applyBackground(context: Context) {
        val shapeDrawable = MaterialShapeDrawable()
        shapeDrawable.setPaintStyle(Paint.Style.FILL)
        shapeDrawable.initializeElevationOverlay(context)
        // Falls back to color 0 if colorSurface does not resolve.
        val surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0)
        val color = ColorStateList.valueOf(surfaceColor)
        // Elevation is read once at construction, so later elevation changes do not update the
        // overlay.
        val elevation = ViewCompat.getElevation(this)
        shapeDrawable.setElevation(elevation)
        androidx.core.graphics.drawable.DrawableCompat.setTintList(shapeDrawable, color)
        ViewCompat.setBackground(this, shapeDrawable)
    }

    fun hide() {
        // Only this view's own visibility is checked, so hiding works even while an ancestor is
        // hidden.
        if (visibility == View.GONE) {
            return
        }
        visibility = View.GONE
    }

    fun setLeftButtonRes(resId: Int, listener: OnClickListener?) {
        // getString throws if the resource is missing.
        setLeftButton(context.resources.getString(resId), listener)
    }

    fun setLeftButton(text: CharSequence?, listener: OnClickListener?) {
        mLeftBtn.text = text
        // Null or empty text hides the button; the listener is still set, and null clears it.
        mLeftBtn.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        mLeftBtn.setOnClickListener(listener)
    }

    fun setRightButtonRes(resId: Int, listener: OnClickListener?) {
        setRightButton(context.resources.getString(resId), listener)
    }

    fun setRightButton(text: CharSequence?, listener: OnClickListener?) {
        mRightBtn.text = text
        mRightBtn.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        mRightBtn.setOnClickListener(listener)
    }

    fun show() {
        // isShown is false while any ancestor is hidden or the view is detached, so VISIBLE is
        // still set then; the early return only happens when the banner is already on screen.
        if (isShown) {
            return
        }
        visibility = View.VISIBLE
    }

    fun setMessage(message: CharSequence) {
        mMessageTv.text = message
    }
}
