/*
 * Keeps an in-memory map of the user's archived binders, filled from paged
 * READ_ARCHIVED_USERBOARD_BY_PAGINATION requests and then kept in step with the user binder cache.
 * Construction loads the first page at once when connected, or waits for the first connection.
 * After the first page arrives, the manager listens to the cache and turns its events into
 * created, updated and deleted events for its own listeners, based on each binder's archive flag.
 * A listener added later receives the loaded set at once. stop() detaches from the cache and the
 * connection and resets the paging state.
 */
package app.collab

import api.Remote.ApiClient
import api.json.JsonRequest
import app.binder.ResultCallback2
import app.model.UserBinder
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

// Keeps the user's archived binders, loaded page by page.
class UserArchivedBinderManager(mUserBinderRepository: UserBinderCache) {
    private val binderRepository: UserBinderCache = mUserBinderRepository
    private val isdk: ApiClient = TracerManager.getTracer()
    /**
     * Keyed by board id. The LinkedHashMap keeps insertion order, so getBinders returns binders in
     * the order they arrived.
     */
    private val binderById: MutableMap<String, UserBinder> = LinkedHashMap()
    private val listeners: MutableSet<RepositoryListener<UserBinder>> = LinkedHashSet()
    /**
     * Holds -1 before any response. Afterwards it holds the server's next_page_start, or 0 when
     * that is absent, and hasMorePages reads 0 as the end.
     */
    private var pageStartNext: Long = -1
    // 0: not loaded, 1: loading the first page, 2: first page loaded
    private var loadState = 0
    private val connectionListener: MepCoreManager.ConnectionListener
    private val binderListener: RepositoryListener<UserBinder>
    private fun loadFirstPage() {
        loadPage(0, 50, null)
    }

    /**
     * Only a request with pageStart 0 counts as the first page. It moves loadState from 1 to 2 (or
     * back to 0 on failure), sends onItemsLoaded and starts listening to the cache. Later pages
     * send only onItemsCreated, and only when they bring binders not already held.
     */
    private fun loadPage(pageStart: Long, pageSize: Int, callback: ResultCallback2<Void?>?) {
        val request = pageStart == 0L
        val req = JsonRequest("READ_ARCHIVED_USERBOARD_BY_PAGINATION")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = isdk.userId
        req.putData("page_start", pageStart)
        req.putData("page_size", pageSize)
        if (request) {
            loadState = 1
        }
        Log.d(TAG, "readArchivedBinders, req=$req")
        isdk.sendRequest(req) { result, _ ->
            Log.d(TAG, "readArchivedBinders, resp=" + result)
            if (!result.isSuccess) {
                if (request) {
                    loadState = 0
                }
                callback?.onError(result.errorDetailCode, result.errorDescription)
                return@sendRequest
            }
            // A missing next_page_start becomes 0, which ends paging.
            pageStartNext = result.getData()?.getLong("next_page_start") ?: 0L
            val tees = result.getData()?.getObjectList("boards")
            val binders: List<UserBinder>
            if (tees != null) {
                binders = ArrayList()
                for (e in tees) {
                    val id = e.getString("board_id")
                    val binder: UserBinder?
                    if (binderById.containsKey(id)) {
                        binder = null
                    } else {
                        binder = UserBinder(isdk.userId, e.getString("item_id"))
                        binderById[id] = binder
                    }
                    if (binder != null) {
                        binders.add(binder)
                    }
                }
            } else {
                binders = emptyList()
            }
            Log.d(TAG, "readArchivedBinders, count=" + binders.size)
            if (request) {
                loadState = 2
                // Iterates a copy so that a listener may add or remove listeners during the
                // callback.
                for (listener in listeners.toList()) {
                    listener.onItemsLoaded(binders)
                }
                // Cache events are taken in only from this point on.
                binderRepository.addListener(binderListener)
            } else if (binders.isNotEmpty()) {
                for (listener in listeners.toList()) {
                    listener.onItemsCreated(binders)
                }
            }
            callback?.onResult(null)
        }
    }

    /**
     * Returns to the not-loaded state, so a later addListener with a new listener starts
     * loadFirstPage again. The listener set itself is kept.
     */
    fun stop() {
        binderRepository.removeListener(binderListener)
        binderById.clear()
        pageStartNext = -1
        loadState = 0
        MepCoreManager.getInstance().removeConnectionListener(connectionListener)
    }

    fun getBinder(binderId: String): UserBinder? {
        return binderById[binderId]
    }

    fun hasMorePages(): Boolean {
        return pageStartNext != 0L
    }

    fun getBinders(): Collection<UserBinder> {
        return binderById.values.toList()
    }

