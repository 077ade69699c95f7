package random

import java.io.Serializable
import platform.RandomProvider

/**
 * Minimal random number generator abstraction with a default implementation.
 */
abstract class RandomSource {

    /**
     * Gets the next random [Int] from the random number generator.
     *
     * Implementors must implement this function.
     */
   abstract fun nextInt2(): Int

    /**
     * Gets a random [Int] number between 0 (inclusive) and [until] (exclusive)
     * from the random number generator.
     *
     * Implementors must implement this function.
     */
     abstract fun nextIntUntil(until: Int): Int

    /**
     * The default random number generator.
     */
    class DefaultRandom private constructor(): RandomSource(), Serializable {
        /**
         * Forwards to the shared defaultImpl, so every DefaultRandom call draws from that one
         * provider instance.
         */
        override fun nextInt2(): Int {
            return defaultImpl.nextInt2()
        }

        override fun nextIntUntil(until: Int): Int {
            return defaultImpl.nextIntUntil(until)
        }
    }

    companion object {
        /**
         * Set when the companion is initialised, before Default is built, so Default never
         * forwards to an unset field.
         */
        val defaultImpl: RandomSource = RandomProvider.instance.defaultRandom()

        /**
         * Returns a default implementation of the random number generator
         */
        val Default: DefaultRandom = DefaultRandom()
    }
}
