/*
 * Loads action items for an overview screen into three lists (your turn, pending and completed)
 * from paged search caches, and reports them through the callback stored by loadBinderActions,
 * which must run before any load. Each retrieve or loadMore result goes to a build method that
 * clears and refills the matching item and entity lists. The callback then either notifies the
 * listener or asks for another page. loadActions turns filter codes into comma-separated action
 * keys plus creator or assignee criteria, builds filtered caches from them and sets filterApplied.
 * Later calls read that flag to choose between filtered and default caches, and refreshTurns and
 * loadMore clear it again.
 */
package actions

import app.binder.ResultCallback2
import app.binder.SearchService
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.model.Board
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.overview.OverviewRepository
import app.overview.PagedCache
import app.update.SortOrder
import app.util.StringUtils
import com.belrazo.util.Log

class OverviewActionsInteractorImpl : ActionsInteractor {

    companion object {
        /**
         * Page-loop threshold: a build leaving more than 50 entities (51 or more) stops further
         * loadMore calls. So does a page with hasMore false.
         */
        private const val LOAD_COUNT_PER_PAGE = 50
        private const val TAG = "OverviewActionsInteractorImpl"

        /**
         * Default key lists are used when loadActions gets no type codes. They lack the
         * meet_request and docusign keys, so those keys are sent only when a code asks for them.
         */
        private const val ACTION_YOUR_TURN_PENDING = "acknowledge_my_turn,esign_my_turn,approval_my_turn,file_request_my_turn,form_request_my_turn,pdf_form_my_turn,todo_my_turn,transaction_my_turn,integration_my_turn,decision_my_turn"
        private const val ACTION_COMPLETED = "acknowledge_completed,approval_completed,esign_completed,file_request_completed,form_request_completed,pdf_form_completed,todo_completed,transaction_completed,integration_completed,decision_completed"
        private const val ACTION_PENDING = "acknowledge_pending,esign_pending,approval_pending,file_request_pending,form_request_pending,pdf_form_pending,todo_pending,transaction_pending,integration_pending,decision_pending"
    }

    /**
     * Unfiltered caches, read by retrieveData, by filterByYourTurn and refresh when no filter is
     * in effect.
     */
    private val yourTurnActionsRepo = OverviewRepository.createPendingActionsRepo()
    private val pendingActionsRepo = OverviewRepository.createToCompletedActionsRepo()
    private val completedActionsRepo = OverviewRepository.createCompletedActionsRepo()
    /**
     * Raw search items from the latest build of each list. completedItems also decides the "has
     * completed" flag passed to onActions.
     */
    private val yourTurnItems = mutableListOf<SearchService.SearchItem>()
    private val pendingItems = mutableListOf<SearchService.SearchItem>()
    private val completedItems = mutableListOf<SearchService.SearchItem>()

    /**
     * Entity lists handed to the callback. Each build clears and refills one of them.
     */
    private val yourTurnEntities = mutableListOf<ActionEntity>()
    private val pendingEntities = mutableListOf<ActionEntity>()
    private val completedEntities = mutableListOf<ActionEntity>()

    /**
     * Set from each page's hasMore and forwarded to the callback so the listener knows whether
     * more pages exist.
     */
    private var pendingHasMore = false
    private var completedHasMore = false
    private var yourTurnHasMore = false
    /**
     * True only after loadActions runs, and cleared by refreshTurns and loadMore. Whenever it is
     * true, filterRepo has been assigned, because both branches of loadActions assign it.
     */
    private var filterApplied = false
    /**
     * Holds whichever cache the last loadActions built. That is the completed filter cache when
     * isPending was false.
     */
    private lateinit var filterRepo: PagedCache
    /**
     * Assigned only in the pending branch of loadActions, so filterByYourTurn checks isInitialized
     * before using it.
     */
    private lateinit var pendingFilterRepo: PagedCache
    private var completedFilterRepo: PagedCache? = null
    /**
     * Stored by loadBinderActions. Any notify before that throws, because the property is
     * lateinit.
     */
    private lateinit var callback: ActionsInteractor.ActionsCallback
    private var isCompletedOnly = false

