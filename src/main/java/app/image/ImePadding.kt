package app.image

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keyboard height is included, so the bottom padding grows while the IME is open and the content
 * stays above it.
 */
fun View.applySystemWindowInsetsBottom() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets: WindowInsetsCompat ->
        val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val systemBars = insets.getInsets(types)

        // Update left, right and bottom padding
        setPadding(
            /* left = */ systemBars.left,
            /* top = */ paddingTop,
            /* right = */ systemBars.right,
            /* bottom = */ systemBars.bottom
        )
        // Returning the insets unconsumed lets child views still receive them.
        insets
    }
}

/**
 * Start and end padding are passed as left and right, so in a right-to-left layout the two sides
 * swap.
 */
fun View.applySystemWindowInsetsTop() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets: WindowInsetsCompat ->
        val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val systemBars = insets.getInsets(types)

        // Update only top padding
        setPadding(
            /* left = */ paddingStart,
            /* top = */ systemBars.top,
            /* right = */ paddingEnd,
            /* bottom = */ paddingBottom
        )
        insets
    }
}

fun View.applySystemWindowInsetsTopBottom() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets: WindowInsetsCompat ->
        val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val systemBars = insets.getInsets(types)

        // Update only top padding and bottom padding
        setPadding(
            /* left = */ paddingStart,
            /* top = */ systemBars.top,
            /* right = */ paddingEnd,
            /* bottom = */ systemBars.bottom
        )
        insets
    }
}

/**
 * The insets above for callers that name the view's role: app bars keep clear of the status bar
 * (top), content roots of the navigation bar and the keyboard (bottom), a screen without a separate
 * app bar of both.
 */
object ImePadding {
    @JvmStatic
    fun padTopForIme(view: View?) {
        view?.applySystemWindowInsetsTop()
    }

    @JvmStatic
    fun padBottomForIme(view: View?) {
        view?.applySystemWindowInsetsBottom()
    }

    @JvmStatic
    fun applyTop(view: View?) = padTopForIme(view)

    @JvmStatic
    fun applyTopInset(view: View?) = padTopForIme(view)

    @JvmStatic
    fun applyToAppBar(view: View?) = padTopForIme(view)

    @JvmStatic
    fun applyBottom(view: View?) = padBottomForIme(view)

    @JvmStatic
    fun applyBottomInset(view: View?) = padBottomForIme(view)

    @JvmStatic
    fun applyToRoot(view: View?) = padBottomForIme(view)

    @JvmStatic
    fun applyToContent(view: View?) = padBottomForIme(view)

    @JvmStatic
    fun applyPadding(view: View?) {
        view?.applySystemWindowInsetsTopBottom()
    }
}
