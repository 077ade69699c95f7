/*
 * Searches the user's flows by keyword, combining a local title match over a cached flow list with
 * paged server search results. A RepositoryListener keeps the cache in sync with the conversation
 * store. The cache keeps only user boards whose archive state matches the current mode, and it is
 * re-sorted newest-start-first on every change. filterFlows runs the local match, then pages
 * through server results until at least 20 non-local matches are collected or the server returns
 * nothing. The collected matches are kept in results, and reloadSearch re-shows them without a new
 * request. setData must run before attachView, detachView or destroy, since they use the lateinit
 * manager.
 */
package app.actionitem

import com.belrazo.util.Log
import app.update.TracerManager
import app.model.UserBinder
import app.binder.GlobalSearchInteractorImpl
import app.binder.ResultCallback2
import app.binder.SearchService
import app.image.BinderUtil
import app.collab.ConversationManager
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import java.util.Locale
import java.util.UUID

class FlowSearchPresenter : YourFlowsPresenter {
    private val searchRequest = GlobalSearchInteractorImpl()
    /**
     * Cache of qualifying flows, mutated only through flowListener and re-sorted after each
     * change.
     */
    private val flows = ArrayList<UserBinder>()

    /**
     * Created only by a non-append search, so the first filterFlows call must pass appendResults =
     * false or this access throws.
     */
    private lateinit var criteria: SearchService.SearchCriteria
    private var mCriteriaId = ""
    /**
     * Sent as the page number and grown by each response's total.
     */
    private var mOffset = 0
    /**
     * Set while filterFlows calls itself for another page, so that call keeps results, offset and
     * criteria.
     */
    private var isLoadingMore = false
    private var isArchivedMode = false
    private val results: MutableList<UserBinder> = ArrayList()
    private var mView: YourFlowsView? = null

    private lateinit var manager: ConversationManager;

    private val flowListener: RepositoryListener<UserBinder> = object : RepositoryListener<UserBinder> {
        override fun onItemsLoaded(newFlows: Collection<UserBinder>?) {
            if (newFlows == null) {
                return
            }
            val hadFlows = flows.isNotEmpty()
            flows.clear()
            val boards = newFlows
                .filter { flow -> isSelectable(flow) && matchesArchiveState(flow) }

            // Notifies when something was added, or when the cache held items before. A load that
            // empties the cache still refreshes the view.
            if (flows.addAll(boards) || hadFlows) {
                sortAndNotify()
            }
        }

        override fun onItemsDeleted(deletedFlows: Collection<UserBinder>?) {
            if (flows.removeAll(deletedFlows ?: return)) {
                sortAndNotify()
            }
        }

        override fun onItemsUpdated(updatedFlows: Collection<UserBinder>?) {
            // An updated flow is removed and re-added only if it still qualifies. A flow that was
            // archived in normal mode drops out this way.
            val removed = flows.removeAll(updatedFlows ?: return)
            val boards = updatedFlows
                .filter { flow -> isSelectable(flow) && matchesArchiveState(flow) }

            if (flows.addAll(boards) || removed) {
                sortAndNotify()
            }
        }

        override fun onItemsCreated(newFlows: Collection<UserBinder>?) {
            val boards = newFlows.orEmpty()
                .filter { flow -> isSelectable(flow) && matchesArchiveState(flow) }

            if (flows.addAll(boards)) {
                sortAndNotify()
            }
        }
    }

    private fun matchesArchiveState(flow: UserBinder): Boolean {
        return if (isArchivedMode) {
            flow.isArchive
        } else {
            !flow.isArchive
        }
    }

    /**
     * Creates a user binder for every search item whose board is among the cached flows.
     *
     * @param items search results
     * @return the matching user binders
     */
    private fun mapMatchingItems(items: List<SearchService.SearchItem>?): List<UserBinder>? {
        val matchedCollection: MutableList<UserBinder> = ArrayList()
        if (items == null || items.isEmpty()) {
            return matchedCollection
        }

        val currentList = this.flows

        for (item in items) {
            for (flow in currentList) {
                // Stops at the first cached flow with the same board, so each search item yields
                // at most one binder.
                if (item.boardId == flow.boardId) {
                    val binder = UserBinder()
                    binder.id = item.userBoardId
                    binder.objectId = TracerManager.getTracer().userId
                    matchedCollection.add(binder)
                    break
                }
            }
        }

        return matchedCollection
    }

    /**
     * Filters the cached flows whose display title contains the keywords, ignoring case.
     *
     * @param keyWords search keywords
     * @return the matching flows
     */
    private fun filterByKeywords(keyWords: String): List<UserBinder>? {
        // Example: with keyword "REP", a flow titled "Weekly report" matches, because both sides
        // are lowercased.
        return flows.filter { flow ->
            BinderUtil.getDisplayTitle(flow)
                .lowercase(Locale.ROOT)
                .contains(keyWords.lowercase(Locale.ROOT))
        }.toMutableList()
    }

    private fun isSelectable(flow: UserBinder): Boolean {
        // Only user boards are listed
        return flow.isUserBoard
    }