    override fun loadBinderActions(
        binder: Board?,
        callback: ActionsInteractor.ActionsCallback
    ) {
        // Only the callback is kept. The binder argument is not read.
        this.callback = callback
    }

    override fun refreshTurns() {
        // Drops any filter so every default cache is reloaded.
        filterApplied = false
        retrieveData(false)
    }

    override fun clear() {
    }

    override fun sortTurns(sortType: SortOrder) {
    }

    /**
     * Pages the your-turn list when isYourTurn is true and the pending list otherwise, using the
     * filtered cache if one is in effect.
     */
    override fun filterByYourTurn(isYourTurn: Boolean) {
        if (isYourTurn) {
            if (filterApplied) {
                // filterRepo is the completed filter cache if the last loadActions had isPending
                // false.
                loadMoreYourTurn(filterRepo)
            } else {
                loadMoreYourTurn(yourTurnActionsRepo)
            }
        } else {
            if (filterApplied && ::pendingFilterRepo.isInitialized) {
                loadMorePending(pendingFilterRepo)
            } else {
                loadMorePending(pendingActionsRepo)
            }
        }
    }

    /**
     * Results are reported through the callback stored by loadBinderActions.
     */
    override fun loadActions(
        filters: IntArray?, isPending: Boolean, callback: ActionsInteractor.ActionsCallback
    ) {
        filterApplied = true
        // buffer collects your-turn keys (pending mode) or completed keys; pendingBuffer collects
        // pending keys and is filled only in pending mode.
        val buffer = StringBuilder()
        val pendingBuffer = StringBuilder()
        var isCreateByMe = false
        var isCreateByOthers = false
        var isAssignedToMe = false
        var isAssignedToOthers = false

        if (filters != null) {
            // Codes are read in array order and repeated codes append their keys again. Codes with
            // no branch, such as 15, add nothing.
            for (filterType in filters.indices) {
                when (filters[filterType]) {
                    // Example: filters [1, 3] with isPending true give buffer
                    // "acknowledge_my_turn,esign_my_turn," and pendingBuffer
                    // "acknowledge_pending,esign_pending,". Each key keeps its trailing comma.
                    1 -> {
                        appendFilterKeys(
                            "acknowledge_my_turn",
                            isPending,
                            buffer,
                            "acknowledge_pending",
                            pendingBuffer,
                            "acknowledge_completed"
                        )
                    }
                    3 -> {
                        appendFilterKeys(
                            "esign_my_turn",
                            isPending,
                            buffer,
                            "esign_pending",
                            pendingBuffer,
                            "esign_completed"
                        )
                    }
                    2 -> {
                        appendFilterKeys(
                            "approval_my_turn",
                            isPending,
                            buffer,
                            "approval_pending",
                            pendingBuffer,
                            "approval_completed"
                        )
                    }
                    4 -> {
                        appendFilterKeys(
                            "file_request_my_turn",
                            isPending,
                            buffer,
                            "file_request_pending",
                            pendingBuffer,
                            "file_request_completed"
                        )
                    }
                    12 -> {
                        appendFilterKeys(
                            "form_request_my_turn",
                            isPending,
                            buffer,
                            "form_request_pending",
                            pendingBuffer,
                            "form_request_completed"
                        )
                    }
                    17 -> {
                        appendFilterKeys(
                            "pdf_form_my_turn",
                            isPending,
                            buffer,
                            "pdf_form_pending",
                            pendingBuffer,
                            "pdf_form_completed"
                        )
                    }
                    5 -> {
                        appendFilterKeys(
                            "meet_request_my_turn",
                            isPending,
                            buffer,
                            "meet_request_pending",
                            pendingBuffer,
                            "meet_request_completed"
                        )
                    }
                    6 -> {
                        appendFilterKeys(
                            "todo_my_turn",
                            isPending,
                            buffer,
                            "todo_pending",
                            pendingBuffer,
                            "todo_completed"
                        )
                    }
                    7 -> {
                        appendFilterKeys(
                            "transaction_my_turn",
                            isPending,
                            buffer,
                            "transaction_pending",
                            pendingBuffer,
                            "transaction_completed"
                        )
                    }
                    // 8 to 11 narrow the results by creator and assignee
                    8 -> {
                        // These flags add no keys, so filters holding only 8 to 11 leave buffer
                        // empty and fall back to the default key lists.
                        isCreateByMe = true
                    }
                    9 -> {
                        isCreateByOthers = true
                    }
                    10 -> {
                        isAssignedToMe = true
                    }
                    11 -> {
                        isAssignedToOthers = true
                    }
                    13 -> {
                        appendFilterKeys(
                            "docusign_my_turn",
                            isPending,
                            buffer,
                            "docusign_pending",
                            pendingBuffer,
                            "docusign_completed"
                        )
                    }
                    14 -> {
                        // Code 14 appends both the integration keys and the docusign keys.
                        appendFilterKeys(
                            "integration_my_turn",
                            isPending,
                            buffer,
                            "integration_pending",
                            pendingBuffer,
                            "integration_completed"
                        )
                        appendFilterKeys(
                            "docusign_my_turn",
                            isPending,
                            buffer,
                            "docusign_pending",
                            pendingBuffer,
                            "docusign_completed"
                        )
                    }
                    16 -> {
                        appendFilterKeys(
                            "decision_my_turn",
                            isPending,
                            buffer,
                            "decision_pending",
                            pendingBuffer,
                            "decision_completed"
                        )
                    }
                }

            }
        }

        // The flags are captured now and applied whenever a filtered cache modifies its search
        // criteria.
        val filterAction = buildFilterAction(
            isCreateByMe,
            isCreateByOthers,
            isAssignedToMe,
            isAssignedToOthers
        )

        // An empty buffer means no type code was chosen. pendingBuffer is then empty too, since
        // both are filled together, so both get defaults.
        if (StringUtils.isNullOrEmpty(buffer.toString())) {
            if (isPending) {
                buffer.append(ACTION_YOUR_TURN_PENDING)
                pendingBuffer.append(ACTION_PENDING)
            } else {
                buffer.append(ACTION_COMPLETED)
            }
        }

        // Pending mode builds two filtered caches and fetches both. Each fetch pages on its own
        // and notifies onActions when its loop ends.
        if (isPending) {
            filterRepo = OverviewRepository.createPendingFilterActionsRepo(
                buffer.toString(),
                filterAction, "createYourTurnFilterActionsRepo"
            )
            pendingFilterRepo = OverviewRepository.createPendingFilterActionsRepo(
                pendingBuffer.toString(), filterAction, "createPendingFilterActionsRepo"
            )
            fetchYourTurnActions(filterRepo)
            fetchPendingActions(pendingFilterRepo)
        } else {
            filterRepo = OverviewRepository.createCompletedFilterActionsRepo(
                buffer.toString(), filterAction, "createPendingFilterActionsRepo"
            )
            // Kept so refresh can page the filtered completed list after a filter was applied.
            completedFilterRepo = filterRepo
            fetchCompletedActions(filterRepo)
        }
    }

