/*
 * Gathers the overview screen's data from four paged caches: recent files, your-turn actions,
 * pending actions and a file count. It filters each section and hands the result to the view once
 * every section has reported in. loadFiles resets the steps counter and starts each loader. Each
 * loader takes the cached page at once when the screen is not shown, and also asks for a refresh
 * whose callback may load further pages before counting its step. When steps reaches zero,
 * publishOverview shows the files and the merged action list and resets the counter. Between
 * setData and detachView the presenter also listens on the event bus to copy files into another
 * binder.
 */
package app.overview

import android.os.Bundle
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.ResultCallback2
import app.binder.SearchService.SearchItem
import app.collab.MepCoreManager
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import app.events2.EventBus
import app.events2.Payload
import app.config.FeatureFlags
import app.image.BinderUtil
import app.image.FileListUtils
import app.livechat.MEPClientDelegate
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.Folder
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.model.Workflow
import parcel.ParcelUtils
import action.await.Validator

class OverviewHomePresenter2 : OverviewHomePresenter {
    /**
     * Set by attachView and cleared by destroy; callbacks that can finish after destroy check it
     * for null before use.
     */
    private var view: OverviewHomeView? = null

    private val overviewItems: MutableList<SearchItem>
    private val pendingItems: MutableList<SearchItem>
    private var yourTurnItems: MutableList<SearchItem>
    /**
     * Count of non-hidden items from the file source, passed to the view together with the action
     * list.
     */
    private var needAction: Int = 0

    private val overviewSource: PagedCache
    private val pendingSource: PagedCache
    private val yourTurnSource: PagedCache
    private val fileSource: PagedCache
    /**
     * Holds the value from the last loadFiles call; when it is false, each loader also applies its
     * cached page immediately.
     */
    private var isShown = false

    // number of sections still loading before the view is updated
    private var steps = 0

    /**
     * steps starts at 4 to match the four loaders that run for non-free-tier users.
     */
    init {
        this.overviewItems = ArrayList<SearchItem>()
        this.pendingItems = ArrayList<SearchItem>()
        this.yourTurnItems = ArrayList<SearchItem>()
        this.overviewSource = OverviewRepository.getOverviewSource()
        this.pendingSource = OverviewRepository.getPendingSource()
        this.yourTurnSource = OverviewRepository.getYourTurnSource()
        this.fileSource = OverviewRepository.getFileSource()
        this.steps = 4
    }

    override fun destroy() {
        this.view = null
    }

    override fun setData(data: Void?) {
        // Registration starts here and ends in detachView, so copy and signature events are only
        // handled between those two calls.
        EventBus.register(this)
    }

    override fun detachView() {
        EventBus.unregister(this)
        OverviewRepository.clearCache()
    }

    override fun attachView(view: OverviewHomeView) {
        this.view = view
    }

    /**
     * Each section calls this once it has settled; with steps at 4, the fourth call reaches 0 and
     * publishes. When the screen is not shown, a loader counts once for its cached page and again
     * when its refresh finishes, so publishOverview, which resets steps, can run a second time
     * with refreshed data.
     */
    private fun countLoadStep() {
        steps--
        if (steps == 0) {
            publishOverview()
        }
    }

