package app.common

/**
 * A listener that informs the view about the sizes of the system bars.
 */
fun interface SystemBarsListener {
    /**
     * Called with the current sizes of the system bars.
     * @param statusBarSize    The size of the status bar.
     * @param navigationBarSize The size of the navigation bar.
     */
    fun onSystemBarsChanged(statusBarSize: Int, navigationBarSize: Int)
}
