/*
 * Inflates one indicator layout, recolors its image's vector background, and adds the result as
 * this FrameLayout's only child.
 */
package com.belrazo.binder.ui.branding.widget

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.belrazo.mepsdk.R
import theme.ThemeColors

class WorkFlowIndicator(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {
    /**
     * Declared above the init block, so it is already assigned when initView runs, since property
     * initializers and init blocks run in source order.
     */
    private var viewContext: Context = this.context

    init {
        initView()
    }

    fun initView() {
        val root: View =
            LayoutInflater.from(viewContext).inflate(R.layout.layout_work_flow_indicator, null)
        val ivWorkFlow = root.findViewById<ImageView>(R.id.iv_work_flow)
        val vector = ivWorkFlow.background as VectorDrawable
        // Tint the indicator with the theme's primary color
        vector.colorFilter = LightingColorFilter(Color.BLACK, ThemeColors.getColor(root, R.attr.colorPrimary))
        ivWorkFlow.background = vector
        addView(root)
    }
}
