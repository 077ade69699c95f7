package validation

/**
 * Wraps a value whose checks are chained through filter.
 */
abstract class Valid<T> {
    abstract fun getValue(): T

    /**
     * @param condition Checks the value
     * @return `this` if it satisfies [condition] or returns an
     * [InvalidValue] otherwise
     */
    abstract fun filter(message: String, condition: (T) -> Boolean): Valid<T>
}