    /**
     * Later pages ask for 100 entries, against 50 for the first page. When no pages remain, the
     * callback completes at once with null.
     */
    fun loadNextPage(callback: ResultCallback2<Void?>?) {
        if (hasMorePages()) {
            loadPage(pageStartNext, 100, callback)
        } else callback?.onResult(null)
    }

    fun addListener(listener: RepositoryListener<UserBinder>) {
        if (!listeners.add(listener)) {
            // same listener
            return
        }
        // State 1 sends nothing now. The new listener is already in the set, so the pending
        // first-page response delivers onItemsLoaded to it.
        when (loadState) {
            0 -> {
                loadFirstPage()
            }
            2 -> {
                listener.onItemsLoaded(getBinders())
            }
        }
    }

    fun removeListener(listener: RepositoryListener<UserBinder>) {
        listeners.remove(listener)
    }

    companion object {
        private val TAG = UserArchivedBinderManager::class.java.simpleName
    }

    init {
        binderListener = object : RepositoryListener<UserBinder> {
            override fun onItemsLoaded(items: Collection<UserBinder>) {}
            // Only archived binders not yet held are stored and forwarded.
            override fun onItemsCreated(items: Collection<UserBinder>) {
                val createdBinders: MutableList<UserBinder> = ArrayList()
                for (binder in items) {
                    val loaded = binderById.containsKey(binder.boardId)
                    if (binder.isArchive && !loaded) {
                        binderById[binder.boardId] = binder
                        createdBinders.add(binder)
                    }
                }
                Log.d(TAG, "onCreated, size=" + createdBinders.size)
                if (createdBinders.isNotEmpty()) {
                    for (listener in listeners.toList()) {
                        listener.onItemsCreated(createdBinders)
                    }
                }
            }

            // Forwards only binders that were held; the non-null result of remove doubles as the
            // membership test.
            override fun onItemsDeleted(items: Collection<UserBinder>) {
                val removedBinders: MutableList<UserBinder> = ArrayList()
                for (binder in items) { // Check if the binder is contained in the list
                    if (binderById.remove(binder.boardId) != null) {
                        removedBinders.add(binder)
                    }
                }
                Log.d(TAG, "onDeleted, deleted=" + removedBinders.size)
                if (removedBinders.isNotEmpty()) {
                    for (listener in listeners.toList()) {
                        listener.onItemsDeleted(removedBinders)
                    }
                }
            }

            // An update can move a binder into or out of the archive. An archived, unknown binder
            // becomes created, an archived, known one stays an update, and an unarchived, known
            // one is removed. Events go out in delete, update, create order.
            override fun onItemsUpdated(items: Collection<UserBinder>) {
                val createdBinders: MutableList<UserBinder> = ArrayList()
                val deleteBinders: MutableList<UserBinder> = ArrayList()
                val updateBinders: MutableList<UserBinder> = ArrayList()
                for (binder in items) {
                    val loaded = binderById.containsKey(binder.boardId)
                    if (binder.isArchive) {
                        if (loaded) {
                            updateBinders.add(binder)
                        } else {
                            binderById[binder.boardId] = binder
                            createdBinders.add(binder)
                        }
                    } else {
                        if (loaded) {
                            binderById.remove(binder.boardId)
                            deleteBinders.add(binder)
                        }
                    }
                }
                Log.d(TAG, "onUpdated, deleted=" + deleteBinders.size + ", updated=" + updateBinders.size + ", created=" + createdBinders.size)
                if (deleteBinders.isNotEmpty()) {
                    for (listener in listeners.toList()) {
                        listener.onItemsDeleted(deleteBinders)
                    }
                }
                if (updateBinders.isNotEmpty()) {
                    for (listener in listeners.toList()) {
                        listener.onItemsUpdated(updateBinders)
                    }
                }
                if (createdBinders.isNotEmpty()) {
                    for (listener in listeners.toList()) {
                        listener.onItemsCreated(createdBinders)
                    }
                }
            }
        }
        connectionListener = object : MepCoreManager.ConnectionListener {
            // Unregisters itself on the first connect. It loads only if nothing has loaded and
            // nothing is loading.
            override fun onConnectedChanged(connected: Boolean) {
                if (connected) {
                    MepCoreManager.getInstance().removeConnectionListener(this)
                    if (loadState == 0) {
                        loadFirstPage()
                    }
                }
            }
        }
        // Loads now when already connected; otherwise the connection listener starts the load
        // later.
        if (MepCoreManager.getInstance().isConnected) {
            loadFirstPage()
        } else {
            MepCoreManager.getInstance().addConnectionListener(connectionListener)
        }
    }
}