    /**
     * Appends one comma-terminated key: in pending mode to both buffers, otherwise only the
     * completed key to buffer.
     */
    private fun appendFilterKeys(
        myTurn: String, isPending: Boolean, buffer: StringBuilder, pending: String,
        pendingBuffer: StringBuilder, completed: String
    ) {
        if (isPending) {
            buffer.append(myTurn)
            buffer.append(",")
            pendingBuffer.append(pending)
            pendingBuffer.append(",")
        } else {
            buffer.append(completed)
            buffer.append(",")
        }
    }

    private fun buildFilterAction(
        isCreateByMe: Boolean,
        isCreateByOthers: Boolean,
        isAssignedToMe: Boolean,
        isAssignedToOthers: Boolean
    ): OverviewRepository.CriteriaModifier {
        // Wraps the flags in a CriteriaModifier that edits the cache's criteria when the cache
        // asks for them.
        return OverviewRepository.CriteriaModifier { originCriteria -> applyFilterFlags(isCreateByMe, isCreateByOthers, isAssignedToMe, isAssignedToOthers, originCriteria) }
    }
    /**
     * Calls each criteria method whose flag is set, in turn. None excludes another, so codes 8 and
     * 9 together call both. The same criteria object is modified in place and returned.
     */
    private fun applyFilterFlags(
        isCreateByMe: Boolean,
        isCreateByOthers: Boolean,
        isAssignedToMe: Boolean,
        isAssignedToOthers: Boolean,
        originCriteria: SearchService.AggregatedCriteria
    ): SearchService.AggregatedCriteria {
        if (isCreateByMe) {
            originCriteria.createdByMeOnly()
        }
        if (isCreateByOthers) {
            originCriteria.createdByOthersOnly()
        }
        if (isAssignedToMe) {
            originCriteria.assignedToMe()
        }
        if (isAssignedToOthers) {
            originCriteria.assignedToOthers()
        }
        return originCriteria
    }

