package app.exception

import random.LocalRandom
import random.RandomSource
import java.lang.reflect.Method

/**
 * Platform helpers for suppressed throwables and the default random source.
 */
open class ThrowableSuppressor {

    /**
     * Looked up by reflection, so where Throwable has no addSuppressed the lookup yields null and
     * suppression does nothing.
     */
    private object SuppressReflection {

        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            // Both methods are resolved once, on first use of this object.
            addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = Throwable::class.java.methods.firstOrNull {
                it.name == "getSuppressed"
            }
        }

    }

    /**
     * Attach the exception as a suppressed cause of [cause].
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If the method was not found, this call does nothing.
        SuppressReflection.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultRandom(): RandomSource = LocalRandom()

}
