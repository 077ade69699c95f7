package app.contentlibrary

import kotlinx.coroutines.Dispatchers
import org.parceler.Parcels
import android.os.Bundle
import android.os.Parcelable
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.config.AppConfig
import app.collab.AclManager
import app.collab.MepCoreManager as SdkManager
import app.model.File2 as BinderFile
import app.model.BoardUserGroup as BinderMember
import app.model.Board as BinderObject
import app.model.Task2 as BinderTodo
import app.model.Transaction as BinderTransaction
import app.model.GroupObject
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2 as TodoBase
import app.model.TodoEntity
import app.model.UserBinder
import app.events2.Payload as ActionEvent
import com.belrazo.binder.ui.meet.EventBusHelper
import app.files.FilesPresenter as FileActionHelper
import app.files.ActionListener as ShareFileFolderCallback
import app.binder.ResultCallback2 as ApiCallback
import app.binder.BinderFileFolderInteractorImpl as BinderFileInteractor
import app.binder.BinderFileFolderInteractorImpl as BinderFileInteractorImpl
import app.binder.BinderInteractor
import app.binder.BinderInteractorImpl
import app.binder.BinderService
import app.binder.TransactionManager as BinderListInteractor
import app.binder.UserBindersInteractorImpl as BinderListInteractorImpl
import app.binder.SearchService as SearchInteractor
import app.binder.GlobalSearchInteractorImpl as SearchInteractorImpl
import app.binder.MeetingInteractor as TodoInteractor
import app.binder.BinderTodoListInteractor as TodoInteractorImpl
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.livechat.MEPClientDelegate
import util.FeatureUtils
import app.image.FileListUtils
import org.greenrobot.eventbus.Subscribe

open class ContentLibraryPresenter : IContentLibraryPresenter {
    /**
     * Created in setData. Until then it is null, so loadBinders issues no request.
     */
    protected var binderLoader: BinderListInteractor? = null
        private set
    private var view: ContentLibraryView? = null
    /**
     * Shared by the outbox-binder subscription in subscribeBinder and by loadTransactions, so
     * transactions come from whichever binder it last fetched.
     */
    protected var binderSubscriber: BinderInteractor? = null
        private set
    /**
     * Subscribed to the outbox binder in loadDefaultBinderFiles, then read by loadFiles and
     * loadSignatureFiles.
     */
    private var binderFileLoader: BinderFileInteractor? = null
    private var searchService: SearchInteractor? = null
    /**
     * Started with searchMeetings in loadDefaultBinderFiles and read later by loadTodos.
     */
    private var todoLoader: TodoInteractor? = null

    /** 以下为各分组列表 */
    protected val binders: MutableList<BinderObject> = ArrayList()
    /**
     * Cleared at the start of every loadDefaultBinderFiles run and refilled by its coroutine.
     * handlerSearchResult uses local lists of the same names, so search results never land here.
     */
    private val binderFiles: MutableList<BinderFile> = ArrayList()
    private val transactions: MutableList<BinderTransaction> = ArrayList()
    private val todos: MutableList<BinderTodo> = ArrayList()

    /**
     * A fresh random UUID for each new search. The previous id is passed to cancelSearch before it
     * is replaced.
     */
    private var criteriaId: String? = null
    /**
     * Kept between calls so load-more pages reuse the same category and search-mode settings.
     */
    private var searchCriteria: SearchInteractor.SearchCriteria? = null
    /**
     * Sent as the page number. It goes back to 0 on a new search and grows by each response's
     * total.
     */
    private var searchOffset = 0
    /**
     * Bit mask of accepted item kinds. The setXxxEnabled methods only OR bits in. For example,
     * setFileEnabled(true) followed by setTodoEnabled(true) gives 0x0041. Only setSupportType can
     * clear bits.
     */
    private var supportType = 0
    /**
     * When true, it stands in for the per-type ACL flag in every filter. The item's own bit in
     * supportType is still required.
     */
    private var isInWorkflow = false
    /**
     * Read only when loadBinders runs, so a change takes effect on the next load.
     */
    protected var orgId: String = ""
        private set

