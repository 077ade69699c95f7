/*
 * Supplies the calling thread's ThreadLocalRandom as this RandomBase's generator.
 */
package app.random

import random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ModernSdkProvider : RandomBase() {

    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
