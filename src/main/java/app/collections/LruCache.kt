package app.collections

/**
 * Map that keeps its entries in access order, least recently accessed first.
 *
 * @param initialCapacity The initial capacity of the map (number of elements before resize).
 * @param loadFactor The load factor of the map.
 */
class LruCache<K : Any, V : Any>(initialCapacity: Int, loadFactor: Float) {
    /**
     * Access order means get also moves an entry to the end, so reads modify iteration order.
     */
    private val map: LinkedHashMap<K, V>

    /**
     * @param key The key whose associated value is to be returned.
     *
     * @return the value to which the specified key is mapped, or null if this map
     * contains no mapping for the key
     */
    operator fun get(key: K): V? {
        // Even a read reorders the map, so concurrent reads also need external locking.
        return map[key]
    }

    /**
     * @return The entries in the map.
     */
    fun entries(): MutableSet<MutableMap.MutableEntry<K, V>> {
        // This is the live entry set, least recently accessed first; changes to it alter the map.
        return map.entries
    }

    val isEmpty: Boolean
        /**
         * @return `true` if there is no values in the map. False, otherwise.
         */
        get() = map.isEmpty()

    /**
     *
     * Inserts a key-value pair into the map. If the key already exists, its value is replaced.
     *
     * @param key Key at which to store the value.
     * @param value The value to store for the given key.
     * @return The old value stored in the same key, or null if there is no such key present.
     */
    fun put(key: K, value: V): V? {
        return map.put(key, value)
    }

    /**
     * Removes the value stored for the given key.
     *
     * @param key The key to be removed
     * @return The previous value stored in the map for the given key, or null
     * if there is no such key present.
     */
    fun remove(key: K): V? {
        return map.remove(key)
    }

    init {
        // The third argument true selects access order instead of insertion order.
        map = LinkedHashMap(initialCapacity, loadFactor, true)
    }
}
