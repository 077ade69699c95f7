/*
 * Keeps one shared Context and pushes it to listeners: setContext stores it and notifies every
 * registered listener, while addListener hands a late listener the current context at once before
 * registering it.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {
    @Volatile
    private var context: Context? = null
    private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet()

    fun addListener(listener: ContextListener) {
        context?.let {
            listener.onContextAvailable(it)
        }
        listeners.add(listener)
    }

    fun clearContext() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context
        for (listener in listeners) {
            listener.onContextAvailable(context)
        }
    }

    fun getContext(): Context? {
        return context
    }

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }
}
