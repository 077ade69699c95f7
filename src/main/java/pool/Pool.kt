package pool

/**
 * Interface that defines a typed pool allowing the acquisition and
 * release semantics. To leverage object pooling you would have to
 * implement this interface and ensure new objects are either created
 * through the pool or are added into the pool after they are created
 * in order to avoid leaking resources.
 */
interface Pool<T : Any> {
    /**
     * Acquires an instance from the pool
     *
     * @return The instance or null.
     */
    fun acquire(): T?

    /**
     * Releases an instance back to the pool.
     *
     * @return Whether the instance was put in the pool
     * @throws IllegalStateException If the instance is already in the pool.
     */
    fun release(instance: T): Boolean
}
