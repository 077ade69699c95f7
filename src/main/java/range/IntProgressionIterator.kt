package range

/**
 * An [Iterator] over a sequence of values of type `Int`.
 */
class IntProgressionIterator(first: Int, private val last: Int, private val step: Int)
    : IntIterator() {
    /**
     * Empty when the step points away from last, e.g. first=5, last=1, step=1 yields nothing.
     */
    private var hasRemaining: Boolean = if (step > 0) first <= last else first >= last
    private var next: Int = if (hasRemaining) first else last

    override fun hasNext(): Boolean = hasRemaining

    /**
     * Returns next int in the progression.
     */
    override fun nextInt(): Int {
        val value: Int = next
        // Stopping on an exact match with last assumes last is reachable from first in whole
        // steps.
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        } else {
            next += step
        }
        return value
    }
}
