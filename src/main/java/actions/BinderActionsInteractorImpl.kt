/*
 * Collects a binder's to-dos, signature files and transactions into three action groups (your
 * turn, pending and completed) and reports them to an ActionsCallback. loadBinderActions must run
 * first: it stores the binder and the callback, creates the three interactors and registers this
 * object as their listener. The up-to-date callback runs retrieve, which fetches all three kinds
 * of item one after another on the main scope. Listener callbacks and the turn and sort methods
 * call rebuildItems, which regroups the cached lists, sorts each group with compareItems and hands
 * the result to updateView. When paging is on, updateView reveals each group in pages of 50.
 */
package actions

import actions.ActionsInteractor.ActionsCallback
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderTodoListInteractor
import app.binder.MeetingInteractor
import app.binder.ResultCallback2
import app.media.MediaUtils
import app.model.Board
import app.model.Task2 as BinderTodo
import app.model.Transaction as BinderTransaction
import app.model.SignatureFile
import app.model.TodoEntity
import app.update.SortOrder
import action.await.TransactionStepViews
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BinderActionsInteractorImpl @JvmOverloads constructor(private val canPaging: Boolean = true) :
    ActionsInteractor,
    BinderService.BinderEventListener,
    MeetingInteractor.MeetingCallback,
    BinderFileFolderService.SignatureListener,
    BinderService.ActivityListener {
    /**
     * These lateinit interactors are set only by loadBinderActions, so refreshTurns, loadMore or
     * clear called before it throws UninitializedPropertyAccessException.
     */
    lateinit var binderFileFolderInteractor: BinderFileFolderService
    lateinit var binderInteractor: BinderService
    private lateinit var binderTodoInteractor: MeetingInteractor
    lateinit var mCallback: ActionsCallback
    private var binder: Board? = null
    private var showPendingOnly = false
    private var initialized = false

    /**
     * Cached source items that rebuildItems regroups on every rebuild; the listener callbacks and
     * retrieve change them, while the three group lists are derived from them.
     */
    private val todos = ArrayList<TodoEntity>()
    private val signatureFiles = ArrayList<SignatureFile>()
    private val transactions = ArrayList<BinderTransaction>()

    /**
     * Resets initialized so that the next refreshTurns or loadMore asks for the binder again
     * instead of only rebuilding from the cache.
     */
    override fun loadBinderActions(binder: Board?, callback: ActionsCallback) {
        this.binder = binder
        initialized = false
        mCallback = callback

        binderInteractor = BinderInteractor()
        binderInteractor.addItem(this)
        binderInteractor.setBinderCallbacks(this)

        binderTodoInteractor = BinderTodoListInteractor()
        binderTodoInteractor.searchMeetings(binder, this)

        binderFileFolderInteractor = BinderFileFolderInteractorImpl()
        binderFileFolderInteractor.subscribe(binder, null, this)
    }

    override fun loadActions(
        filters: IntArray?,
        isPending: Boolean,
        callback: ActionsCallback
    ) {
    }

    override fun refresh() {
    }

    /**
     * Bridges the callback-style fetch into a suspend call: onResult resumes with the list, and
     * onError resumes with null so that the caller can skip this kind of item and continue with
     * the others.
     */
    private suspend fun fetchTransactions(): List<BinderTransaction>? = suspendCancellableCoroutine<List<BinderTransaction>?> {
        val cb = object : ResultCallback2<List<BinderTransaction>> {
            override fun onError(errorCode: Int, message: String?) {
                it.resume(null, null)
            }

            override fun onResult(response: List<BinderTransaction>) {
                it.resume(response, null)
            }

        }
        binderInteractor.fetchActivities(cb)
    }

    private suspend fun fetchTodos(): List<TodoEntity>? = suspendCancellableCoroutine<List<TodoEntity>?> {
        val cb = object : ResultCallback2<List<TodoEntity>> {
            override fun onError(errorCode: Int, message: String?) {
                it.resume(null, null)
            }

            override fun onResult(response: List<TodoEntity>) {
                it.resume(response, null)
            }

        }
        binderTodoInteractor.fetchMeetings(cb)
    }

    private suspend fun fetchSignatureFiles(): List<SignatureFile>? = suspendCancellableCoroutine<List<SignatureFile>?> {
        val cb = object : ResultCallback2<List<SignatureFile>> {
            override fun onError(errorCode: Int, message: String?) {
                it.resume(null, null)
            }

            override fun onResult(response: List<SignatureFile>) {
                it.resume(response, null)
            }

        }
        binderFileFolderInteractor.listSignatures(cb)
    }

    /**
     * Runs on the main dispatcher, so the list updates and the callback in rebuildItems happen on
     * the main thread.
     */
    private fun retrieve() {
        val myScope = MainScope()
        myScope.launch {

            // The three fetches run in sequence, each suspending until its callback answers, and a
            // null result leaves that cached list unchanged; the single emit then triggers exactly
            // one rebuild after all three have finished.
            flow {
                Log.d(TAG, "retrieve data")
                val fetchTransactions = fetchTransactions()
                fetchTransactions?.let { transactions.addAll(it) }
                val todo = fetchTodos()
                todo?.let { todos.addAll(todo) }
                val signatureFiles = fetchSignatureFiles()
                signatureFiles?.let { this@BinderActionsInteractorImpl.signatureFiles.addAll(signatureFiles) }
                emit(true)

            }.collect {
                rebuildItems()
            }
        }
    }


    /**
     * Takes effect only when rebuildItems sorts again; sort stores the order without rebuilding,
     * while sortTurns also rebuilds.
     */
    private var sortType = SortOrder.CREATION_TIME

    /**
     * One-based page counts: each index says how many pages of 50 are shown from the start of its
     * group, and each max is the number of pages, never below 1.
     */
    private var yourTurnIndex = 1
    private var pendingIndex = 1
    private var maxYourTurn = 1
    private var maxPending = 1
    private val yourTurnItems = ArrayList<ActionEntity>()
    private val pendingItems = ArrayList<ActionEntity>()
    private val completedItems = ArrayList<ActionEntity>()

    private val itemComparator =
        Comparator<ActionEntity> { lhs, rhs -> compareItems(lhs, rhs) }

    /**
     * When showPendingOnly is set, only the completed group is reported, with false as the second
     * argument, and the paging state is left unchanged.
     */
    private fun updateView() {
        if (showPendingOnly) {
            mCallback.onCompletedActions(completedItems, false)
            return
        }
        if (canPaging) {
            // For example, 120 items give ceil(2.4) = 3 pages; 0 items give 0, which is raised to
            // 1 so the clamping below never brings an index down to 0.
            maxYourTurn =
                if (Math.ceil(yourTurnItems.size * 1.0 / 50).toInt() == 0) 1 else Math.ceil((yourTurnItems.size * 1.0).toDouble() / 50)
                    .toInt()
            maxPending =
                if (Math.ceil(pendingItems.size * 1.0 / 50).toInt() == 0) 1 else Math.ceil((pendingItems.size * 1.0).toDouble() / 50)
                    .toInt()

            // Clamping matters after items disappear: if the group shrinks from 3 pages to 2 while
            // the index is 3, the index drops back to 2.
            if (yourTurnIndex > maxYourTurn) {
                yourTurnIndex = maxYourTurn
            }
            if (pendingIndex > maxPending) {
                pendingIndex = maxPending
            }

            // Shows a prefix, not a single page: with 120 items, index 2 yields subList(0, 100),
            // and index 3 gives 150 >= 120, so the whole list is passed.
            val yourTurn =
                if ((yourTurnIndex * 50) >= yourTurnItems.size) yourTurnItems else yourTurnItems.subList(
                    0,
                    (yourTurnIndex * 50)
                )
            val pending =
                if ((pendingIndex * 50) >= pendingItems.size) pendingItems else pendingItems.subList(
                    0,
                    (pendingIndex * 50)
                )
            Log.d(
                TAG,
                "yourTurnIndex=$yourTurnIndex,maxYourTurn=$maxYourTurn,yourTurn size=${yourTurnItems.size}," +
                        "pendingIndex=$pendingIndex,maxPending=$maxPending,pending size=${pendingItems.size}"
            )
            // The has-more flags are true while the index is below the page count, so with 3 pages
            // they stay true for indexes 1 and 2.
            mCallback.onActions(
                yourTurn,
                pending,
                completedItems.isNotEmpty(),
                pendingIndex < maxPending,
                yourTurnIndex < maxYourTurn
            )

        } else {
            mCallback.onActions(yourTurnItems, pendingItems, completedItems.isNotEmpty())
        }
    }

    // Newest first; with DUE_DATE, items with a due date come first, earliest due date first.
    private fun compareItems(lhs: ActionEntity, rhs: ActionEntity): Int {
        // Names and due times keep their defaults unless the current sort order needs them, so a
        // type that has no due time, such as SignatureFile or an unknown entity, counts as having
        // none.
        var lhsName = ""
        var rhsName = ""
        val lhsId: Long
        val rhsId: Long
        var lhsTime: Long = 0
        var rhsTime: Long = 0

        when (lhs.entity) {
            is SignatureFile -> {
                val file: SignatureFile = lhs.entity as SignatureFile
                lhsId = file.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    lhsName = file.name
                }
            }
            is BinderTodo -> {
                val todo: BinderTodo = lhs.entity as BinderTodo
                lhsId = todo.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    lhsName = todo.name
                }
                if (sortType === SortOrder.DUE_DATE) {
                    lhsTime = todo.timestamp
                }
            }
            is BinderTransaction -> {
                val transaction: BinderTransaction = lhs.entity as BinderTransaction
                lhsId = transaction.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    lhsName = transaction.title
                }
                if (sortType === SortOrder.DUE_DATE) {
                    lhsTime = transaction.expirationDate
                }
            }
            else -> {
                lhsId = 0
            }
        }
        when (rhs.entity) {
            is SignatureFile -> {
                val file: SignatureFile = rhs.entity as SignatureFile
                rhsId = file.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    rhsName = file.name
                }
            }
            is BinderTodo -> {
                val todo: BinderTodo = rhs.entity as BinderTodo
                rhsId = todo.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    rhsName = todo.name
                }
                if (sortType === SortOrder.DUE_DATE) {
                    rhsTime = todo.timestamp
                }
            }
            is BinderTransaction -> {
                val transaction: BinderTransaction = rhs.entity as BinderTransaction
                rhsId = transaction.createdTime
                if (sortType === SortOrder.ALPHABETICALLY) {
                    rhsName = transaction.title
                }
                if (sortType === SortOrder.DUE_DATE) {
                    rhsTime = transaction.expirationDate
                }
            }
            else -> {
                rhsId = 0
            }
        }
        // A negative result places lhs first: with creation times lhs 200 and rhs 100 the
        // tie-break falls through to -1, so the newer item comes first, and equal times give 0.
        if (sortType === SortOrder.ALPHABETICALLY) {
            val result: Int = lhsName.compareTo(rhsName, true)
            if (result != 0) {
                return result
            }
            if (lhsId <= rhsId) {
                return if (lhsId < rhsId) 1 else 0
            }
        } else if (sortType === SortOrder.DUE_DATE) {
            // Worked cases: due times 5 and 9 fall through to -1, so 5 comes first; 9 against 5
            // returns 1; a due time of 3 against none returns -1; none against 3 returns 1.
            if (lhsTime > 0) {
                if (rhsTime > 0) {
                    if (lhsTime > rhsTime) {
                        return 1
                    } else if (lhsTime >= rhsTime) {
                        if (lhsId <= rhsId) {
                            return if (lhsId < rhsId) 1 else 0
                        }
                    }
                }
            } else {
                if (rhsTime > 0) {
                    return 1
                }
                if (lhsId <= rhsId) {
                    return if (lhsId < rhsId) 1 else 0
                }
            }
        } else if (lhsId <= rhsId) {
            return if (lhsId < rhsId) 1 else 0
        }
        return -1
    }

    /**
     * Rebuilds every group from scratch out of the cached lists, so each item lands in exactly one
     * group or, for the skipped signature status, in none.
     */
    private fun rebuildItems() {
        yourTurnItems.clear()
        pendingItems.clear()
        completedItems.clear()
        todos.forEach {
            // Items placed in your turn are marked acknowledged; pending and completed items keep
            // the flag they were built with.
            val actionEntity = ActionEntity(it.objectId, 0, "todo", it)
            if (it.isCompleted) {
                completedItems.add(actionEntity)
            } else {
                if (TransactionStepViews.Validator.isCurrentUser(it.assignee)) {
                    actionEntity.acknowledged = true
                    yourTurnItems.add(actionEntity)
                } else {
                    pendingItems.add(actionEntity)
                }
            }
        }
        signatureFiles.forEach {
            val actionEntity =
                ActionEntity(it.objectId, 0, "signature", it)
            when {
                // Signature files with this status value are dropped from all three groups.
                it.status2 == 10 -> {}
                it.isInProgress || it.isStopped -> completedItems.add(actionEntity)
                MediaUtils.hasContact(it.pendingSignee) -> {
                    actionEntity.acknowledged = true
                    yourTurnItems.add(actionEntity)
                }
                else -> pendingItems.add(actionEntity)
            }
        }
        transactions.forEach {
            val actionEntity = ActionEntity(it.objectId, 0, "transaction", it)
            when {
                // Order matters: ended transactions go to completed before the completable check
                // is tried.
                it.isEnded -> completedItems.add(actionEntity)
                it.canComplete() -> {
                    actionEntity.acknowledged = true
                    yourTurnItems.add(actionEntity)
                }
                // For this status, preparation must be enabled, and the item becomes your turn
                // only if the editor is present and isMyself2 is true; in every other case it goes
                // to pending.
                it.status == 5 && it.isPreparationEnabled -> {
                    val editor = it.editor
                    if (editor != null && editor.isMyself2) {
                        actionEntity.acknowledged = true
                        yourTurnItems.add(actionEntity)
                    } else {
                        pendingItems.add(actionEntity)
                    }
                }
                else -> pendingItems.add(actionEntity)
            }
        }

        // All three groups share one comparator, so they follow the same sortType.
        yourTurnItems.sortWith(itemComparator)
        pendingItems.sortWith(itemComparator)
        completedItems.sortWith(itemComparator)

        updateView()
    }

    private fun refresh2() {
        rebuildItems()
    }

    /**
     * This is what starts the first full fetch after the binder has been requested.
     */
    override fun onUpToDate(upToDate: Boolean) = retrieve()

    /**
     * Adds the loaded to-dos to the cache and then rebuilds; a null list still triggers a rebuild.
     */
    override fun onMeetingsLoaded(todoList: List<TodoEntity>?) {
        todoList?.let {
            todos.addAll(it)
        }
        refresh2()
    }

    override fun onMeetingsAdded(todoList: List<TodoEntity>?) {
        refresh2()
    }

    override fun onMeetingsUpdated(todoList: List<TodoEntity>?) {
        todoList?.let {
            todos.removeAll(it)
        }
        refresh2()
    }

    override fun sort(sortType: SortOrder) {
        this.sortType = sortType
    }

    /**
     * Widens the shown prefix of one group by a page, either your turn or pending; updateView
     * clamps the index if it goes past the last page, so extra calls at the end change nothing.
     */
    override fun filterByYourTurn(isYourTurn: Boolean) {

        if (isYourTurn) yourTurnIndex += 1 else pendingIndex += 1
        updateView()
    }

    /**
     * The first call only asks the binder interactor to fetch the binder by id and marks the
     * object initialized; later calls rebuild from the cached lists without fetching.
     */
    override fun refreshTurns() {
        if (initialized) {
            refresh2()
        } else {
            binder?.let {
                binderInteractor.fetchBinderById(
                    it.objectId, null
                )
            }
            initialized = true
        }
    }

    /**
     * Sets showPendingOnly permanently, so from now on updateView reports only the completed
     * group; otherwise it follows the same first-call logic as refreshTurns.
     */
    override fun loadMore() {
        showPendingOnly = true
        if (initialized) {
            refresh2()
        } else {
            binder?.objectId?.let {
                binderInteractor.fetchBinderById(
                    it, null
                )
            }
            initialized = true
        }
    }

    /**
     * Unlike sort, this rebuilds at once so the new order reaches the callback immediately.
     */
    override fun sortTurns(sortType: SortOrder) {
        this.sortType = sortType
        refresh2()
    }

    override fun onSignaturesCreated(files: List<SignatureFile>?) {
        refresh2()
    }

    /**
     * removeAll drops cached entries equal to the incoming files and addAll then appends the
     * incoming objects, so each updated file appears once and carries its new state.
     */
    override fun onSignaturesUpdated(files: List<SignatureFile>?) {
        files?.let {
            signatureFiles.removeAll(it)
            signatureFiles.addAll(it)
        }
        refresh2()
    }

    override fun onSignaturesDeleted(files: List<SignatureFile>?) {
        files?.let {
            signatureFiles.removeAll(it)
        }
        refresh2()
    }

    /**
     * Resets initialized so that a later refreshTurns or loadMore asks for the binder again; the
     * cached lists and groups are not cleared here.
     */
    override fun clear() {
        initialized = false
        binderInteractor.disconnect()
        binderTodoInteractor.release()
        binderFileFolderInteractor.clear()
    }

    override fun onActivitiesAdded(transactions: List<BinderTransaction>?) {
        refresh2()
    }

    override fun onActivitiesUpdated(transactions: List<BinderTransaction>?) {
        transactions?.let {
            this.transactions.removeAll(it)
        }
        refresh2()
    }

    override fun onActivitiesRemoved(transactions: List<BinderTransaction>?) {
        transactions?.let {
            this.transactions.addAll(it)
        }
        refresh2()
    }

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"
    }
}
