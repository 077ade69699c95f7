/*
 * An exception with an integer code whose equality, hash and text depend only on code and message.
 */
package app.binder

class PortalException(val code: Int, override val message: String?) : Exception(message) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortalException) return false
        if (code != other.code) return false
        if (message != other.message) return false
        return true
    }

    /**
     * Computes 31 * code plus the message hash, where a null message adds 0.
     */
    override fun hashCode(): Int {
        var result = code
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PortalException(code=$code, message=$message)"
    }
}
