package com.belrazo.mepwl.embedding

import M1.O_2
import android.app.Activity
import client.AppContext.getApplication
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Only reachable through getInstance; the constructor is private.
 */
class ActivityEmbeddingManager private constructor() {
    private val lock = ReentrantLock()
    var placeholderVisible: Boolean = false
        set(value) {
            lock.withLock { field = value }
        }

    var currentTabType: Class<*>? = null
        get() = lock.withLock { field }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    /**
     * Read by the split calculator without taking lock.
     */
    val fullscreenToggleEnabled = AtomicBoolean(false)

    private val pendingFlag = AtomicBoolean(false)

    val layoutDirection: O_2.c_2 = O_2.c_2.d
        get() = lock.withLock { field }

    val splitRatio: O_2.d_2 = O_2.d_2.e
        get() = lock.withLock { field }

    fun isActivityEmbedded(activity: Activity): Boolean {
        return M1.a_2.b.a(getApplication()).a(activity)
    }

    companion object {
        /**
         * Volatile lets the unlocked first check see a fully built instance; the second check
         * inside the lock stops two threads each creating one.
         */
        @Volatile
        private var instance: ActivityEmbeddingManager? = null
        private val instanceLock = ReentrantLock()

        fun getInstance(): ActivityEmbeddingManager {
            if (instance == null) {
                instanceLock.withLock {
                    if (instance == null) {
                        instance = ActivityEmbeddingManager()
                    }
                }
            }
            // Non-null here because instance is assigned above and never cleared.
            return instance!!
        }
    }
}
