package io.buffer

import dd.SegmentedBytes

/** Binary search in the range [fromIndex, toIndex); returns the index or -(insertion point) - 1. */
internal fun IntArray.binarySearchInts(value: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex // inclusive
    var high = toIndex - 1 // inclusive

    while (low <= high) {
        val mid = (low + high).ushr(1) // safe from overflows
        val midVal = this[mid]

        when {
            midVal < value -> low = mid + 1  // this[mid] < value
            midVal > value -> high = mid - 1 // this[mid] > value
            else -> return mid // value found
        }
    }

    // A miss returns -(insertion point) - 1, which is always negative.
    return -(low + 1) // key not found
}

fun SegmentedBytes.segmentIndexFor(pos: Int): Int {
    // Searching for pos + 1 finds the first segment whose directory entry reaches past pos. For
    // directory [3, 7] and pos 3, the search misses at insertion point 1, so the answer is segment
    // 1.
    val index = directory.binarySearchInts(pos + 1, 0, segments.size)
    return if (index < 0) index.inv() else index
}
