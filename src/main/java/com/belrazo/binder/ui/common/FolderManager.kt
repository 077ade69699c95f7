/*
 * Keeps the folder and file lists shown for one open folder of a board in step with change events,
 * and passes each change to the page's two listeners. openFolder stores the folder, clears
 * folderMap and fileMap and starts asynchronous loads whose callbacks fill the maps without
 * notifying anyone. The event listeners subscribed in init then add, replace or drop map entries
 * and report each change. enableLegacyFolders chooses between a single synthetic "sign_folder"
 * entry rebuilt on signature events and one SignFolder per signature file plus TxnFolder entries
 * built from transactions; cleanup clears both loaders.
 */
package com.belrazo.binder.ui.common

import android.content.Context
import android.text.TextUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.model.BinderPage
import app.model.BinderReference
import app.model.Board
import app.model.File2
import app.model.Folder
import app.model.SignFolder
import app.model.SignatureFile
import app.model.Transaction
import app.model.TxnFolder
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.ResultCallback2

/**
 * 文件夹管理
 *
 * The page's listeners carry their implementers' names: FolderListener.onFoldersRemoved = folders
 * created, onFoldersRefreshed = updated, onFoldersLoaded = deleted, onFolderAdded = the open
 * folder was removed, onFolderDeleted = its file order changed; FileListener.onFilesAdded =
 * created, onFilesLoaded = updated, onFilesRemoved = deleted.
 */
