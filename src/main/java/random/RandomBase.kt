package random

/**
 * Implementation of [RandomSource] abstract class that holds a [java.util.Random]
 * instance to where the calls get delegated.
 */
abstract class RandomBase : RandomSource() {

    /**
     * Spans the full Int range, negatives included.
     */
    override fun nextInt2(): Int = getRandom().nextInt()

    /**
     * Throws IllegalArgumentException unless until is positive, as java.util.Random does.
     */
    override fun nextIntUntil(until: Int): Int = getRandom().nextInt(until)

    abstract fun getRandom(): java.util.Random
}
