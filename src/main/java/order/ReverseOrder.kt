/*
 * Compares values in descending order by swapping the compareTo operands; reversed returns the
 * shared ascending instance.
 */
package order

internal class ReverseOrder private constructor() : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)

    override fun reversed() = NaturalOrder.ASCENDING

    companion object {
        @JvmField
        val DESCENDING = ReverseOrder()
    }
}
