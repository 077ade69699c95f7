/*
 * Drops file search items that carry an original signature or that a 508 notice reported as
 * deleted, matching them by board id and file sequence. The event handler fills the key list,
 * filterItems reads it, and CacheFilter's register and unregister empty it.
 */
package app.overview

import app.binder.SearchService.SearchItem
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import app.events2.Notice
import app.model.File2

class DeletedFileFilter : CacheFilter() {
    private val deletedIds: MutableList<String>

    init {
        deletedIds = ArrayList<String>()
    }

    override fun filterItems(items: List<SearchItem>): List<SearchItem> {
        val result = ArrayList<SearchItem>()
        for (item in items) {
            // Every item must be a File2, otherwise this cast throws ClassCastException.
            val file = item.toEntity() as File2
            val id = buildKey(item.boardId, file.getSequence())
            if (file.hasOriginalSignature() || deletedIds.contains(id)) {
                continue
            }
            result.add(item)
        }
        return result
    }

    override fun clear() {
        deletedIds.clear()
    }

    @Subscribe
    fun onSubscribeEvent(event: Notice) {
        if (event.type == 508) {
            // A 508 notice carries one board id as payload and a list of Long sequences as extra,
            // so board "b1" with [3, 4] adds the keys "b1:3" and "b1:4".
            val oriSequences = event.extra as List<*>
            val it: Iterator<*> = oriSequences.iterator()
            while (it.hasNext()) {
                val oriSequence = it.next()
                Log.d(TAG, "file deleted: " + event.payload + " " + oriSequence)
                val boardId = event.payload as String
                deletedIds.add(buildKey(boardId, oriSequence as Long))
            }
        }
    }

    companion object {
        private val TAG: String = DeletedFileFilter::class.java.getSimpleName()
    }
}
