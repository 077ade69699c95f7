package app.overview

import app.binder.SearchService.SearchItem
import app.events2.EventBus

/**
 * Base for filters that remember locally changed items and drop them from search results until
 * cleared.
 */
abstract class CacheFilter {
    // Key identifying an item by its binder id and sequence
    fun buildKey(binderId: String, sequence: Long): String {
        // Separated by ':' so that ids such as "b1" with 23 and "b12" with 3 give distinct keys.
        return "$binderId:$sequence"
    }

    fun register() {
        // Clearing on register and unregister means remembered ids never outlive one subscription.
        clear()
        EventBus.register(this)
    }

    fun unregister() {
        clear()
        EventBus.unregister(this)
    }

    abstract fun clear()

    abstract fun filterItems(items: List<SearchItem>): List<SearchItem>
}
