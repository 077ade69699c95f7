package app.sequences

/**
 * A sequence that returns the values from the underlying [sequence] that are transformed by the given [transformer] function.
 */
class TransformingSequence<T, R>
constructor(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    /**
     * Each call returns a fresh iterator over the source; the transformer runs lazily, once per
     * next() call.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun next(): R {
            return transformer(iterator.next())
        }

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }
    }
}
