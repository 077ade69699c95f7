/*
 * Fixed-capacity stack of reusable instances: release pushes onto the top and acquire pops the
 * most recently released item, returning null when empty.
 */
package pool

/**
 * Constructor
 * @param maxPoolSize The max pool size.
 *
 * @throws IllegalArgumentException If the size is not greater than zero.
 */
open class BoundedPool<T : Any>(maxPoolSize: Int) : Pool<T> {
    private val items: Array<Any?>
    /**
     * Count of filled slots; items below this index are non-null and the rest are null.
     */
    private var size = 0

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        this.items = arrayOfNulls(maxPoolSize)
    }

    /**
     * Compares by identity, so an equal but distinct object counts as absent.
     */
    private operator fun contains(instance: T): Boolean {
        val size = size
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        return if (size > 0) {
            val lastIndex = size - 1
            val instance = items[lastIndex] as T
            items[lastIndex] = null
            size--
            instance
        } else {
            null
        }
    }

    override fun release(instance: T): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        // When full, the instance is not stored and false is returned.
        if (size < items.size) {
            items[size] = instance
            size++

            return true
        }
        return false
    }
}
