package com.belrazo.binder.ui.chat

/**
 * Checks whether both maps have the same set of keys.
 */

public fun <K, V> Map<K, List<V?>?>.hasSameKeys(other: Map<K, List<V?>?>): Boolean {
    // Compares keys only; differing values still count as equal.
    return this.keys == other.keys
}