    /**
     * Starts a retrieve and also uses the result it returns at once, so yourTurnHasMore is set
     * from both the callback response and the return value, and whichever runs last wins.
     */
    private fun fetchYourTurnActions(yourTurnActionsRepo: PagedCache): List<SearchService.SearchItem> {
        Log.d(TAG, "retrieveYourTurnActions ...")
        val result = yourTurnActionsRepo.retrieve(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    Log.d(TAG, "retrieveYourTurnActions ...hasMore=${it.hasMore}, size=${it.items.size}")
                    yourTurnHasMore = it.hasMore
                    val items = it.items
                    // Rebuilds the your-turn entities from this response's items only.
                    buildYourTurnEntities(items)

                    // Example: a build giving 30 entities while hasMore is true requests another
                    // page. One giving 51 entities, or any build once hasMore is false, notifies
                    // the listener.
                    if (yourTurnEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(false)
                    } else {
                        loadMoreYourTurn(yourTurnActionsRepo)
                    }
                }
            }

            // Errors are ignored, so no callback is made for a failed retrieve.
            override fun onError(errorCode: Int, message: String?) {
            }
        })
        yourTurnHasMore = result.hasMore
        return result.items
    }

    /**
     * Clears the item and entity lists before refilling, so they reflect only the list passed in.
     */
    private fun buildYourTurnEntities(result: List<SearchService.SearchItem>) {
        yourTurnItems.clear()
        yourTurnEntities.clear()
        yourTurnItems.addAll(result)
        for (item in yourTurnItems) {
            // Items for which isMeetInvitedByMe holds are skipped entirely.
            if (!BinderUtil.isMeetInvitedByMe(item)) {
                val email = item.toEntity()
                val lastWorkflow = Board(email.objectId).workflow
                // Items whose board workflow reports status 30 are left out of the list.
                if (lastWorkflow != null && lastWorkflow.getStatus() == 30) continue
                val yourTurnEntity = createYourTurnEntity(email, item)
                yourTurnEntity?.let {
                    // Every entity in the your-turn list is marked acknowledged.
                    it.acknowledged = true
                    yourTurnEntities.add(it)
                }

            }
        }
    }

    private fun createYourTurnEntity(
        entityBase: EntityBase,
        item: SearchService.SearchItem
    ): ActionEntity? {
        return if (entityBase is Task2) {
            if (BinderActionUtil.isActionYourTurn(entityBase) && !entityBase.isCompleted) ActionEntity(
                item.boardId, item.feedSequence,
                "todo", entityBase
            ) else null
        } else if (entityBase is SignatureFile) {
            // Only signature files that are not in progress pass this check.
            if (BinderActionUtil.isActionYourTurn(entityBase) && !entityBase.isInProgress) ActionEntity(
                item.boardId,
                item.feedSequence,
                "signature",
                entityBase
            ) else null
        } else if (entityBase is Transaction) {
            if (!entityBase.isEnded && BinderActionUtil.isActionYourTurn(entityBase)) ActionEntity(
                item.boardId,
                item.feedSequence,
                "transaction",
                entityBase
            ) else null
        } else null
    }

    /**
     * Requests the next page from the given cache and loops through itself until the page
     * threshold or the last page is reached.
     */
    private fun loadMoreYourTurn(yourTurnActionsRepo: PagedCache) {
        Log.d(TAG, "yourTurnLoadMore...")
        yourTurnActionsRepo.loadMore(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    Log.d(TAG, "yourTurnLoadMore ...hasMore=${it.hasMore}, size=${it.items?.size}")
                    yourTurnHasMore = it.hasMore
                    val items = it.items
                    buildYourTurnEntities(items)

                    if (yourTurnEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(false)
                    } else {
                        loadMoreYourTurn(yourTurnActionsRepo)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * With isOnlyCompleted false, all three default caches are fetched and built, then onActions
     * is sent. With true, only the completed cache is handled and onCompletedActions is sent.
     */
    private fun retrieveData(isOnlyCompleted: Boolean) {
        if (!isOnlyCompleted) {
            Log.d(TAG, "retrieveData ...")
            val yourTurn = fetchYourTurnActions(yourTurnActionsRepo)
            // Builds synchronously from the returned page. The retrieve callbacks may rebuild the
            // same lists later.
            buildYourTurnEntities(yourTurn)
            val pending = fetchPendingActions(pendingActionsRepo)
            buildPendingEntities(pending)
            val completed = fetchCompletedActions(completedActionsRepo)
            buildCompletedEntities(completed)

            // onActions does not carry completed entities; the completed list reaches the listener
            // only through onCompletedActions.
            notifyCallback(false)
        } else {
            Log.d(TAG, "retrieve completed data ...")
            val result = fetchCompletedActions(completedActionsRepo)
            buildCompletedEntities(result)
            notifyCallback(true)
        }
    }

    /**
     * isComplete selects which listener method gets the lists. Both pass the live lists, which
     * later builds clear and refill.
     */
    private fun notifyCallback(isComplete: Boolean) {
        if (isComplete) {
            callback!!.onCompletedActions(completedEntities, completedHasMore)
        } else {
            callback!!.onActions(
                yourTurnEntities,
                pendingEntities,
                completedItems.isNotEmpty() || filterApplied,
                pendingHasMore,
                yourTurnHasMore
            )
        }
    }

    /**
     * Same retrieve and paging pattern as the your-turn fetch, writing pendingHasMore and the
     * pending lists.
     */
    private fun fetchPendingActions(pendingActionsRepo: PagedCache): List<SearchService.SearchItem> {
        val result = pendingActionsRepo.retrieve(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    Log.d(TAG, "retrievePendingActions ... hasMore=${it.hasMore} size=${it.items.size}")
                    pendingHasMore = it.hasMore
                    val items = it.items
                    buildPendingEntities(items)

                    if (pendingEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(false)
                    } else {
                        loadMorePending(pendingActionsRepo)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {

            }
        })
        pendingHasMore = result.hasMore
        return result.items
    }

    /**
     * Same filtering as buildYourTurnEntities, except the loop runs over the argument, and
     * entities are not marked acknowledged.
     */
    private fun buildPendingEntities(result: List<SearchService.SearchItem>) {
        pendingItems.clear()
        pendingEntities.clear()
        pendingItems.addAll(result)
        for (item in result) {
            if (!BinderUtil.isMeetInvitedByMe(item)) {
                val email = item.toEntity()
                val lastWorkflow = Board(email.objectId).workflow
                if (lastWorkflow != null && lastWorkflow.getStatus() == 30) continue
                val pendingEntity = createPendingEntity(email, item)
                pendingEntity?.let {
                    pendingEntities.add(it)
                }
            }
        }
    }

    /**
     * Mirrors createYourTurnEntity with isActionYourTurn negated, so open actions split between
     * the two lists by whose turn it is.
     */
    private fun createPendingEntity(
        pendingEntityBase: EntityBase,
        pendingItem: SearchService.SearchItem
    ): ActionEntity? {
        return if (pendingEntityBase is Task2) {
            if (!pendingEntityBase.isCompleted && !BinderActionUtil.isActionYourTurn(
                    pendingEntityBase
                )
            ) ActionEntity(
                pendingItem.boardId,
                pendingItem.feedSequence,
                "todo",
                pendingEntityBase
            ) else null
        } else if (pendingEntityBase is SignatureFile) {
            if (!pendingEntityBase.isInProgress && !BinderActionUtil.isActionYourTurn(
                    pendingEntityBase
                )
            ) ActionEntity(
                pendingItem.boardId,
                pendingItem.feedSequence,
                "signature",
                pendingEntityBase
            ) else null
        } else if (pendingEntityBase is Transaction) {
            if (!pendingEntityBase.isEnded && !BinderActionUtil.isActionYourTurn(
                    pendingEntityBase
                )
            ) ActionEntity(
                pendingItem.boardId,
                pendingItem.feedSequence,
                "transaction",
                pendingEntityBase
            ) else null
        } else null
    }

    /**
     * Pages the given pending cache in a loop until the threshold is passed or hasMore is false.
     */
    private fun loadMorePending(pendingRepo: PagedCache) {
        pendingRepo!!.loadMore(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    Log.d(TAG, "loadMorePending ... hasMore=${it.hasMore} size=${it.items.size}")
                    val items = it.items
                    buildPendingEntities(items)
                    // Set after building here. The order does not change what the listener
                    // receives, since notify runs afterwards.
                    pendingHasMore = it.hasMore

                    if (pendingEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(false)
                    } else {
                        loadMorePending(pendingRepo)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Retrieve and loop for the completed cache. It ends with onCompletedActions rather than
     * onActions.
     */
    private fun fetchCompletedActions(completedActionsRepo: PagedCache): List<SearchService.SearchItem> {
        val result = completedActionsRepo.retrieve(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    completedHasMore = it.hasMore
                    val items = it.items
                    buildCompletedEntities(items)

                    if (completedEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(true)
                    } else {
                        loadMoreCompleted(completedActionsRepo)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
        completedHasMore = result.hasMore
        return result.items
    }

    /**
     * Unlike the other builds, this one has no workflow-status check and no turn or state test.
     * Every Task2, SignatureFile or Transaction not excluded by isMeetInvitedByMe is kept.
     */
    private fun buildCompletedEntities(result: List<SearchService.SearchItem>) {
        completedItems.clear()
        completedEntities.clear()
        completedItems.addAll(result)
        for (item in completedItems) {
            if (!BinderUtil.isMeetInvitedByMe(item)) {
                val actionEntity = item.toEntity()
                if (actionEntity is Task2) {
                    completedEntities.add(ActionEntity(item.boardId, item.feedSequence, "todo", actionEntity))
                } else if (actionEntity is SignatureFile) {
                    completedEntities.add(ActionEntity(item.boardId, item.feedSequence, "signature", actionEntity))
                } else if (actionEntity is Transaction) {
                    completedEntities.add(ActionEntity(item.boardId, item.feedSequence, "transaction", actionEntity))
                }
            }
        }
    }

    /**
     * Pages the given completed cache until the threshold is passed or hasMore is false, then
     * sends onCompletedActions.
     */
    private fun loadMoreCompleted(completedActionsRepo: PagedCache) {
        completedActionsRepo?.loadMore(object : ResultCallback2<PagedCache.PageResult?> {
            override fun onResult(response: PagedCache.PageResult?) {
                response?.let {
                    Log.d(TAG, "loadMoreCompletedActions ... hasMore=${it.hasMore}  size=${it.items.size}")
                    completedHasMore = it.hasMore
                    val newCompletedItems = it.items
                    buildCompletedEntities(newCompletedItems)

                    if (completedEntities.size > LOAD_COUNT_PER_PAGE || !it.hasMore) {
                        notifyCallback(true)
                    } else {
                        loadMoreCompleted(completedActionsRepo)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Pages the completed list from the filtered cache when a completed filter was built and is
     * still in effect, otherwise from the default cache.
     */
    override fun refresh() {
        val completedFilter = completedFilterRepo
        if (filterApplied && completedFilter != null) {
            loadMoreCompleted(completedFilter)
        } else {
            loadMoreCompleted(completedActionsRepo)
        }
    }

    /**
     * Clears any filter and reloads only the completed list from the default cache.
     */
    override fun loadMore() {
        isCompletedOnly = true
        filterApplied = false
        retrieveData(true)
    }

    override fun sort(sortType: SortOrder) {
    }
}
