/*
 * Stores up to ten integer settings by id, with a bitmask recording which ids were assigned.
 * Getters return the stored value only when its bit is set, and otherwise a fixed or caller-given
 * default.
 */
package net.lorralin

/** HTTP/2 peers manage 10 variables cooperatively. */
class Settings2 {
    private var flags = 0
    private val values = IntArray(10)

    fun valueAt(id: Int): Int = values[id]

    fun getEnablePush() = when {
        isSet(1) -> values[1]
        else -> -1
    }

    fun getInitialWindowSize() = when {
        isSet(7) -> values[7]
        else -> 65535
    }

    fun getMaxConcurrentStreams() = when {
        isSet(4) -> values[4]
        else -> Integer.MAX_VALUE
    }

    fun getMaxFrameSize(defaultValue: Int) = when {
        isSet(5) -> values[5]
        else -> defaultValue
    }

    fun isSet(id: Int) = (flags and (1 shl id)) != 0

    /** Updates this with the set variables of `other`. */
    fun merge(other: Settings2) {
        for (i in 0 until values.size) {
            if (other.isSet(i)) set(i, other.valueAt(i))
        }
    }

    operator fun set(id: Int, value: Int) = apply {
        if (id < 0 || id >= values.size) return@apply // Discard unknown settings.

        // Example: set(7, 100) sets bit 128 and stores 100, so getInitialWindowSize returns 100
        // and size is 1.
        flags = flags or (1 shl id)
        values[id] = value
    }

    val size: Int
        get() = Integer.bitCount(flags)

    companion object
}