class FolderManager(
    binder: Board,
    private val fileListener: FileListener?,
    private val folderListener: FolderListener?,
    private val enableLegacyFolders: Boolean,
    private val showSignFolders: Boolean
) {
    /**
     * Null means the root is open. Every event handler compares incoming items with this value to
     * decide whether they belong on screen, and only openFolder assigns it.
     */
    private var currentFolder: Folder? = null
    /**
     * When true, loadFolderData logs a warning instead of listing attachment files again; cleanup
     * sets it back to false.
     */
    private var transactionFileInitialized = false

    /**
     * 文件夹拉取
     */
    val folderLoader: BinderFileFolderInteractorImpl = BinderFileFolderInteractorImpl()

    /**
     * Transaction文件夹拉取
     */
    private val txnFolderLoader: BinderFileFolderInteractorImpl = BinderFileFolderInteractorImpl()

    /**
     * Transaction拉取
     */
    private val binderRepository: BinderInteractor = BinderInteractor(binder)

    /**
     * 文件夹展示列表
     */
    val folderMap: MutableMap<String, Folder> = mutableMapOf()

    /**
     * 文件展示列表
     */
    val fileMap: MutableMap<String, File2> = mutableMapOf()

    /**
     * Signature-file events, subscribed in init only when showSignFolders is true. In legacy mode
     * at the root every event rebuilds the single "sign_folder" entry, while inside the signature
     * folder the files themselves go into fileMap. In non-legacy mode each signature file is a
     * SignFolder of its own, keyed by the file id.
     */
    private val fileEventListener = object : BinderFileFolderService.SignatureListener {
        override fun onSignaturesUpdated(files: List<SignatureFile>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    reloadLegacySignatureFolder()
                } else if (folder.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    // A file passes if its status2 is not 10 and its id is not yet in fileMap, or
                    // if it is not a legacy completed file; a file already in fileMap can pass
                    // only through the second test.
                    val allFiles = files.filter {
                        (it.status2 != 10 && fileMap[it.id] == null) || !isLegacySignatureFile(it)
                    }
                    // When nothing passed, the update is handled as a removal: every id leaves
                    // fileMap, and a folder left empty is reported as removed so the page can
                    // leave it.
                    if (allFiles.isNotEmpty()) {
                        fileMap.putAll(allFiles.associateBy { it.id })
                        fileListener?.onFilesAdded(allFiles)
                    } else {
                        files.forEach {
                            fileMap.remove(it.id)
                        }
                        if (fileMap.isEmpty()) {
                            // currentFolder is non-null here because the local copy read from it
                            // above was checked.
                            folderListener?.onFolderAdded(currentFolder!!)
                        } else {
                            fileListener?.onFilesRemoved(files)
                        }
                    }
                }
            } else {
                // Non-legacy mode: at the root each passing file becomes or replaces a SignFolder
                // entry.
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesUpdated: under root folder")
                    val signFiles = files.filter {
                        it.status2 != 10 || !isLegacySignatureFile(it)
                    }
                    val signFolders = signFiles.map { SignFolder(it) }
                    for (signFolder in signFolders) {
                        // A known id is replaced by the fresh SignFolder and reported as updated;
                        // an unknown id is added and reported through onFoldersRemoved, which the
                        // class comment maps to "created".
                        val originFolder = folderMap[signFolder.id]
                        if (originFolder != null) {
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                            folderMap[signFolder.id] = signFolder
                            folderListener?.onFoldersRefreshed(listOf(signFolder))
                        } else {
                            // 根目录下新增Folder
                            folderMap[signFolder.id] = signFolder
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder deleted")
                            folderListener?.onFoldersRemoved(listOf(signFolder))
                        }
                    }
                } else {
                    // With a folder open, only the signature file whose id and objectId both match
                    // that folder is reported; all other files in the batch are ignored.
                    val folder = currentFolder!!
                    if (folder.folderType == Folder.FOLDER_TYPE_ESIGN) {
                        val signatureFile = files.find { isCurrentSignatureFile(it) }
                        // 更新当前FOLDER
                        if (signatureFile != null) {
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                            folderListener?.onFoldersRefreshed(
                                listOf(SignFolder(signatureFile))
                            )
                        }
                    }
                }
            }
        }

        override fun onSignaturesCreated(files: List<SignatureFile>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    reloadLegacySignatureFolder()
                } else if (folder.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    // Same filter as the root case below: a file is kept unless its status2 is 10
                    // and it is also a legacy completed file.
                    val signFiles = files.filter {
                        it.status2 != 10 || !isLegacySignatureFile(it)
                    }
                    if (signFiles.isNotEmpty()) {
                        fileMap.putAll(signFiles.associateBy { it.id })
                        fileListener?.onFilesAdded(signFiles)
                    }
                }
            } else {
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesCreated: under root folder")
                    val signFiles = files.filter {
                        it.status2 != 10 || !isLegacySignatureFile(it)
                    }
                    val signFolders = signFiles.map { SignFolder(it) }
                    val signFolderMap = signFolders.associateBy { it.id }
                    // associateBy keeps the last SignFolder for a repeated id, so duplicates in
                    // one batch become one entry and one report.
                    if (signFolderMap.isNotEmpty()) {
                        // 根目录下新增Folder
                        folderMap.putAll(signFolderMap)
                        Log.d(TAG, "onSignatureFilesCreated: sign folder created")
                        folderListener?.onFoldersRemoved(signFolderMap.values.toList())
                    }
                }
            }
        }

        /**
         * 当前文件夹删除文件
         */
        override fun onSignaturesDeleted(files: List<SignatureFile>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    reloadLegacySignatureFolder()
                } else if (folder.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    // The ids are removed first, and the emptiness check runs even for an empty
                    // batch, so an already empty fileMap still reports the open folder as removed.
                    if (files.isNotEmpty()) {
                        files.forEach {
                            fileMap.remove(it.id)
                        }
                    }
                    if (fileMap.isEmpty()) {
                        folderListener?.onFolderAdded(currentFolder!!)
                    } else {
                        fileListener?.onFilesRemoved(files)
                    }
                }
            } else {
                // Non-legacy mode with a folder open: only a deleted file matching the open folder
                // counts, and it is reported as the removal of the open folder.
                if (currentFolder != null) {
                    val signatureFile = files.find { isCurrentSignatureFile(it) }
                    if (signatureFile != null) {
                        // 当前文件夹已被删除
                        Log.d(TAG, "onSignatureFilesDeleted: current sign folder deleted")
                        folderMap.remove(signatureFile.id)
                        folderListener?.onFolderAdded(SignFolder(signatureFile))
                    }
                } else {
                    Log.d(TAG, "onSignatureFilesDeleted: under root folder")
                    // Only ids already present in folderMap are collected, so deleting files that
                    // were never shown triggers no callback.
                    val signFolders = files.filter { folderMap[it.id] != null }
                        .map { folderMap[it.id]!! }
                    if (signFolders.isNotEmpty()) {
                        Log.d(TAG, "onSignatureFilesDeleted: sign folder deleted")
                        signFolders.forEach { signFolder ->
                            folderMap.remove(signFolder.id)
                        }
                        folderListener?.onFoldersLoaded(signFolders)
                    }
                }
            }
        }
    }

    /**
     * Registered with binderRepository only in non-legacy mode (see init); each handler also
     * returns at once when legacy folders are enabled.
     */
    private val transactionListener = object : BinderService.ActivityListener {
        override fun onActivitiesAdded(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsUpdated: legacy folder is enabled, ignore it.")
                return
            }
            Log.d(TAG, "onBinderTransactionsUpdated: ")
            // A transaction becomes a folder only if at least one of its references has type 0 or
            // 5.
            val txnFolders = transactions
                .filter { it.getReferences(TxnSupportFileFilter).isNotEmpty() }
                .map { toTxnFolder(it)!! }
            if (txnFolders.isNotEmpty()) {
                txnFolders.forEach { txnFolder ->
                    val originFolder = folderMap[txnFolder.id]
                    // A known id is refreshed even while a folder is open; a new id is added only
                    // at the root, the one place where transaction folders are listed.
                    if (originFolder != null) {
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder updated")
                        folderListener?.onFoldersRefreshed(listOf(txnFolder))
                    } else if (currentFolder == null) {
                        // 根目录下新增Folder
                        Log.d(TAG, "onBinderTransactionsUpdated: create transaction folder under root")
                        folderMap[txnFolder.id] = txnFolder
                        folderListener?.onFoldersRemoved(listOf(txnFolder))
                    }
                }
            } else {
                // When no transaction in the batch has a matching reference, every transaction in
                // it is dropped from folderMap and reported either as the open folder removed or
                // as a deleted folder. A batch of two transactions where only one has a type-5
                // reference takes the branch above instead, and the other transaction is left
                // untouched.
                transactions.forEach {
                    folderMap.remove(it.id)
                    if (isCurrentTxnFolder(it)) {
                        // 当前文件夹已被删除
                        Log.d(TAG, "onBinderTransactionsUpdated: current transaction folder deleted")
                        folderListener?.onFolderAdded(TxnFolder(it))
                    } else {
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder deleted")
                        folderListener?.onFoldersLoaded(listOf(TxnFolder(it)))
                    }
                }
            }
        }

        // The whole batch is handled as deletions of transaction folders.
        override fun onActivitiesUpdated(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsDeleted: legacy folder is enabled, ignore it.")
                return
            }
            // With a folder open, only the transaction whose id and objectId match it counts, and
            // it is reported as the removal of the open folder.
            if (currentFolder != null) {
                // 当前页面已删除
                val folder = transactions.find { isCurrentTxnFolder(it) }
                if (folder != null) {
                    folderMap.remove(folder.id)
                    folderListener?.onFolderAdded(TxnFolder(folder))
                }
            } else {
                Log.d(TAG, "onBinderTransactionsDeleted: under root folder")
                // At the root every transaction in the batch is reported as deleted, whether or
                // not folderMap held it.
                val folders = transactions.map { TxnFolder(it) }
                // 根目录下Folder
                if (folders.isNotEmpty()) {
                    folders.forEach {
                        folderMap.remove(it.id)
                    }
                    folderListener?.onFoldersLoaded(folders)
                }
            }
        }

        override fun onActivitiesRemoved(transactions: List<Transaction>) {

        }
    }

    /**
     * 广播监听
     */
    private val folderEventListener = object : BinderFileFolderService.FolderListener {

        // If the open folder is among the deleted ones, only onFolderAdded fires and folderMap is
        // left as it is. Otherwise every id is removed and the whole list is reported, including
        // folders that were never in folderMap.
        override fun onFoldersDeleted(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersDeleted: ")
            // Matching relies on Folder's equals, so an equal instance from the event counts as
            // the open folder.
            val folder = folders.find { it == currentFolder }
            if (folder != null) {
                folderListener?.onFolderAdded(folder)
            } else {
                folders.forEach {
                    folderMap.remove(it.id)
                }
                folderListener?.onFoldersLoaded(folders)
            }
        }

        override fun onFilesUpdated(files: List<File2>) {
            Log.d(TAG, "onBinderFilesUpdated: ")
            // Only files belonging to the open folder are reported; fileMap is not updated because
            // the entries are keyed by id and the update does not change the set of files shown.
            val allFiles = files.filter { isCurrentFile(it) }
            if (allFiles.isNotEmpty()) {
                // 文件更新
                fileListener?.onFilesLoaded(allFiles)
            }
        }

        override fun onFilesDeleted(files: List<File2>) {
            Log.d(TAG, "onBinderFilesDeleted: ")
            // Unlike creation, deletion is not filtered by isCurrentFile: every id is removed from
            // fileMap and the whole list is reported.
            if (files.isNotEmpty()) {
                files.forEach {
                    fileMap.remove(it.id)
                }
                Log.d(TAG, "onBinderFilesDeleted: enableLegacyFolders=$enableLegacyFolders")
                if (enableLegacyFolders) {
                    val folder = currentFolder
                    // In legacy mode, emptying an open folder of type 20 reports that folder as
                    // removed, and the return skips onFilesRemoved.
                    if (folder != null && folder.folderType == 20) {
                        Log.d(TAG, "onBinderFilesDeleted: deleting files from attachments folder...")
                        if (fileMap.isEmpty()) {
                            Log.d(TAG, "onBinderFilesDeleted: no attachment files, back to parent folder.")
                            folderListener?.onFolderAdded(currentFolder!!)
                            return
                        }
                    }
                }
                fileListener?.onFilesRemoved(files)
            }
        }

        override fun onFilesCreated(files: List<File2>) {
            Log.d(TAG, "onBinderFilesCreated: ")
            val allFiles = files.filter { isCurrentFile(it) }
            if (allFiles.isNotEmpty()) {
                fileMap.putAll(allFiles.associateBy { it.id })
                fileListener?.onFilesAdded(allFiles)
            }
        }

        override fun onPagesUpdated(pages: List<BinderPage>) {
            Log.d(TAG, "onBinderPagesUpdated: ")
            // Each page that carries a file is reported as a file update, without checking whether
            // the file belongs to the open folder.
            val files = pages.mapNotNull { it.file }
            if (files.isNotEmpty()) {
                // 文件更新
                fileListener?.onFilesLoaded(files)
            }
        }

        override fun onOrderChanged() {
            // ignore
        }

        override fun onFoldersUpdated(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersUpdated: ")
            // Only direct children of the open folder are handled; updates to any other folders
            // are dropped.
            val allFolders = folders.filter { isChildOfCurrentFolder(it) }
            if (allFolders.isNotEmpty()) {
                val attachmentsFolders = allFolders.filter { it.folderType == 20 }
                if (enableLegacyFolders && attachmentsFolders.isNotEmpty()) {
                    val shownAttachmentsFolders = mutableListOf<Folder>()
                    val hiddenAttachmentsFolders = mutableListOf<Folder>()
                    // In legacy mode a folder of type 20 is listed only while it is not empty: an
                    // empty one is removed from folderMap and hidden, and a non-empty one that is
                    // not yet in folderMap is added and shown.
                    for (folder in attachmentsFolders) {
                        if (folder.isEmpty) {
                            // 隐藏
                            Log.d(TAG, "onBinderFoldersUpdated: hiding attachments folder...")
                            folderMap.remove(folder.id)
                            hiddenAttachmentsFolders.add(folder)
                        } else if (folderMap[folder.id] == null) {
                            // 展示
                            Log.d(TAG, "onBinderFoldersUpdated: showing attachments folder...")
                            folderMap[folder.id] = folder
                            shownAttachmentsFolders.add(folder)
                        }
                    }
                    // 优先刷新隐藏文件的
                    if (hiddenAttachmentsFolders.isNotEmpty()) {
                        // 隐藏文件夹
                        folderListener?.onFoldersLoaded(hiddenAttachmentsFolders)
                    }
                    // 之前隐藏，现在显示的
                    if (shownAttachmentsFolders.isNotEmpty()) {
                        // 显示文件夹
                        folderListener?.onFoldersRemoved(shownAttachmentsFolders)
                    }
                    // Once any folder was hidden or shown, the refresh below is skipped for the
                    // whole batch. A batch with one newly empty type-20 folder and one ordinary
                    // child folder reports only the hidden folder, and the ordinary folder gets no
                    // refresh.
                    if (hiddenAttachmentsFolders.isNotEmpty() || shownAttachmentsFolders.isNotEmpty()) {
                        // 已刷新过，直接返回
                        return
                    }
                }
                // Reports every filtered folder as updated, including type-20 folders that were
                // already shown; folderMap keeps its existing instances.
                folderListener?.onFoldersRefreshed(allFolders)
            }
        }

        override fun onFolderUpdated(folder: Folder) {
            Log.d(TAG, "onBinderFileOrderUpdated: ")
            // Only the open folder counts; the class comment gives the meaning of onFolderDeleted.
            if (folder == currentFolder) {
                folderListener?.onFolderDeleted(folder)
            }
        }

        override fun onFoldersCreated(folders: List<Folder>?) {
            Log.d(TAG, "onBinderFoldersCreated: ")
            // A null list, or one with no children of the open folder, changes nothing.
            val allFolders = folders?.filter { isChildOfCurrentFolder(it) }
            if (allFolders != null && allFolders.isNotEmpty()) {
                folderMap.putAll(allFolders.associateBy { it.id })
                folderListener?.onFoldersRemoved(allFolders)
            }
        }

        override fun onPagesDeleted(pages: List<BinderPage>?) {
            // ignore
        }

        override fun onPagesCreated(pages: List<BinderPage>?) {
            // ignore
        }
    }

    /**
     * Subscriptions are set up once, before any openFolder call. The signature listener is passed
     * only when showSignFolders is true. In non-legacy mode txnFolderLoader subscribes with the
     * same folder listener, and the transaction listener is registered as well.
     */
    init {
        Log.d(TAG, "constructor: enableLegacyFolders=$enableLegacyFolders, showSignFolders=$showSignFolders")
        folderLoader.subscribe(binder, folderEventListener, if (showSignFolders) fileEventListener else null)
        if (!enableLegacyFolders) {
            txnFolderLoader.subscribe(binder, folderEventListener, null)
            // 监听所有会话，仅用于转换文件夹逻辑
            binderRepository.addItem(transactionListener)
        }
    }

    /**
     * 重新加载待签文件夹
     */
    private fun reloadLegacySignatureFolder() {
        // Loads all signatures again and rebuilds the single "sign_folder" entry from them. A null
        // response is ignored and errors are only logged.
        Log.d(TAG, "reloadLegacySignatureFolder: ")
        folderLoader.loadSignatures(object : ResultCallback2<List<SignatureFile>> {
            override fun onResult(response: List<SignatureFile>?) {
                if (response == null) {
                    return
                }
                // If the entry is missing it is created; if it exists, its last signed date is
                // updated; if no file qualifies, it is removed and reported as deleted.
                checkSignatureFolder(response) { hasSignFiles, signRequired, lastUpdatedTime ->
                    val folder = folderMap["sign_folder"]
                    if (hasSignFiles) {
                        if (folder == null) {
                            SignFolder("sign_folder", lastUpdatedTime).also {
                                folderMap["sign_folder"] = it
                                folderListener?.onFoldersRemoved(listOf(it))
                            }
                        } else {
                            // Only a SignFolder under this key is refreshed; an entry of any other
                            // type is left as it is.
                            if (folder is SignFolder) {
                                folder.lastSignedDate = lastUpdatedTime
                                folderListener?.onFoldersRefreshed(listOf(folder))
                            }
                        }
                    } else {
                        if (folder != null) {
                            folderMap.remove("sign_folder")
                            folderListener?.onFoldersLoaded(listOf(folder))
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * True only for files that are legacy, completed and whose status is not 50; such files are
     * left out of counts, lists and signature folders.
     */
    private fun isLegacySignatureFile(signatureFile: SignatureFile): Boolean {
        return signatureFile.isLegacy && signatureFile.isCompleted && signatureFile.status != 50
    }

    /**
     * 校验是否有待签文件
     */
    private fun checkSignatureFolder(response: List<SignatureFile>, callback: (Boolean, Boolean, Long) -> Unit) {
        // Skips legacy completed files, takes the largest updatedTime among the others, and sets
        // hasSignFiles when any remaining file has status2 other than 10. Two files, one with time
        // 100 and status2 10 and one legacy completed with time 200, give hasSignFiles false and
        // time 100. The callback runs synchronously, exactly once, and gets (false, false, 0) for
        // an empty list.
        var hasSignFiles = false
        var signRequired = false
        var maxLastModifiedTime = 0L
        response.forEach {
            if (isLegacySignatureFile(it)) {
                return@forEach
            }
            if (it.updatedTime > maxLastModifiedTime) {
                maxLastModifiedTime = it.updatedTime
            }
            if (it.status2 != 10) {
                hasSignFiles = true
            }
            if (it.status2 == 20 && it.pendingSignee != null && it.pendingSignee.actor.isMyself) {
                // 是否属于当前用户待签文件的签名
                signRequired = true
            }
        }
        Log.d(TAG, "checkSignatureFolder: hasSignFiles=$hasSignFiles, signRequired=$signRequired, lastSignModifiedTime=$maxLastModifiedTime")
        callback.invoke(hasSignFiles, signRequired, maxLastModifiedTime)
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Clears both loaders and the initialization flag; folderMap, fileMap and currentFolder
        // keep their contents.
        Log.d(TAG, "cleanup: ")
        folderLoader.clear()
        txnFolderLoader.clear()
        transactionFileInitialized = false
    }

    private fun isCurrentTxnFolder(transaction: Transaction): Boolean {
        // Both id and objectId must equal those of the open folder, compared by content through
        // TextUtils.equals.
        return TextUtils.equals(currentFolder?.id, transaction.id)
                && TextUtils.equals(currentFolder?.objectId, transaction.objectId)
    }

    private fun isCurrentSignatureFile(file: SignatureFile): Boolean {
        return TextUtils.equals(currentFolder?.id, file.id)
                && TextUtils.equals(currentFolder?.objectId, file.objectId)
    }

    /**
     * Inside a TxnFolder a file counts if it is among the folder's subFiles. Anywhere else its
     * parent must be the open folder, by identity or by equals, so at the root any file whose
     * parent is null matches.
     */
    private fun isCurrentFile(file: File2?): Boolean {
        if (file == null) {
            return false
        }
        val folder = file.parent
        val current = currentFolder
        return if (current is TxnFolder) {
            val folderFiles = current.subFiles
            folderFiles.any {
                it == file
            }
        } else {
            current === folder || (folder != null && folder == current)
        }
    }

    /**
     * Same parent rule as isCurrentFile: at the root, folders whose parent is null count as
     * children.
     */
    private fun isChildOfCurrentFolder(folder: Folder?): Boolean {
        if (folder == null) {
            return false
        }
        val parent = folder.parent
        return currentFolder === parent ||
                (parent != null && parent == currentFolder)
    }

    /**
     * Fills fileMap synchronously from the folder's subFiles without notifying listeners. For type
     * 20 it also starts a file listing through txnFolderLoader, and that listing's result is
     * discarded.
     */
    private fun loadFolderData(folder: Folder) {
        val allFiles = folder.subFiles
        fileMap.putAll(allFiles.associateBy { it.id })
        if (folder.folderType == 20) {
            // 初始化文件列表
            folderLoader.attachmentsFolder?.also {
                if (transactionFileInitialized) {
                    Log.w(TAG, "loadFolderData: transaction file model already initialized!")
                } else {
                    // 异步拉取文件
                    txnFolderLoader.listFiles(it, object : ResultCallback2<List<File2>> {
                        override fun onResult(response: List<File2>) {
                            // empty
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(
                                TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * Legacy signature folder contents: keeps files whose status2 is not 10 and that are not
     * legacy completed, and fills fileMap silently.
     */
    private fun subscribeSignatureFiles() {
        folderLoader.listSignatures(object : ResultCallback2<List<SignatureFile>> {
            override fun onResult(response: List<SignatureFile>?) {
                if (response == null) {
                    return
                }
                val signFiles = response.filter {
                    it.status2 != 10 && !isLegacySignatureFile(it)
                }
                fileMap.putAll(signFiles.associateBy { it.id })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * 打开文件夹
     */
    fun openFolder(parent: Folder?) {
        // The maps are cleared before any load starts, so the asynchronous results and the later
        // events build the lists for the new folder.
        this.currentFolder = parent
        this.folderMap.clear()
        this.fileMap.clear()
        if (parent != null) {
            // Type 20 and the signature type use subscribeFolder or the signature listing in
            // legacy mode and loadFolderData otherwise. Every other type uses subscribeFolder, and
            // the root (null) is handled below, where subscribeFolder also adds the signature and
            // transaction folders.
            when (parent.folderType) {
                20 -> {
                    if (enableLegacyFolders) {
                        subscribeFolder(parent)
                    } else {
                        // 加载Attachments文件夹
                        loadFolderData(parent)
                    }
                }
                Folder.FOLDER_TYPE_ESIGN -> {
                    Log.d(TAG, "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=$enableLegacyFolders")
                    if (enableLegacyFolders) {
                        // 加载待签文件
                        subscribeSignatureFiles()
                    } else {
                        loadFolderData(parent)
                    }
                }
                else -> {
                    subscribeFolder(parent)
                }
            }
        }
        if (parent == null) {
            subscribeFolder(parent)
        }
    }

    /**
     * Both listings run asynchronously, and their callbacks put entries into the maps without
     * notifying listeners. Only at the root are signature folders and transaction folders also
     * listed.
     */
    private fun subscribeFolder(folder: Folder?) {
        // 文件夹列表，异步拉取
        folderLoader.listFolders(folder, object : ResultCallback2<List<Folder>> {
            override fun onResult(response: List<Folder>) {
                folderMap.putAll(response.associateBy { it.id })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message)
            }
        })
        // 文件列表，异步拉取
        folderLoader.listFiles(folder, object : ResultCallback2<List<File2>> {
            override fun onResult(response: List<File2>) {
                fileMap.putAll(response.associateBy { it.id })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            }
        })
        if (folder == null) {
            if (showSignFolders) {
                // 拉取待签名文件列表
                folderLoader.listSignatures(object : ResultCallback2<List<SignatureFile>> {
                    override fun onResult(response: List<SignatureFile>?) {
                        if (enableLegacyFolders) {
                            if (response == null) {
                                return
                            }
                            checkSignatureFolder(response) { hasSignFiles, signRequired, lastSignModifiedTime ->
                                // 有待签文件时显示待签文件夹
                                if (hasSignFiles) {
                                    // Legacy root: the single "sign_folder" entry is added only
                                    // when a qualifying file exists; nothing is removed otherwise.
                                    folderMap["sign_folder"] = SignFolder("sign_folder", lastSignModifiedTime)
                                }
                            }
                        } else {
                            if (response == null) {
                                return
                            }
                            // Non-legacy root: every signature file whose status2 is not 10
                            // becomes its own SignFolder keyed by the file id.
                            for (file in response) {
                                if (file.status2 == 10) {
                                    continue
                                }
                                val folder = SignFolder(file)
                                folderMap[file.id] = folder
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
                    }
                })
            }
            if (!enableLegacyFolders) {
                // 列出当前有文件Transaction
                binderRepository.fetchActivities(object : ResultCallback2<List<Transaction>> {
                    override fun onResult(response: List<Transaction>?) {
                        if (response != null) {
                            // Same reference filter as onActivitiesAdded; a repeated transaction
                            // id keeps its last folder.
                            val txnFiles = response.filter {
                                it.getReferences(TxnSupportFileFilter).isNotEmpty()
                            }.associateBy({ it.id }, { toTxnFolder(it)!! })
                            folderMap.putAll(txnFiles)
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeTransactions errorCode={},message={}", errorCode, message)
                    }
                })
            }
        }
    }

    /**
     * Accepts references of type 0 or 5; it decides which transactions are listed as folders.
     */
    private object TxnSupportFileFilter : (BinderReference) -> Boolean {
        override fun invoke(reference: BinderReference): Boolean {
            return reference.type == 0 || reference.type == 5
        }
    }

    /**
     * Returns null when none of the transaction's references passes TxnReferenceFilter.
     */
    private fun toTxnFolder(txn: Transaction): TxnFolder? {
        return if (txn.getReferences(TxnReferenceFilter).size > 0) {
            TxnFolder(txn)
        } else {
            null
        }
    }

    private object TxnReferenceFilter : (BinderReference) -> Boolean {
        override fun invoke(reference: BinderReference): Boolean {
            return reference.type == 0 || reference.type == 5
        }
    }

    companion object {
        private const val TAG = "FolderManager"

        @JvmStatic
        fun folderTitle(context: Context, folder: Folder?): String {
            return if (folder != null && folder.folderType == 10) {
                context.getString(R.string.Emails_Folder)
            } else if (folder != null && folder.folderType == Folder.FOLDER_TYPE_ESIGN) {
                context.getString(R.string.Signature_Files)
            } else if (folder != null && folder.folderType == 20) {
                if ("Transactions" == folder.name) {
                    context.getString(R.string.Attachments)
                } else if ("automations" == folder.name) {
                    context.getString(R.string.automations)
                } else {
                    folder.name ?: ""
                }
            } else {
                folder?.name ?: ""
            }
        }
    }
}
