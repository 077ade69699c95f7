package random

/**
 * Implementation of [RandomSource] abstract class that holds a [java.util.Random]
 * instance in a [ThreadLocal] variable to where the calls get delegated.
 */
class LocalRandom: RandomBase() {

    /**
     * Each thread gets its own Random on first get, so threads never share one generator.
     */
    class RandomHolder : ThreadLocal<java.util.Random>() {

        override fun initialValue(): java.util.Random {
            return java.util.Random()
        }
    }

    private val randomHolder: ThreadLocal<java.util.Random> = RandomHolder()
    /**
     * The cast never fails, since initialValue always supplies a Random.
     */
    override fun getRandom(): java.util.Random = randomHolder.get() as java.util.Random
}