    /**
     * Assigned in setData. Any filtering before that throws UninitializedPropertyAccessException.
     */
    private lateinit var aclManager: AclManager
    private lateinit var mGroupObject: GroupObject
    /**
     * Id of the outbox binder whose content is loaded, set in subscribeBinder. Click handlers skip
     * reloading for items whose objectId matches it. It starts empty, so before then every click
     * goes through loadTempBinder.
     */
    private var tempBinderId = ""

    /**
     * Loading starts here, so the mask, orgId and setData should all be in place before this is
     * called.
     */
    override fun attachView(view: ContentLibraryView?) {
        this.view = view
        loadItems()
    }

    /**
     * Callbacks that are still pending keep running. Because every view call uses ?., they do
     * nothing once the view is null.
     */
    override fun detachView() {
        view = null
    }

    /**
     * Releases the primary and the temp interactors. An interactor that was never created is
     * skipped by ?., and the bus registration from setData is undone.
     */
    override fun destroy() {
        binderLoader?.release()
        binderFileLoader?.clear()
        todoLoader?.release()
        binderSubscriber?.reset()
        searchService?.reset()
        tempBinderSubscriber?.reset()
        tempBinderFileLoader?.clear()
        tempTodoLoader?.release()
        EventBusHelper.unregister(this)
    }

    /**
     * The data argument is not read. Each call builds new interactors and registers with the event
     * bus again.
     */
    override fun setData(data: BinderObject?) {
        binderLoader = BinderListInteractorImpl()
        binderSubscriber = BinderInteractorImpl()
        binderFileLoader = BinderFileInteractorImpl()
        todoLoader = TodoInteractorImpl()
        searchService = SearchInteractorImpl()
        mGroupObject = SdkManager.getInstance().groupManager.group
        aclManager = SdkManager.getInstance().aclManager

        EventBusHelper.register(this)
    }

    override fun loadItems() {
        loadBinders()
    }