    class FlowDateComparator : Comparator<UserBinder?> {
        /**
         * Orders the most recently started flow first.
         */
        override fun compare(b1: UserBinder?, b2: UserBinder?): Int {
            val timeStarted1 = BinderUtil.getMeetActualStart(b1)
            val timeStarted2 = BinderUtil.getMeetActualStart(b2)

            // The arguments are swapped to get descending order. Starts 200 and 100 give
            // compareValues(100, 200) < 0, so the flow started at 200 comes first.
            return compareValues(timeStarted2, timeStarted1)
        }
    }

    private fun sortAndNotify() {
        // Each flow is flagged while the sort runs and unflagged afterwards.
        for (b in flows) {
            b.setSorting(true)
        }

        if (flows.size > 1) {
            flows.sortWith(FlowDateComparator())
        }
        for (b in flows) {
            b.setSorting(false)
        }

        mView?.updateFlows(flows)
    }

    override fun setData(data: Void?) {
        manager = MepCoreManager.getInstance().conversationManager
    }

    override fun setArchivedMode(isArchived: Boolean) {
        this.isArchivedMode = isArchived
    }

    override fun detachView() {
        mView = null;
        // Listener removal uses manager, so detachView before setData throws.
        manager.removeStoreListener(flowListener)
    }

    override fun destroy() {
        mView = null;
        manager.removeStoreListener(flowListener)
    }

    override fun filterFlows(keyWords: String, appendResults: Boolean) {
        val searchRequest = this.searchRequest ?: return

        // A fresh search clears the results collected earlier. Paging calls keep adding to them.
        if (!isLoadingMore && !appendResults) {
            results.clear()
        }

        // Filter the cached flows by keywords
        val serverResponse = filterByKeywords(keyWords)

        // A new query cancels the previous criteria id and uses a new random id, which lets the
        // search service tell the requests apart.
        if (!appendResults && !isLoadingMore) {
            // Reset offset as it is a new search
            mOffset = 0
            // Cancel old searches
            searchRequest.cancelSearch(mCriteriaId)
            mCriteriaId = UUID.randomUUID().toString()
            criteria = SearchService.SearchCriteria(mCriteriaId)
                .withCategory("member")
        }
        // Reset before the request, so only a paging call made from onResult counts as loading
        // more.
        isLoadingMore = false

        if (isArchivedMode) {
            // Archive mode sets this data source on every call, including paging calls that reuse
            // criteria.
            criteria.withDataSource("archived_boards")
        }

        criteria.withKeyword(keyWords)
            .withPageNumber(mOffset)
            .withPageSize(20)

        searchRequest.search(criteria, object : ResultCallback2<SearchService.SearchResult?> {
            override fun onResult(searchResult: SearchService.SearchResult?) {
                if (searchResult == null) {
                    return
                }

                // Example: a first response with total 20 makes the next recursive request ask for
                // page number 20.
                mOffset += searchResult.total

                val serverSuggestions = searchResult.items
                // Keeps items whose board is in the store and is a user board. Boards missing from
                // the store are dropped.
                val validItems = serverSuggestions
                    .filter { item ->
                        MepCoreManager.getInstance().conversationManager.getBoardFromStore(item.boardId)
                            ?.let { isSelectable(it) } ?: false
                    }
                    .toMutableList()

                Log.d(
                    "YourFlowsPresenter", "items is empty={},response.count={}",
                    validItems.isEmpty(), searchResult.total
                )

                // Server items already shown by the local title match are removed so a flow is not
                // listed twice.
                val localMatchIds = serverResponse?.map {
                    it.boardId
                }?.toSet() ?: emptySet()

                // Drop items that already match locally
                validItems.removeAll {
                    localMatchIds.contains(it.boardId)
                }

                // mapMatchingItems keeps only items whose board is in the cached flows, so valid
                // items outside the cache add nothing.
                val resultItems = mapMatchingItems(validItems)
                if (resultItems != null) {
                    results.addAll(resultItems)
                }

                // Fetch the next page while less than a full page was collected and the server still returns items
                if ((results.isEmpty() || results.size < 20 || validItems.isEmpty()) && searchResult.total > 0) {
                    isLoadingMore = true
                    filterFlows(keyWords, appendResults)
                } else {
                    // Local matches come first and the accumulated server-only results second.
                    mView?.showFlows(serverResponse as MutableList<UserBinder>?, results)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                // On an error no results are shown, and the view is asked to schedule another
                // search.
                mView?.scheduleSearch()
            }
        })
    }

    override fun attachView(view: YourFlowsView) {
        this.mView = view
        // Registering the listener is what fills flows, so the cache stays empty until a view is
        // attached.
        manager.addStoreListener(flowListener)
    }

    override fun reloadSearch(keyWords: String) {
        // Filter the cached flows by keywords
        val serverMatches = filterByKeywords(keyWords)
        // Copies results, so the filtering below does not change the stored server results.
        val currentResults = ArrayList(results)

        // Filter out all results that have local matches
        val iterator = currentResults.iterator()
        while (iterator.hasNext()) {
            val result = iterator.next()
            // A result is removed when any local match shares its board id.
            if (serverMatches != null) {
                for (serverMatch in serverMatches) {
                    if (result.boardId == serverMatch.boardId) {
                        iterator.remove()
                    }
                }
            }
        }
        mView?.showFlows(serverMatches as MutableList<UserBinder>, currentResults)
    }

    companion object {
    }
}
