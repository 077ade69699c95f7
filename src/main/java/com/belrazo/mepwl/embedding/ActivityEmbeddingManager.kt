/*
 * Holds process-wide embedding state in a lazily created singleton. It keeps the placeholder's
 * visibility, the tab type written by the factory's callbacks, a fullscreen toggle read by the
 * split calculator, and a fixed direction and ratio for customized splits. The setters and custom
 * getters of the plain properties share one ReentrantLock, and the flags are AtomicBooleans.
 */
package com.belrazo.mepwl.embedding

import androidx.window.embedding.ActivityEmbeddingController
import androidx.window.embedding.SplitAttributes
import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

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

    val fullscreenToggleEnabled = AtomicBoolean(false)

    private val pendingFlag = AtomicBoolean(false)

    val layoutDirection: SplitAttributes.LayoutDirection = SplitAttributes.LayoutDirection.LOCALE
        get() = lock.withLock { field }

    val splitRatio: SplitAttributes.SplitType = SplitAttributes.SplitType.SPLIT_TYPE_EQUAL
        get() = lock.withLock { field }

    fun isActivityEmbedded(activity: Activity): Boolean {
        // The answer comes from the library's controller for the activity's application, not from
        // any state stored here.
        return ActivityEmbeddingController.getInstance(activity.application).isActivityEmbedded(activity)
    }

    companion object {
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
            return instance!!
        }
    }
}
