/*
 * Holds a user id, an IdVerification and a CC flag. Equality and hashing use all three fields, so
 * two instances match as set members or map keys only when every field is equal.
 */
package app.signing.model

// Holds an anchor tag signer's user id, id verification and whether the signer is CC.
class AnchorTagSignerVerification(
    val userId: String,
    val verification: IdVerification,
    val isCC: Boolean
) {
    override fun toString(): String {
        return "DSAnchorTagSignerVerification(userId=$userId, verification=$verification, isCC=$isCC)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnchorTagSignerVerification) return false
        if (userId != other.userId) return false
        if (verification != other.verification) return false
        if (isCC != other.isCC) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + verification.hashCode()
        // The boolean adds 1 when true and 0 when false to the running hash.
        result = 31 * result + (if (isCC) 1 else 0)
        return result
    }
}
