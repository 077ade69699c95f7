/*
 * Hides e-signature search items that were deleted, declined or completed while this filter is
 * registered, and leaves task and transaction items untouched. Notices 509, 510 and 511 each add a
 * board-and-sequence key to one of three lists. filterItems drops any signature item whose key
 * appears in any of those lists. The lists only grow until clear runs, which CacheFilter's
 * register and unregister both call.
 */
package app.overview

import app.binder.SearchService.SearchItem
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import app.events2.Notice
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction

class ESignFilter : CacheFilter() {
    private val deletedIds: MutableList<String>
    private val declinedIds: MutableList<String>
    private val completedIds: MutableList<String>

    init {
        deletedIds = ArrayList<String>()
        declinedIds = ArrayList<String>()
        completedIds = ArrayList<String>()
    }

    override fun filterItems(items: List<SearchItem>): List<SearchItem> {
        val result = ArrayList<SearchItem>()
        for (item in items) {
            val entity = item.toEntity()
            // Tasks and transactions are never filtered here; every other entity is cast to
            // SignatureFile and throws ClassCastException if it is something else.
            if (entity is Task2 || entity is Transaction) {
                result.add(item)
            } else {
                val signatureFile = entity as SignatureFile
                val id = buildKey(item.boardId, signatureFile.getSequence())
                // All three lists are checked alike, so which notice reported a key does not
                // change the outcome, and a key added twice is simply stored twice.
                if (!completedIds.contains(id) && !declinedIds.contains(id) && !deletedIds.contains(id)) {
                    result.add(item)
                }
            }
        }
        return result
    }

    override fun clear() {
        deletedIds.clear()
        completedIds.clear()
        declinedIds.clear()
    }

    @Subscribe
    fun onSubscribeEvent(event: Notice) {
        val boardId: String
        val recordId: Long
        // Each handled type expects the board id as a String payload and the sequence as a Long
        // extra; any other notice type is ignored.
        when (event.type) {
            509 -> {
                Log.d(TAG, "ESign deleted: " + event.payload + " " + event.extra)
                boardId = event.payload as String
                recordId = event.extra as Long
                deletedIds.add(buildKey(boardId, recordId))
            }

            510 -> {
                Log.d(TAG, "ESign declined: " + event.payload + " " + event.extra)
                boardId = event.payload as String
                recordId = event.extra as Long
                declinedIds.add(buildKey(boardId, recordId))
            }

            511 -> {
                Log.d(TAG, "ESign completed: " + event.payload + " " + event.extra)
                boardId = event.payload as String
                recordId = event.extra as Long
                completedIds.add(buildKey(boardId, recordId))
            }

            else -> {}
        }
    }

    companion object {
        private val TAG: String = ESignFilter::class.java.getSimpleName()
    }
}