    /**
     * ensureFloatView is paired with the hideFloatingView calls in showAllItems and
     * handlerSearchResult. A null error message is sent to the view as an empty string.
     */
    open fun loadBinders() {
        view?.ensureFloatView()
        binderLoader?.searchBoardMembers(
            orgId,
            null,
            isFileSupported(),
            isOtherTypeSupported(),
            isFileOnly(),
            object : ApiCallback<List<BinderObject>> {
                override fun onResult(response: List<BinderObject>?) {
                    onBindersLoaded(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.onLoadError(errorCode, message ?: "")
                }
            })
    }

    /** 判断是否需要查询签名、交易或待办 */
    fun isOtherTypeSupported(): Boolean =
        ((supportType and 0x0002) != 0
                || isTransactionSupported()
                || isTodoSupported())

    /** 判断是否需要查询 normal file type */
    fun isFileSupported(): Boolean = ((supportType and 0x0001) != 0)

    /** 是否只查询文件 */
    fun isFileOnly(): Boolean = ((supportType and 0x0400) != 0)

    /**
     * Bit 0x0040, set by setTodoEnabled.
     */
    private fun isTodoSupported(): Boolean = ((supportType and 0x0040) != 0)

    /** 判断是否需要搜索交易类文件 */
    private fun isTransactionSupported(): Boolean = (((supportType and 0x0004) != 0)
            || ((supportType and 0x0008) != 0)
            || ((supportType and 0x0010) != 0)
            || ((supportType and 0x0020) != 0)
            || ((supportType and 0x0080) != 0)
            || ((supportType and 0x0100) != 0)
            || ((supportType and 0x0200) != 0)
            || ((supportType and 0x0800) != 0))

    /** 生成过滤需要显示的文件类型 */
    private fun buildSearchTypes(): String =
        if (isFileOnly()) {
            "file"
        } else {
            // Joins the eleven literal category words with commas. With the file-only bit set,
            // only "file" is requested instead.
            String.format(
                "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "file",
                "esign",
                "transaction",
                "approval",
                "acknowledge",
                "file_request",
                "form_request",
                "meet_request",
                "todo",
                "intergration",
                "pdf_form"
            )
        }

    /** 是否支持搜索 Files/E-Sign Files */
    override fun setSignatureEnabled(enable: Boolean) {
        // Passing false leaves the mask unchanged. This and the other enable setters can only add
        // bits.
        if (enable) {
            supportType = supportType or 0x0002
        }
    }

    /** 是否支持搜索 Normal files */
    override fun setFileEnabled(enable: Boolean) {
        // Sets bit 0x0001. loadDefaultBinderFiles and handlerSearchResult test it together with
        // 0x0400 to admit normal files.
        if (enable) {
            supportType = supportType or 0x0001
        }
    }

    /** 是否支持只搜索 Normal files */
    override fun setFileOnly(enable: Boolean) {
        // Bit 0x0400 limits search categories to "file" and switches the search to file search
        // rather than full-text search.
        if (enable) {
            supportType = supportType or 0x0400
        }
    }

    /** 是否支待办过滤类型 */
    override fun setTodoEnabled(enable: Boolean) {
        Log.d("ContentLibraryList", "setTodoEnabled: enable=$enable")
        // Sets bit 0x0040, which lets loadDefaultBinderFiles go on to loadTodos instead of
        // returning early.
        if (enable) {
            supportType = supportType or 0x0040
        }
    }

    /** 是否支持所有交易类型 */
    override fun setTransactionEnabled(enable: Boolean) {
        if (enable) {
            // Sets all eight transaction bits at once.
            // 0x0004|0x0008|0x0010|0x0020|0x0080|0x0100|0x0200|0x0800 gives 0x0BBC.
            supportType = supportType or (0x0800
                    or 0x0080
                    or 0x0100
                    or 0x0200
                    or 0x0004
                    or 0x0008
                    or 0x0010
                    or 0x0020
                    )
        }
    }

    /**
     * Replaces the whole mask and drops bits set by earlier setXxxEnabled calls. Setters called
     * after this add to it.
     */
    override fun setSupportType(type: Int) {
        Log.d("ContentLibraryList", "setSupportType: type=$type")
        supportType = type
    }

    override fun setInWorkflow(isInWorkflow: Boolean) {
        this.isInWorkflow = isInWorkflow
    }

    override fun updateOrgId(orgId: String) {
        this.orgId = orgId
    }

    /**
     * Items from the binder already loaded go straight to the view. Otherwise the binder is
     * fetched and its file list loaded first. loadTempBinder does not change tempBinderId, so a
     * binder other than the outbox binder is refetched on every click.
     */
    override fun onFileClicked(file: BinderFile, action: Int) {
        if (file.objectId == tempBinderId) {
            view?.onBinderFileOperation(file, action)
        } else {
            loadTempBinder(file.objectId, object : ApiCallback<Void> {
                override fun onResult(response: Void?) {
                    // Only the object id is filled in, which is all subscribe needs here.
                    val binder = BinderObject().apply {
                        setObjectId(file.objectId)
                    }
                    loadFilesInBinder(binder, file, action)
                }

                // Only logged. Load failures already reach the view through onLoadFailed and
                // onUpToDateFailed in loadTempBinder.
                override fun onError(errorCode: Int, message: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={}, message={}", errorCode, message)
                }
            })
        }
    }

    override fun onTodoClicked(todo: BinderTodo) {
        if (todo.objectId == tempBinderId) {
            view?.showTodo(todo)
        } else {
            loadTempBinder(todo.objectId, object : ApiCallback<Void> {
                override fun onResult(response: Void?) {
                    tempTodoLoader?.release()
                    tempTodoLoader = TodoInteractorImpl().apply {
                        // showTodo runs right after the search starts. It does not wait for that
                        // search's results.
                        searchMeetings(BinderObject(todo.objectId), null)
                    }
                    view?.showTodo(todo)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={}, message={}", errorCode, message)
                }
            })
        }
    }

    /**
     * Transactions need only their binder loaded. No extra list is fetched before showTransaction.
     */
    override fun onTransactionClicked(transaction: BinderTransaction) {
        if (transaction.objectId == tempBinderId) {
            view?.showTransaction(transaction)
        } else {
            loadTempBinder(transaction.objectId, object : ApiCallback<Void> {
                override fun onResult(response: Void?) {
                    view?.showTransaction(transaction)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={},message={}", errorCode, message)
                }
            })
        }
    }

    /**
     * The interactor is local and is handed to FileActionHelper straight after its fetch starts.
     * It is not stored, so destroy does not reset it. The view must also implement
     * ShareFileFolderCallback, or the cast throws ClassCastException.
     */
    override fun shareFile(file: BinderFile) {
        view?.let {
            BinderInteractorImpl().apply {
                fetchBinderById(file.objectId, null)
                FileActionHelper.shareFile(this, file, true, view!!, view as ShareFileFolderCallback)
            }
        }
    }

    /**
     * Resets the previous temp subscriber so that only one extra binder is subscribed at a time.
     * Success is reported through callback.onResult from either onBinderLoaded or
     * onUpToDate(true). Failures go to the view, and callback.onError is never called from here.
     */
    private fun loadTempBinder(binderId: String, callback: ApiCallback<Void>) {
        tempBinderSubscriber?.reset()
        tempBinderSubscriber = BinderInteractorImpl().apply {
            setBinderCallbacks(object : BinderService.BinderEventListener {
                override fun onBinderUpdated() {
                }

                override fun onMemberTyping(member: BinderMember?, timestamp: Long) {
                }

                override fun onLoadFailed(code: Int, message: String?) {
                    view?.showLoadError(code, message ?: "")
                }

                override fun onError2(code: Int, message: String?) {
                }

                override fun onItemsAdded(members: List<BinderMember>) {
                }

                override fun onBinderDeleted() {
                }

                override fun onItemsRemoved(members: List<BinderMember>) {
                }

                override fun onMembersCreated(members: List<BinderMember>) {
                }

                override fun onUpToDateFailed(code: Int, message: String?) {
                    view?.showLoadError(code, message ?: "")
                }

                override fun onPermissionChanged(type: Int) {
                }

                override fun onBinderLoaded() {
                    callback.onResult(null)
                }

                override fun onUpToDate(upToDate: Boolean) {
                    // An up-to-date signal counts as loaded. A false value is ignored.
                    if (upToDate) {
                        callback.onResult(null)
                    }
                }
            })
        }
        // The fetch comes after setBinderCallbacks, so the listener is in place before any load
        // event can arrive.
        tempBinderSubscriber?.fetchBinderById(binderId, null)
    }

    /** 加载指定 Binder 中文件 */
    fun loadFilesInBinder(binder: BinderObject, file: BinderFile, action: Int) {
        // Clears the earlier temp file loader before it is replaced, so the old subscription is
        // released.
        tempBinderFileLoader?.clear()
        tempBinderFileLoader = BinderFileInteractorImpl()
        tempBinderFileLoader?.subscribe(binder, null, null)
        // SignatureFile instances need the signature list and other files need the file list. The
        // results are discarded: the call only makes sure the binder's list is loaded before the
        // view acts on the file.
        if (file is SignatureFile) {
            tempBinderFileLoader?.listSignatures(object : ApiCallback<List<SignatureFile>> {
                override fun onResult(response: List<SignatureFile>) {
                    view?.onBinderFileOperation(file, action)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showLoadError(errorCode, message ?: "")
                }
            })
        } else {
            tempBinderFileLoader?.listFiles(null, object : ApiCallback<List<BinderFile>> {
                override fun onResult(response: List<BinderFile>?) {
                    view?.onBinderFileOperation(file, action)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showLoadError(errorCode, message ?: "")
                }
            })
        }
    }

    fun handlerSearchResult(results: List<SearchInteractor.SearchItem>, loadMore: Boolean) {
        Log.d("ContentLibraryList", "handlerSearchResult: loadMore=$loadMore")
        val binderFiles: MutableList<BinderFile> = ArrayList()
        val transactions: MutableList<BinderTransaction> = ArrayList()
        val todos: MutableList<BinderTodo> = ArrayList()

        for (result in results) {
            val type = result.type
            if ("file" == type) {
                val file = result.toEntity() as BinderFile
                // Hidden files and files whose page has pageType 20 are dropped, even when file
                // bits are set.
                if (file.isHidden || (file.page != null && file.page.pageType == 20)) {
                    continue
                }
                // Either the normal-file bit or the file-only bit admits a file.
                if ((supportType and 0x0001) != 0
                    || (supportType and 0x400) != 0
                ) {
                    binderFiles.add(file)
                    file.setHighlight(result.highlight)
                }
            } else if ("signature" == type) {
                // Signature results share the file list and need bit 0x0002.
                if ((supportType and 0x0002) != 0) {
                    val file = result.toEntity() as BinderFile
                    binderFiles.add(file)
                    file.setHighlight(result.highlight)
                }
            } else if ("transaction" == type) {
                // Each transaction passes two gates: its type's ACL flag or isInWorkflow, and its
                // type's own mask bit. For example, a type 20 item with mask 0x0BBC and
                // isInWorkflow true is kept even when isTransactionEnabled is false.
                if (isTransactionSupported()) {
                    val transaction = result.toEntity() as BinderTransaction
                    // Types map to bits as 10→0x0004, 20→0x0008, 30→0x0010, 40→0x0080, 50→0x0020,
                    // 70→0x0800, 78→0x0200 and 79→0x0100. Any other type is dropped.
                    when (transaction.type) {
                        10 -> {
                            if (((aclManager.isESignEnabled) || (isInWorkflow))
                                && ((supportType and 0x0004) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        20 -> {
                            if (((aclManager.isTransactionEnabled) || (isInWorkflow))
                                && ((supportType and 0x0008) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        30 -> {
                            if (((aclManager.isFormEnabled) || (isInWorkflow))
                                && ((supportType and 0x0010) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        40 -> {
                            // Without workflow, type 40 needs both the ACL flag and
                            // FeatureUtils.isPdfFormSupported().
                            if (((aclManager.isPdfFormEnabled && FeatureUtils.isPdfFormSupported()) || (isInWorkflow))
                                && ((supportType and 0x0080) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        50 -> {
                            if (((aclManager.isDepositEnabled) || (isInWorkflow))
                                && ((supportType and 0x0020) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        70 -> {
                            if (((aclManager.isApprovalEnabled) || (isInWorkflow))
                                && ((supportType and 0x0800) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        78 -> {
                            // Type 78 is kept only for this exact subType string, and it is
                            // checked against the group object rather than aclManager. Other
                            // subtypes are dropped even when 0x0200 is set.
                            if ("Jumio" == transaction.subType) {
                                if (((mGroupObject.isJumioEnabled) || (isInWorkflow))
                                    && ((supportType and 0x0200) != 0)
                                ) {
                                    transactions.add(transaction)
                                    transaction.setHighlight(result.highlight)
                                }
                            }
                        }

                        79 -> {
                            if (((aclManager.isIntegrationEnabled) || (isInWorkflow))
                                && ((supportType and 0x0100) != 0)
                            ) {
                                transactions.add(transaction)
                                transaction.setHighlight(result.highlight)
                            }
                        }

                        else -> {}
                    }
                }
            } else if ("todo" == type) {
                if (isTodoSupported()) {
                    val todo = result.toEntity() as BinderTodo
                    if (((aclManager.isIntegrationEnabled) || (isInWorkflow))) {
                        todos.add(todo)
                    }
                }
            }
        }
        val list: MutableList<EntityBase> = ArrayList()
        list.addAll(binderFiles)
        list.addAll(transactions)
        list.addAll(todos)
        view?.hideFloatingView()
        // loadMore is passed through so the view can tell a first page from a following one.
        view?.onItemsPageLoaded(list, loadMore)
    }

    /**
     * Replaces the binder list with the non-outbox binders.
     */
    fun onBindersLoaded(binders: List<BinderObject>?) {
        this.binders.clear()
        // Outbox binders stay out of the displayed list.
        val outboxBinders = binders?.filter { it.isOutbox }

        val filteredBinders = binders?.filterNot { it.isOutbox }

        this.binders.addAll(filteredBinders!!)
        if (!outboxBinders.isNullOrEmpty()) {
            // Only the last outbox binder in response order is opened. Its content is shown after
            // loadDefaultBinderFiles finishes. With no outbox binder, just the binders are shown.
            subscribeBinder(outboxBinders[outboxBinders.size - 1])
        } else {
            showAllItems()
        }
    }

    /**
     * Uses the shared binderSubscriber, so this replaces any earlier listener on it. Both
     * onBinderLoaded and onUpToDate(true) start loadDefaultBinderFiles, and tempBinderId is set
     * first so clicks on this binder's items skip reloading.
     */
    private fun subscribeBinder(binder: BinderObject) {
        binderSubscriber?.setBinderCallbacks(object : BinderService.BinderEventListener {
            override fun onBinderLoaded() {
                // A new object carrying only the binder id, which the loaders' subscribe and
                // searchMeetings calls are given.
                val nextBinder = BinderObject().apply {
                    setObjectId(binder.binderId)
                }
                tempBinderId = binder.binderId
                loadDefaultBinderFiles(nextBinder)
            }

            override fun onLoadFailed(code: Int, message: String?) {
                view?.showLoadError(code, message ?: "")
            }

            override fun onItemsAdded(members: List<BinderMember>) {
            }

            override fun onItemsRemoved(members: List<BinderMember>) {
            }

            override fun onError2(code: Int, message: String?) {
            }

            override fun onUpToDateFailed(code: Int, message: String?) {
                view?.showLoadError(code, message ?: "")
            }

            override fun onMembersCreated(members: List<BinderMember>) {
            }

            override fun onBinderDeleted() {
            }

            override fun onBinderUpdated() {
            }

            override fun onMemberTyping(member: BinderMember?, timestamp: Long) {
            }

            override fun onUpToDate(upToDate: Boolean) {
                if (upToDate) {
                    val nextBinder = BinderObject().apply {
                        setObjectId(binder.binderId)
                    }
                    tempBinderId = binder.binderId
                    loadDefaultBinderFiles(nextBinder)
                }
            }

            override fun onPermissionChanged(type: Int) {
            }
        })
        // Fetching starts only after the listener is set, so the load event is not missed.
        binderSubscriber?.fetchBinderById(binder.binderId, null)
    }

    /**
     * Temp interactors serve click handlers only, so opening another binder's item leaves the
     * outbox binder's subscriptions as they are. destroy releases them.
     */
    private var tempBinderSubscriber: BinderInteractor? = null
    private var tempBinderFileLoader: BinderFileInteractor? = null
    private var tempTodoLoader: TodoInteractor? = null

    fun loadDefaultBinderFiles(binder: BinderObject) {
        binderFileLoader?.subscribe(binder, null, null)

        todoLoader?.searchMeetings(binder, null)

        // Cleared before the coroutine starts, so items from an earlier binder are not mixed in.
        binderFiles.clear()
        transactions.clear()
        todos.clear()

        MainScope().launch {
            // Runs on the main dispatcher, so the list changes and view calls happen on the main
            // thread between suspensions.
            launch(Dispatchers.Main) {
                // files
                if (((supportType and 0x0001) != 0) || ((supportType and 0x0400) != 0)) {
                    // A null result from a failed load adds nothing, and loading moves on to the
                    // next kind.
                    loadFiles()?.let { binderFiles.addAll(it) }
                }

                // signature
                if ((supportType and 0x0002) != 0) {
                    loadSignatureFiles()?.let { binderFiles.addAll(it) }
                }

                // transactions
                if (isTransactionSupported()) {
                    // Same type-to-bit and ACL mapping as handlerSearchResult, but no highlights
                    // are set.
                    loadTransactions()?.forEach {
                        when (it.type) {
                            10 -> {
                                if (((aclManager.isESignEnabled) || isInWorkflow)
                                    && (supportType and 0x0004 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            20 -> {
                                if (((aclManager.isTransactionEnabled) || isInWorkflow)
                                    && (supportType and 0x0008 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            30 -> {
                                if (((aclManager.isFormEnabled) || isInWorkflow)
                                    && (supportType and 0x0010 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            40 -> {
                                if (((aclManager.isPdfFormEnabled && FeatureUtils.isPdfFormSupported()) || isInWorkflow)
                                    && (supportType and 0x0080 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            50 -> {
                                if (((aclManager.isDepositEnabled) || isInWorkflow)
                                    && (supportType and 0x0020 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            70 -> {
                                if (((aclManager.isApprovalEnabled) || (isInWorkflow))
                                    && (supportType and 0x0800 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            78 -> {
                                if ("Jumio" == it.subType) {
                                    if (((mGroupObject.isJumioEnabled) || (isInWorkflow))
                                        && ((supportType and 0x0200) != 0)
                                    ) {
                                        transactions.add(it)
                                    }
                                }
                            }

                            79 -> {
                                if (((aclManager.isIntegrationEnabled) || (isInWorkflow))
                                    && (supportType and 0x0100 != 0)
                                ) {
                                    transactions.add(it)
                                }
                            }

                            else -> {}
                        }
                    }
                }

                Log.d("ContentLibraryList", "loadDefaultBinderFiles: isTodoSupported=" + isTodoSupported())
                // 不支持待办，直接刷新界面
                if (!isTodoSupported()) {
                    showAllItems()
                    return@launch
                }

                // todos
                loadTodos()?.forEach {
                    if ((aclManager.isIntegrationEnabled) || (isInWorkflow)) {
                        todos.add(it as BinderTodo)
                    }
                }

                showAllItems()
            }
        }
    }

    /**
     * Turns the callback API into a suspend call. Hidden files are removed from the result. An
     * error is shown and resumes with null, so the caller continues rather than stopping or
     * hanging.
     */
    private suspend fun loadFiles(): List<BinderFile>? =
        suspendCancellableCoroutine { up ->
            binderFileLoader?.listFiles(null, object : ApiCallback<List<BinderFile>> {
                override fun onResult(response: List<BinderFile>?) {
                    up.resume(response?.filter { !it.isHidden }, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showLoadError(errorCode, message ?: "")
                    up.resume(null, null)
                }
            })
        }

    /**
     * Same bridge for the signature list. A failure yields null, and the coroutine moves on to
     * transactions.
     */
    private suspend fun loadSignatureFiles(): List<BinderFile>? =
        suspendCancellableCoroutine { up ->
            binderFileLoader?.listSignatures(object : ApiCallback<List<SignatureFile>> {
                override fun onResult(response: List<SignatureFile>) {
                    up.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showLoadError(errorCode, message ?: "")
                    up.resume(null, null)
                }
            })
        }

    /**
     * Reads transactions through binderSubscriber, which at this point has fetched the outbox
     * binder.
     */
    private suspend fun loadTransactions(): List<BinderTransaction>? =
        suspendCancellableCoroutine { up ->
            binderSubscriber?.fetchTransactions(object : ApiCallback<List<BinderTransaction>> {
                override fun onResult(response: List<BinderTransaction>) {
                    up.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showLoadError(errorCode, message ?: "")
                    up.resume(null, null)
                }
            })
        }

    private suspend fun loadTodos(): List<TodoBase>? =
        suspendCancellableCoroutine { up ->
            todoLoader?.fetchMeetings(object : ApiCallback<List<TodoEntity>> {
                override fun onResult(response: List<TodoEntity>?) {
                    up.resume(response?.filterIsInstance<TodoBase>(), null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.showLoadError(errorCode, message ?: "")
                    up.resume(null, null)
                }
            })
        }

    fun showAllItems() {
        val list: MutableList<EntityBase> = ArrayList()
        list.addAll(binders)
        list.addAll(binderFiles)
        list.addAll(transactions)
        list.addAll(todos)
        view?.hideFloatingView()
        view?.onItemsLoaded(list)
    }

    /**
     * 处理文件copy事件
     *
     * @param event
     */
    private fun handleFileCopyEvent(event: ActionEvent) {
        // Handles only action_module 0 with an entity that unwraps to BinderFileVO. Every other
        // case is ignored.
        val bundle: Bundle? = event.extras
        if (bundle != null) {
            val type = bundle.getInt("action_module")
            if (type == 0) {
                val entity = bundle.getParcelable<Parcelable>("entity")
                val vo = Parcels.unwrap<Any>(entity)
                if (vo is BinderFileVO) {
                    // Only the item and object ids are copied, and the uploader works from this
                    // reference.
                    val orignalFile = BinderFile().apply {
                        setItemId(vo.getItemId())
                        setObjectId(vo.getObjectId())
                    }
                    // A missing BinderFolderVO extra gives a null folder.
                    val binderFolderVO = Parcels.unwrap<BinderFolderVO>(event.extras.getParcelable<Parcelable>("BinderFolderVO"))
                    val folder = binderFolderVO?.toBinderFolder()
                    // The event data must be a UserBinder, or this cast throws ClassCastException.
                    // Its binderId is the copy target.
                    val `object` = event.data as UserBinder
                    // Read from app config and passed to uploadFiles as its fifth argument.
                    val enableSuppress =
                        AppConfig.getInstance().getBoolean(R.bool.enable_suppress_feed_for_copy_file)
                    // A short-lived loader used for this one copy. It is cleared in both
                    // callbacks.
                    val fileLoder = BinderFileInteractorImpl().apply {
                        subscribe(orignalFile.objectRef, null, null)
                        reportError(MEPClientDelegate.getGeotagCustomListener())
                    }
                    // Picks a name that does not clash with the names passed in arg_file_list.
                    val newName = FileListUtils.getUniqueFileName(
                        orignalFile.name,
                        bundle.getStringArrayList("arg_file_list")
                    )

                    fileLoder.uploadFiles(
                        listOf(orignalFile),
                        `object`.binderId,
                        folder,
                        listOf(newName),
                        enableSuppress,
                        false,
                        null,
                        object : ApiCallback<List<BinderFile>> {
                            // On success the view is told which binder received the copy. There is
                            // no further check.
                            override fun onResult(response: List<BinderFile>?) {
                                fileLoder.clear()
                                if (view != null) {
                                    view?.onTargetBinderSelected(`object`)
                                }
                            }

                            override fun onError(errorCode: Int, message: String) {
                                fileLoder.clear()
                                view?.onLoadError(errorCode, message)
                            }
                        })
                }
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(eventData: ActionEvent) {
        val eventType = eventData.type
        when (eventType) {
            213,
            228 -> view?.close()

            247 -> {
                handleFileCopyEvent(eventData)
                // The payload is cleared once the copy has been started.
                eventData.setPayload(null)
            }
        }
    }

    /**
     * A new search (loadMore false) cancels the previous one, resets the page to 0 and builds new
     * criteria under a fresh id. A load-more call reuses the stored criteria.
     */
    override fun search(keyword: String, loadMore: Boolean) {
        Log.d("ContentLibraryList", "search: keyword=$keyword, loadMore=$loadMore")
        if (!loadMore) {
            searchOffset = 0
            criteriaId?.let {
                searchService?.cancelSearch(it)
            }
            criteriaId = UUID.randomUUID().toString()
            searchCriteria = SearchInteractor.SearchCriteria(criteriaId!!).withCategory(buildSearchTypes())?.apply {
                if (isFileOnly()) {
                    setFileSearch(true)
                } else {
                    setFullTextSearch(true)
                }
            }
            view?.ensureFloatView()
        }
        // Reached when withCategory returned null above. Without a criteria id there is nothing to
        // page, so the call returns.
        if (searchCriteria == null) {
            if (criteriaId == null) {
                Log.d("ContentLibraryList", "search: mCriteriaId is Null")
                return
            }
            searchCriteria = SearchInteractor.SearchCriteria(criteriaId!!).withCategory(buildSearchTypes()).apply {
                if (isFileOnly()) {
                    setFileSearch(true)
                } else {
                    setFullTextSearch(true)
                }
            }
        }
        // The keyword and page are set again on every call, since the criteria object is reused.
        searchCriteria!!.withKeyword(keyword).withPageNumber(searchOffset)
        // The first page asks for 60 items and later pages ask for 40.
        searchCriteria!!.withPageSize(
            if (loadMore) {
                40 /* INCREASE_COUNT */
            } else {
                60 /* FIRST_PAGE_COUNT */
            }
        )
        searchService?.search(searchCriteria, object : ApiCallback<SearchInteractor.SearchResult> {
            override fun onResult(response: SearchInteractor.SearchResult?) {
                response?.let {
                    // For example, a first response with total 60 moves the next page number to
                    // 60.
                    searchOffset += it.total
                    // An empty page with a nonzero total triggers the next page at once, as a
                    // load-more call, until items arrive or total is 0. A null response is
                    // ignored.
                    if (it.items.isEmpty() && it.total != 0) {
                        search(keyword, true)
                    } else {
                        handlerSearchResult(it.items, loadMore)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.showLoadError(errorCode, message ?: "")
            }
        })
    }

    companion object
}