    private fun loadOverview() {
        val cacheResult: PagedCache.PageResult =
            overviewSource.retrieve(object : ResultCallback2<PagedCache.PageResult> {
                override fun onResult(refreshResult: PagedCache.PageResult) {
                    // An empty or null refresh leaves overviewItems unchanged and only counts the
                    // step.
                    if (!refreshResult.items.isNullOrEmpty()) {
                        this@OverviewHomePresenter2.applyFileRefresh(refreshResult)
                    } else {
                        countLoadStep()
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    countLoadStep()
                }
            })
        // The cached page is used unfiltered here, whereas applyFileRefresh also removes files
        // that have an original signature.
        if (!isShown) {
            this.overviewItems.clear()
            this.overviewItems.addAll(cacheResult.items)
            countLoadStep()
        }
    }

    private fun loadYourTurn() {
        val yourTurnCacheResult: PagedCache.PageResult =
            yourTurnSource.retrieve(object : ResultCallback2<PagedCache.PageResult> {
                override fun onResult(refreshResult: PagedCache.PageResult) {
                    // Unlike loadOverview, an empty refresh still replaces yourTurnItems through
                    // applyYourTurnRefresh.
                    this@OverviewHomePresenter2.applyYourTurnRefresh(refreshResult)
                }

                override fun onError(errorCode: Int, message: String) {
                    countLoadStep()
                }
            })
        if (!isShown) {
            this.yourTurnItems.clear()
            // The cached list is filtered in place, because filterItemsForSection removes entries
            // from the list it is given; false keeps tasks that have an assignee.
            this.yourTurnItems.addAll(filterItemsForSection(yourTurnCacheResult.items, false))
            countLoadStep()
        }
    }

    private fun loadPending() {
        val pendingCacheResult: PagedCache.PageResult =
            pendingSource.retrieve(object : ResultCallback2<PagedCache.PageResult> {
                override fun onResult(response: PagedCache.PageResult) {
                    this@OverviewHomePresenter2.applyPendingRefresh(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    countLoadStep()
                }
            })
        if (!isShown) {
            this.pendingItems.clear()
            // Passing true selects the pending rules, which also hide tasks with a valid assignee.
            this.pendingItems.addAll(filterItemsForSection(pendingCacheResult.items, true))
            countLoadStep()
        }
    }

    private fun loadFileCount() {
        val cacheResult: PagedCache.PageResult =
            fileSource.retrieve(object : ResultCallback2<PagedCache.PageResult> {
                override fun onResult(refreshResult: PagedCache.PageResult) {
                    val hasMore = refreshResult.hasMore
                    // At most one extra page is fetched, and needAction is then taken from the
                    // loadMore result alone.
                    if (hasMore) {
                        fileSource.loadMore(object : ResultCallback2<PagedCache.PageResult> {
                            override fun onResult(response: PagedCache.PageResult) {
                                needAction = removeHidden(response.items).size
                                countLoadStep()
                            }

                            override fun onError(errorCode: Int, message: String) {
                                countLoadStep()
                            }
                        })
                    } else {
                        needAction = removeHidden(refreshResult.items).size
                        countLoadStep()
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    countLoadStep()
                }
            })
        if (!isShown) {
            needAction = removeHidden(cacheResult.items).size
            countLoadStep()
        }
    }

    /**
     * Removes the items for which BinderUtil.isMeetInvitedByMe is true from the given list in
     * place and returns that same list, so the caller's list changes too.
     */
    private fun removeHidden(items: MutableList<SearchItem>): MutableList<SearchItem> {
        val it: MutableIterator<SearchItem> = items.iterator()
        while (it.hasNext()) {
            if (BinderUtil.isMeetInvitedByMe(it.next())) {
                it.remove()
            }
        }
        return items
    }

    private fun copyFileToFolder(
        file: File2,
        targetFolder: Folder?,
        targetBinder: UserBinder,
        newName: String
    ) {
        // The feature flag decides whether the copy suppresses feed entries; its value is passed
        // straight to uploadFiles.
        val suppressFeed: Boolean =
            FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file)
        val interactor: BinderFileFolderService = BinderFileFolderInteractorImpl()
        // The interactor is subscribed to the source board, built from the file's object id,
        // before the upload starts.
        interactor.subscribe(Board(file.getObjectId()), null, null)
        interactor.reportError(MEPClientDelegate.getGeotagCustomListener())
        interactor.uploadFiles(
            listOf(file),
            targetBinder.boardId,
            targetFolder,
            listOf(newName),
            suppressFeed,
            false,
            null,
            object : ResultCallback2<List<File2>> {
                override fun onResult(response: List<File2>) {
                    // destroy may have cleared view before the copy finishes, so success and
                    // failure are shown only while a view is still attached.
                    if (view != null) {
                        view!!.showCopySuccess()
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    if (view != null) {
                        view!!.showCopyFailed(errorCode, message)
                    }
                }
            })
    }

    private fun handleCopyAction(event: Payload) {
        val arguments: Bundle? = event.getExtras()
        // getInt returns 0 when the key is missing, so only bundles that explicitly carry module 6
        // go on.
        if (arguments != null && arguments.getInt("action_module") == 6) {
            val entity: Any? = ParcelUtils.unparcel(arguments.getParcelable("entity"))
            if (entity is BinderFileVO) {
                // Builds a minimal File2 that holds only the item id and object id of the selected
                // file VO.
                val tmp: File2 = File2()
                tmp.setId(entity.getItemId())
                tmp.setObjectId(entity.getObjectId())
                val folderVO: BinderFolderVO? = ParcelUtils.unparcel(event.getExtras().getParcelable("BinderFolderVO")) as BinderFolderVO?
                val destFolder: Folder? = if (folderVO == null) null else folderVO.toBinderFolder()
                val destBinder: UserBinder = event.getData() as UserBinder
                val nameList: ArrayList<String>? = arguments.getStringArrayList("arg_file_list")
                // buildNewName gets the file's name and the existing names from arg_file_list and
                // produces the name used for the copy.
                val newName: String = FileListUtils.buildNewName(tmp.getName(), nameList)
                copyFileToFolder(tmp, destFolder, destBinder, newName)
            }
        }
    }

    private fun applyFileRefresh(refreshResult: PagedCache.PageResult) {
        val items: MutableList<SearchItem> = refreshResult.items
        Log.d(TAG, "checkFile hasMore=" + refreshResult.hasMore + "  size=" + items.size)
        overviewItems.clear()
        overviewItems.addAll(items)

        // drop files that carry an original signature
        val it: MutableIterator<SearchItem> = overviewItems.iterator()
        while (it.hasNext()) {
            val entity: EntityBase? = it.next().toEntity()
            if (entity is File2 && (entity).hasOriginalSignature()) {
                it.remove()
            }
        }

        // Keeps paging until at least 6 files remain after filtering or the source has no more
        // pages. For example, a page that leaves 4 files with hasMore true triggers refreshFiles,
        // whose result replaces overviewItems and is checked again. The step is counted only once,
        // when the chain ends.
        if (overviewItems.size < 6 && refreshResult.hasMore) {
            refreshFiles()
        } else {
            countLoadStep()
        }
    }

    private fun applyPendingRefresh(response: PagedCache.PageResult) {
        val items: MutableList<SearchItem> = filterItemsForSection(response.items, true)
        pendingItems.clear()
        pendingItems.addAll(items)
        Log.d(
            TAG,
            "checkPendingActions .. hasMore=" + response.hasMore + " size=" + items.size
        )


        // Paging continues while fewer than 55 filtered pending items are held and more pages
        // exist; every other case counts the step once.
        if (pendingItems.size < 55) {
            if (response.hasMore) {
                refreshPending()
            } else {
                countLoadStep()
            }
        } else {
            countLoadStep()
        }
    }

    private fun applyYourTurnRefresh(refreshResult: PagedCache.PageResult) {
        this.yourTurnItems.clear()
        val items: MutableList<SearchItem> = refreshResult.items
        val filteredItems: MutableList<SearchItem> = filterItemsForSection(items, false)
        this.yourTurnItems.addAll(filteredItems)
        Log.d(
            TAG,
            "checkYourTurnActions  hasMore=" + refreshResult.hasMore + " size=" + filteredItems.size
        )

        // Same 55-item rule as the pending section: 40 filtered items with hasMore loads another
        // page, while 55 or more stops.
        if (yourTurnItems.size < 55) {
            if (refreshResult.hasMore) {
                refreshYourTurn()
            } else {
                countLoadStep()
            }
        } else {
            countLoadStep()
        }
    }

    private fun filterItemsForSection(
        items: MutableList<SearchItem>,
        isPending: Boolean
    ): MutableList<SearchItem> {
        // Filters the given list in place and returns it; items whose entity is null are kept.
        val it: MutableIterator<SearchItem> = items.iterator()

        while (it.hasNext()) {
            val item: SearchItem = it.next()
            if (BinderUtil.isMeetInvitedByMe(item)) {
                it.remove()
                continue
            }

            val entity: EntityBase? = item.toEntity()
            if (entity == null) {
                continue
            }

            // skip items whose board workflow has status 30
            val board = Board(entity.getObjectId())
            // Only board-type boards have their workflow status checked; all other items go
            // straight to shouldHide.
            if (board.isBoardType()) {
                val workflow: Workflow? = board.getWorkflow()
                if (workflow != null && workflow.getStatus() == 30) {
                    it.remove()
                    continue
                }
            }

            if (shouldHide(entity, isPending)) {
                it.remove()
            }
        }

        return items
    }

    /**
     * Signature files are hidden when stopped or in progress. Tasks are hidden when deleted or
     * completed, and in the pending section also when Validator accepts their assignee.
     * Transactions are hidden when ended or deleted. Any other entity, including null, is kept.
     */
    private fun shouldHide(entityBase: EntityBase?, isPending: Boolean): Boolean {
        if (entityBase is SignatureFile) {
            val esig: SignatureFile = entityBase
            return esig.isStopped() || esig.isInProgress
        } else if (entityBase is Task2) {
            val task: Task2 = entityBase
            if (task.isDeleted() || task.isCompleted) {
                return true
            }
            return isPending && Validator.isValidAssignee(task.getAssignee())
        } else if (entityBase is Transaction) {
            val transaction: Transaction = entityBase
            return transaction.isEnded() || transaction.isDeleted()
        }
        return false
    }

    /**
     * Each refresh helper loads the next page and feeds it back to its apply method, which decides
     * whether to page again; on error it counts the step so the counter can still reach zero.
     */
    private fun refreshFiles() {
        overviewSource.loadMore(object : ResultCallback2<PagedCache.PageResult> {
            override fun onResult(response: PagedCache.PageResult) {
                this@OverviewHomePresenter2.applyFileRefresh(response)
            }

            override fun onError(errorCode: Int, message: String) {
                countLoadStep()
            }
        })
    }

    private fun refreshPending() {
        pendingSource.loadMore(object : ResultCallback2<PagedCache.PageResult> {
            override fun onResult(response: PagedCache.PageResult) {
                this@OverviewHomePresenter2.applyPendingRefresh(response)
            }

            override fun onError(errorCode: Int, message: String) {
                countLoadStep()
            }
        })
    }

    private fun refreshYourTurn() {
        yourTurnSource.loadMore(object : ResultCallback2<PagedCache.PageResult> {
            override fun onResult(response: PagedCache.PageResult) {
                this@OverviewHomePresenter2.applyYourTurnRefresh(response)
            }

            override fun onError(errorCode: Int, message: String) {
                countLoadStep()
            }
        })
    }

    override fun loadFiles(isShow: Boolean) {
        if (view != null && isShow) {
            view!!.ensureFloatView()
        }
        isShown = isShow
        val user = MepCoreManager.getInstance().getUserManager().getCurrentUser()
        // Free-tier users get only the overview section, so steps is 1 and the other three loaders
        // are skipped; a null current user makes user!! throw NullPointerException.
        if (!user!!.isFreeTier()) {
            steps = 4
            loadOverview()
            loadYourTurn()
            loadPending()
            loadFileCount()
        } else {
            steps = 1
            loadOverview()
        }
    }

    private fun publishOverview() {
        if (view != null) {
            view!!.hideFloatingView()

            view!!.showFiles(overviewItems)
            // your-turn and pending items merged without duplicates
            val itemsItems: List<SearchItem> =
                yourTurnItems.union(pendingItems).toList()
            view!!.showActions(itemsItems, needAction)

            // Resets the counter for the next round from the current tier; when view is null the
            // counter is left as it is.
            this.steps =
                if (MepCoreManager.getInstance().getUserManager().getCurrentUser()!!.isFreeTier()) 1 else 4
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // 124 starts a file copy from the event bundle, 233 shows the signature-completed message,
        // and other types are ignored.
        when (event.getType()) {
            124 -> this.handleCopyAction(event)
            233 -> view!!.showSignatureCompleted()
            else -> {}
        }
    }

    companion object {
        private const val TAG: String = "OverviewHomePresenterImpl"
    }
}
