/*
 * Reports a window's size class to a listener and animates ConstraintLayout guidelines.
 * observeWindowSizeClass converts the activity's current window bounds from pixels to dp,
 * classifies them and reports the result at once. It also attaches an empty child view to the
 * root, so later configuration changes report a recomputed class through the same listener.
 * animateGuideline moves a guideline to a new percentage inside a delayed transition.
 */
package app.image

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.belrazo.util.Log
import androidx.transition.TransitionManager
import androidx.window.core.layout.WindowSizeClass
import androidx.window.core.layout.computeWindowSizeClass
import androidx.window.layout.WindowMetricsCalculator

object WindowSizeClassHelper {

    private const val TAG = "WindowSizeClassHelper"

    fun observeWindowSizeClass(context: Context, rootView: View?, listener: WindowSizeClassListener) {
        // A context that is not an activity returns with no callback at all, because the window
        // metrics are computed per activity.
        val activity = context as? Activity ?: return
        val windowMetrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity)
        // Pixels divided by density give dp; for example, 1080 px at density 2.625 is about 411
        // dp.
        val widthDp = windowMetrics.bounds.width() / activity.resources.displayMetrics.density
        val heightDp = windowMetrics.bounds.height() / activity.resources.displayMetrics.density
        val windowSizeClass = WindowSizeClass.BREAKPOINTS_V1.computeWindowSizeClass(widthDp, heightDp)
        (rootView as? ViewGroup)?.addView(ConfigurationAwareView(context, listener, rootView, windowSizeClass))
        listener.onWindowSizeClassChanged(rootView, windowSizeClass)
    }

    fun animateGuideline(rootView: View, guidelineId: Int, targetPercent: Float) {
        val guideline = rootView.findViewById<Guideline>(guidelineId)
        if (guideline == null) {
            Log.w(TAG, "animateGuideline: <$guidelineId> not found!")
            return
        }
        val container = guideline.parent as? ViewGroup ?: return
        // The transition must begin before the layout params change, so that the guideline's move
        // is animated.
        TransitionManager.beginDelayedTransition(container)
        val layoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.guidePercent = targetPercent
        guideline.layoutParams = layoutParams
    }

    private class ConfigurationAwareView(
        context: Context,
        private val listener: WindowSizeClassListener,
        private val rootView: View?,
        private val windowSizeClass: WindowSizeClass
    ) : View(context) {
        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            // This reports the size class recomputed from the current window metrics.
            val activity = context as? Activity
            if (activity == null) {
                // Without an activity, the size class captured at attach time is reported again.
                listener.onWindowSizeClassChanged(rootView, windowSizeClass)
                return
            }
            val windowMetrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity)
            val density = activity.resources.displayMetrics.density
            val newSizeClass = WindowSizeClass.BREAKPOINTS_V1.computeWindowSizeClass(
                windowMetrics.bounds.width() / density,
                windowMetrics.bounds.height() / density
            )
            listener.onWindowSizeClassChanged(rootView, newSizeClass)
        }
    }

    interface WindowSizeClassListener {
        fun onWindowSizeClassChanged(rootView: View?, windowSizeClass: WindowSizeClass)
    }
}
