package app.common

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Color
import android.os.Build

/**
 * Make the activity with transparent status bar and navigation bar, and add the listener to request the insets.
 * @param listener The listener to receive the info of system bars insets when changed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Activity.setTransparentSystemBars(listener: SystemBarsListener?) {
    val decorView = window.decorView
    // The listener may be null. The bars become transparent, so content draws behind them and must
    // inset itself by the reported sizes.
    WindowInsetsHelper.installInsetsListener(decorView, listener)
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}
