package app.common

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Reports the sizes of the system bars (status bar on top, navigation bar at the bottom) of a
 * window whose content is drawn behind them, so the page can keep its toolbar and content clear.
 */
object WindowInsetsHelper {

    /**
     * Tells [listener] the bar sizes now and whenever they change (rotation, keyboard, split
     * screen); the view's own inset handling still runs. A null listener removes the previous one.
     */
    @JvmStatic
    fun installInsetsListener(view: View, listener: SystemBarsListener?) {
        if (listener == null) {
            ViewCompat.setOnApplyWindowInsetsListener(view, null)
            return
        }
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            listener.onSystemBarsChanged(bars.top, bars.bottom)
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** The same for the whole window of [activity] (a fragment following its host's bars). */
    @JvmStatic
    fun observe(activity: Activity, listener: SystemBarsListener) {
        installInsetsListener(activity.window.decorView, listener)
    }
}
