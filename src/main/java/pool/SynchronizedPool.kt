package pool

/**
 * Class for synchronized thread safe object pooling.
 *
 * @see BoundedPool
 */
class SynchronizedPool<T : Any>(maxPoolSize : Int) : BoundedPool<T>(maxPoolSize) {
    /**
     * A private lock object, so outside code that synchronizes on this pool cannot block acquire
     * or release.
     */
    private val lock = Object()

    override fun acquire(): T? {
        synchronized(lock) { return super.acquire() }
    }

    override fun release(instance: T): Boolean {
        synchronized(lock) { return super.release(instance) }
    }
}
