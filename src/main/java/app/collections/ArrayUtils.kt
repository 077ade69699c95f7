package app.collections

object ArrayUtils {
    @JvmField
    val EMPTY_INTS: IntArray = IntArray(0)
    @JvmField
    val EMPTY_LONGS: LongArray = LongArray(0)
    @JvmField
    val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls<Any>(0)

    @JvmStatic
    fun idealLongArraySize(need: Int): Int {
        // Works in bytes, then converts: need 10 gives 80 bytes, rounded to 116, so 14 longs.
        return idealByteArraySize(need * 8) / 8
    }

    /**
     * Returns the index of [value] in the first [size] elements, or the bitwise complement
     * of its insertion point when it is absent.
     */
    @JvmStatic
    fun binarySearchInts(array: IntArray, size: Int, value: Int): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < value) {
                lo = mid + 1
            } else if (midVal > value) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        // Inverting gives a negative result for absent values; insertion point is recovered with
        // inv() again. Empty range (size 0) returns -1, i.e. insert at 0.
        return lo.inv()
    }

    /**
     * Returns the index of [value] in the first [size] elements, or the bitwise complement
     * of its insertion point when it is absent.
     */
    @JvmStatic
    fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < value) {
                lo = mid + 1
            } else if (midVal > value) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        // Same encoding as binarySearchInts: absent values return the complemented insertion
        // point.
        return lo.inv()
    }

    @JvmStatic
    fun objectsEqual(a: Any?, b: Any?): Boolean {
        return a == b
    }

    /**
     * Returns the smallest size of the form 2^i - 12 (4 <= i < 32) that is at least [need],
     * or [need] itself if there is none.
     */
    @JvmStatic
    fun idealByteArraySize(need: Int): Int {
        // For need 20 the answer is 20 (32 - 12); need 21 gives 52. Sizes above 2^31 - 12 fall
        // through.
        for (i in 4..31) if (need <= (1 shl i) - 12) return (1 shl i) - 12

        // Zero or negative need yields 4, the smallest form; a need too large is returned
        // unchanged.
        return need
    }

    @JvmStatic
    fun idealIntArraySize(need: Int): Int {
        // Example: need 10 gives 40 bytes, rounded to 52, so 13 ints.
        return idealByteArraySize(need * 4) / 4
    }
}
