/*
 * Base for form input widgets that report whether their text changed or exists, commit it into
 * their model, reset their baseline, and announce edits through an optional listener.
 */
package widget.input

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

abstract class InputView(context: Context) : ConstraintLayout(context) {

    private var listener: OnInputChangedListener? = null

    var onInputChangedListener: OnInputChangedListener?
        get() = listener
        set(listener) {
            this.listener = listener
        }

    abstract fun isModified(): Boolean

    abstract fun hasText(): Boolean

    abstract fun commitValue()

    abstract fun captureText()

    interface OnInputChangedListener {
        fun onInputChanged()
    }
}
