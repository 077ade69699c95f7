/*
 * Tracks a form field's permission and progress flags. Every flag starts false and is turned on by
 * chainable mark methods that return the same instance, and the query methods then combine the
 * flags into enabled, locked and validity answers.
 */
package app.image

class FormFieldState(private val id: String) {

    private var signed: Boolean = false
    private var filled: Boolean = false
    private var cleared: Boolean = false
    private var readOnly: Boolean = false
    private var hidden: Boolean = false
    private var printOnly: Boolean = false
    private var ownerOnly: Boolean = false
    private var signerOnly: Boolean = false
    private var viewerOnly: Boolean = false

    fun isEnabled(): Boolean {
        return !printOnly && !hidden
    }

    /**
     * With forRole true, a field is valid only if it is neither filled nor cleared and not limited
     * to owner or signer. With false, the viewer-only flag takes the place of those two, so a
     * viewer-only field still passes when forRole is true.
     */
    fun isValidFor(forRole: Boolean = true): Boolean {
        return if (forRole) {
            !filled && !cleared && !ownerOnly && !signerOnly
        } else {
            !filled && !cleared && !viewerOnly
        }
    }

    fun hasChanges(): Boolean {
        return isLocked()
    }

    fun isLocked(): Boolean {
        return readOnly || hidden || viewerOnly
    }

    /**
     * No method here resets a flag, so each mark holds for the life of the instance.
     */
    fun markSigned(): FormFieldState {
        signed = true
        return this
    }

    fun markFilled(): FormFieldState {
        filled = true
        return this
    }

    fun markCleared(): FormFieldState {
        cleared = true
        return this
    }

    fun markReadOnly(): FormFieldState {
        readOnly = true
        return this
    }

    fun markHidden(): FormFieldState {
        hidden = true
        return this
    }

    fun markPrintOnly(): FormFieldState {
        printOnly = true
        return this
    }

    fun markOwnerOnly(): FormFieldState {
        ownerOnly = true
        return this
    }

    fun markSignerOnly(): FormFieldState {
        signerOnly = true
        return this
    }

    fun markViewerOnly(): FormFieldState {
        viewerOnly = true
        return this
    }
}
