/*
 * Exposes an enum's values array as a read-only list, with lookups that go straight to each
 * element's ordinal slot instead of scanning.
 */
package enums

import java.io.Serializable

/**
 * A trivial implementation of [EnumEntries] interface with the entries backed by the enum values array.
 */
internal class EnumEntryList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override operator fun get(index: Int): T {
        if (index < 0 || index >= entries.size) throw IndexOutOfBoundsException("Index $index is out of bounds for size ${entries.size}")
        return entries[index]
    }

    override operator fun contains(element: T): Boolean = element.ordinal.takeIf { it in entries.indices } != null && entries[element.ordinal] == element

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        // An ordinal outside the array, or a slot holding another element, yields -1 rather than
        // throwing.
        if (ordinal !in entries.indices || entries[ordinal] != element) return -1
        return ordinal
    }

    /**
     * Only one slot is checked per element, so the first and last index always agree.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
