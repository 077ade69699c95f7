/*
 * Compares values by their own compareTo in ascending order; reversed hands back the shared
 * descending instance instead of a wrapper.
 */
package order

internal class NaturalOrder private constructor() : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)

    override fun reversed() = ReverseOrder.DESCENDING

    companion object {
        @JvmField
        val ASCENDING = NaturalOrder()
    }
}
