package range

/**
 * A range of values of type `Int`.
 */
class IntRange
/**
 * Creates a range from the specified [start] and [endInclusive] values.
 */
(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    /**
     * Checks if the specified [value] belongs to this range.
     */
    fun contains(value: Int): Boolean {
        // An empty range contains nothing, because first > last fails one of the two checks.
        return first <= value && value <= last
    }


    val endBoxed: Int?
        get() = last

    val startBoxed: Int?
        get() = first

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            // All empty ranges are equal whatever their bounds, so IntRange(3, 1) equals EMPTY.
            return isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last
        }
        return false
    }

    override fun hashCode(): Int {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object {
        /**
         * An empty range of values of type Int.
         */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
