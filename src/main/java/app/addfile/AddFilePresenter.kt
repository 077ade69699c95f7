/*
 * Uploads local paths, content uris, images, videos, location snapshots and whiteboards into a
 * folder of a binder, and reports progress and errors to the attached view. Most upload paths run
 * the same steps: an optional handover to pendingTask, type and size checks, resolveFileName to
 * get a name that no file in the folder already has, and then a call on fileImportInteractor. The
 * batch paths set pendingUploadCount to the batch size, and each finished, skipped or failed item
 * lowers it by one, with view.onReady firing once it reaches zero or below. binder must be set
 * before setData or initialize runs, because initialize creates both interactors and binds them to
 * it.
 */
package app.addfile

import android.net.Uri
import android.text.TextUtils
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderFileFolderService
import app.binder.ChatMessageInteractor
import app.binder.FileImportInteractorImpl
import app.binder.PageProfileInteractor
import app.binder.ResultCallback2
import app.call5.BinderPresenterImpl
import app.chat.ChatController
import app.copy.CopyItem
import app.copy.CopyRequest
import app.core.InteractorFactory
import app.core2.ApplicationDelegate
import app.events2.ActionRequest
import app.events2.Payload
import app.image.BitmapUtil
import app.image.ActivityLogUtil
import app.image.ErrorHandler
import app.image.FileListUtils
import app.image.FileUtils2
import chat.ChatListener
import app.copy.CopyManager
import app.media3.ImageProcessor
import app.model.BinderElement
import app.model.BinderPage
import app.model.Board
import app.model.File2
import app.model.Folder
import app.model.UserBinder
import app.mvp.BasePresenter
import app.util2.ThreadUtils
import app.util2.UriFileUtils
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.FileUtilsCompat
import com.belrazo.util.Log
import flow.Attachment
import meet.config.MeetConfigState
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Abstract presenter whose view type T is bounded by app.addfile.ErrorHandler, while the type and
 * size checks below call the imported app.image.ErrorHandler, which is a different type with the
 * same simple name. Subclasses must assign the lateinit binder and userBinder fields.
 */
abstract class AddFilePresenter<T : app.addfile.ErrorHandler> : BasePresenter<T, UserBinder>() {

    /**
     * Passed to both interactors in initialize, and its objectId is sent in each UploadHandover,
     * so it must be assigned before setData.
     */
    protected lateinit var binder: Board
    /**
     * Read only by syncLocalBoard, which uses isLocal and boardId to choose between the
     * local-board and direct whiteboard paths.
     */
    protected lateinit var userBinder: UserBinder
    protected lateinit var binderFileFolderInteractor: BinderFileFolderService
    protected lateinit var fileImportInteractor: ChatMessageInteractor
    /**
     * When its openTodosCallback is set, onPageCopied and uploadUris hand their lists to that
     * callback and upload nothing here. cancelUpload reads its refreshCallback.
     */
    protected var pendingTask: ChatController? = null
    /**
     * Batch counter. The batch methods set it before their loops. Each completion, skip or error
     * lowers it, and onReady fires at zero or below, so extra decrements after zero call onReady
     * again.
     */
    var pendingUploadCount = 0

    /**
     * Shared across loadElements calls. It holds whatever list a listPages callback stored most
     * recently and is null until one has run.
     */
    private val elements = AtomicReference<List<BinderElement>>()

    /**
     * Routing setData through the open initialize lets subclasses extend setup while keeping
     * interactor creation in one place.
     */
    override fun setData(data: UserBinder?) = initialize(data)

    /**
     * Each call builds new interactor instances and drops the previous ones without clearing them.
     * detachView clears only the current pair.
     */
    open fun initialize(param: UserBinder?) {
        fileImportInteractor = FileImportInteractorImpl()
        fileImportInteractor.setBoard(binder)
        binderFileFolderInteractor = BinderFileFolderInteractorImpl()
        binderFileFolderInteractor.subscribe(binder, null, null)
    }

    /**
     * Both interactors are lateinit, so calling this before initialize throws
     * UninitializedPropertyAccessException.
     */
    override fun detachView() {
        super.detachView()
        binderFileFolderInteractor.clear()
        fileImportInteractor.reset()
    }

    /**
     * The payload must carry the target Folder in data and the path strings in target. A data
     * value that is not a Folder throws ClassCastException, and the list cast is unchecked.
     */
    fun onPageCopied(ae: Payload) {
        val parent = ae.data as Folder
        val uriList = ae.target as List<String>
        // With a handover callback present, the folder is registered through
        // MeetConfigState.setCallbacks and the paths are passed on with no uri list. Otherwise
        // uploadFiles2 validates and uploads them here.
        if (pendingTask?.openTodosCallback != null) {
            MeetConfigState.setCallbacks(binder, parent)
            val binderId = binder.objectId
            pendingTask?.openTodosCallback?.onResult(UploadHandover(binderId, uriList, null))
        } else {
            uploadFiles2(parent, uriList)
        }
    }

    /**
     * Callers get onError when listing the folder fails, so a failed lookup never uploads under an
     * unchecked name.
     */
    private fun resolveFileName(folder: Folder?, fileName: String, callback: ResultCallback2<String?>) {
        // The folder's current file list is fetched asynchronously, so callers receive the name
        // only in their callback and never as a return value.
        binderFileFolderInteractor.listFiles(folder, object : ResultCallback2<List<File2>?> {
            override fun onResult(files: List<File2>?) {
                // files may be null, and a null list goes to getUniqueName unchanged.
                val newName = FileListUtils.getUniqueName(fileName, files)
                callback.onResult(newName)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                callback.onError(errorCode, message)
            }
        })
    }

    // returns the elements cached by the latest subscription callback
    private fun loadElements(page: BinderPage?): List<BinderElement>? {
        // A new PageProfileInteractor is created on each call, watches the page and asks for its
        // elements. The value returned is whatever elements holds right after listPages returns.
        val pagePresenter = PageProfileInteractor()
        pagePresenter.watchPage(page, null)
        pagePresenter.listPages(object : ResultCallback2<List<BinderElement>> {
            override fun onResult(result: List<BinderElement>) {
                elements.set(result)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message)
            }
        })
        return elements.get()
    }

    /**
     * A path that no longer exists counts as one finished item. For example, with a count of 2 and
     * one missing file, the count drops to 1 with no upload. The upload name is the file's last
     * path segment.
     */
    private fun uploadPath(parent: Folder?, path: String) {
        val file = File(path)
        if (!file.exists()) {
            if (--pendingUploadCount <= 0) view?.onReady()
            return
        }
        val name = file.name
        uploadFile2(parent, path, name)
    }

    /**
     * Logs the uploaded file as a scanned PDF on success. Errors are not handled here, although
     * uploadResourceFile still shows them on the view.
     */
    fun uploadResource(parent: Folder?, path: String?, name: String?) {
        uploadResourceFile(parent, path, name, null, object : ResultCallback2<File2> {
            override fun onResult(result: File2?) {
                ActivityLogUtil.logFileScanned(result, "PDF")
            }

            override fun onError(errorCode: Int, message: String) {}
        })
    }

    /**
     * Mirrors onPageCopied for content uris. The handover carries the uri list and leaves the path
     * list null.
     */
    open fun uploadUris(uriList: List<Uri>?, parent: Folder?) {
        if (pendingTask?.openTodosCallback != null) {
            MeetConfigState.setCallbacks(binder, parent)
            val binderId = binder.objectId
            pendingTask?.openTodosCallback?.onResult(UploadHandover(binderId, null, uriList))
        } else {
            uploadFilesFromUri2(parent, uriList)
        }
    }

    /**
     * Returns false when the type or count check rejects the batch. Rejection by type shows error
     * 2050 on the view. Rejection by count returns without any view call here.
     */
    private fun uploadFilesFromUri2(parent: Folder?, uriList: List<Uri>?): Boolean {
        // A null uriList leaves fileList null, so the checks run on empty or null input,
        // pendingUploadCount is not reset and nothing is uploaded.
        val fileList: ArrayList<Attachment>? = if (uriList != null) ArrayList(uriList.size) else null
        val pathList = ArrayList<String>()
        if (uriList != null) {
            for (uri in uriList) {
                val info = Attachment.fromUri(ApplicationDelegate.getContext(), uri)
                // An attachment with an empty display name gets a random UUID string, so it still
                // has a name for the extension check and for resolveFileName.
                if (TextUtils.isEmpty(info.name)) info.name = UUID.randomUUID().toString()
                val filePath = info.path
                // The local path is preferred. Only when the path is null does the display name
                // supply the extension.
                pathList.add(BitmapUtil.getExtension(filePath ?: info.name))
                fileList?.add(info)
            }
        }
        // The type check sees the extension of each attachment's local path. Entries known only by
        // uri or url are checked by their display name.
        if (!ErrorHandler.areTypesAllowed(pathList)) {
            Log.w(TAG, "uploadFilesFromUri(), files type no allowed: {}", pathList)
            view?.onError7(2050, null)
            return false
        }
        // A batch that exceeds the file limit stops here and nothing from it is uploaded.
        if (ErrorHandler.isFilesExceeded(fileList)) return false

        // Going over this limit only calls view.onClosed. The uploads below still run.
        if (FileUtils2.isFilesOverLimit(fileList)) {
            view?.onClosed()
        }

        // The count must be set before the loop because uploadFileInfo can lower it synchronously
        // for an attachment that is not ready. For example, with 3 attachments where the first is
        // not ready, the count is 2 when the loop reaches the second.
        if (fileList != null) pendingUploadCount = fileList.size
        if (fileList != null) {
            for (info in fileList) {
                uploadFileInfo(parent, info, null)
            }
        }
        return true
    }

    /**
     * Each attachment ends in exactly one decrement from its own path: not ready, name lookup
     * failed, upload finished, upload failed, or no source.
     */
    private fun uploadFileInfo(parent: Folder?, info: Attachment, callback: ResultCallback2<File2>?) {
        Log.d(TAG, "uploadFile(), file={}", info)
        // A not-ready attachment counts as done and reports 404 "invalid file" to the optional
        // callback. The view receives no error for it.
        if (!FileUtils2.isReady(info)) {
            Log.w(TAG, "uploadFile: invalid path")
            if (--pendingUploadCount <= 0) view?.onReady()
            callback?.onError(404, "invalid file")
            return
        }
        val fileName = info.name
        // The base name is the attachment's display name. resolveFileName swaps it for a name that
        // is unique in parent.
        resolveFileName(parent, fileName, object : ResultCallback2<String?> {
            override fun onResult(newFileName: String?) {
                // An empty or null resolved name stops here with no upload.
                if (TextUtils.isEmpty(newFileName)) return

                // A content uri takes precedence over a url. An attachment with neither sends
                // nothing and counts as done.
                if (info.uri != null) {
                    fileImportInteractor.uploadFileByUri(null, parent, info.uri, newFileName, false, null, object : ResultCallback2<File2> {
                        override fun onResult(result: File2) {
                            Log.d(TAG, "uploadMXFile onCompleted")
                            if (--pendingUploadCount <= 0) view?.onReady()
                            callback?.onResult(result)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(TAG, "uploadMXFile() onError, errorCode={}, message={}", errorCode, message)
                            if (--pendingUploadCount <= 0) view?.onReady()
                            view?.onError7(errorCode, message)
                            callback?.onError(errorCode, message)
                        }
                    })
                } else if (!TextUtils.isEmpty(info.url)) {
                    fileImportInteractor.uploadFileByPath(null, parent, info.url, newFileName, false, null, object : ResultCallback2<File2> {
                        override fun onResult(result: File2) {
                            Log.d(TAG, "uploadMXFile onCompleted")
                            if (--pendingUploadCount <= 0) view?.onReady()
                            callback?.onResult(result)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(TAG, "uploadMXFile() onError, errorCode={}, message={}", errorCode, message)
                            if (--pendingUploadCount <= 0) view?.onReady()
                            view?.onError7(errorCode, message)
                            callback?.onError(errorCode, message)
                        }
                    })
                } else {
                    if (--pendingUploadCount <= 0) view?.onReady()
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                if (--pendingUploadCount <= 0) view?.onReady()
                view?.onError7(errorCode, message)
            }
        })
    }

    /**
     * Single-file upload by path, used by uploadFile2 and uploadResource. content is passed
     * through to uploadFileByPath unchanged.
     */
    private fun uploadResourceFile(folder: Folder?, path: String?, fileName: String?, content: CopyItem?, callback: ResultCallback2<File2>?) {
        Log.d(TAG, "uploadResourceFile: content={}", content)
        // The name is built from path and fileName by pickDisplayName before it is made unique in
        // the folder.
        val newFileName = BinderPresenterImpl.pickDisplayName(path, fileName)
        resolveFileName(folder, newFileName, object : ResultCallback2<String?> {
            override fun onResult(newName: String?) {
                // An empty resolved name ends the call without any upload or callback.
                if (TextUtils.isEmpty(newName)) return

                fileImportInteractor.uploadFileByPath(null, folder, path, newName, false, content, object : ResultCallback2<File2> {
                    override fun onResult(result: File2) {
                        Log.d(TAG, "uploadResourceFile onCompleted")
                        if (--pendingUploadCount <= 0) view?.onReady()
                        callback?.onResult(result)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message)
                        if (--pendingUploadCount <= 0) view?.onReady()
                        view?.onError7(errorCode, message)
                        callback?.onError(errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message)
                if (--pendingUploadCount <= 0) view?.onReady()
                view?.onError7(errorCode, message)
            }
        })
    }

    /**
     * Runs the same checks as uploadFilesFromUri2, but for plain paths, taking each type from the
     * file-name part of the path.
     */
    private fun uploadFiles2(parent: Folder?, path: List<String>): Boolean {
        val pathList = ArrayList<String>()
        for (item in path) {
            val tmp = BitmapUtil.getExtension(UriFileUtils.getFileNameFromPath(item))
            pathList.add(tmp)
        }
        if (!ErrorHandler.areTypesAllowed(pathList)) {
            Log.w(TAG, "uploadFiles(), files type no allowed: {}", pathList)
            view?.onError7(2050, null)
            return false
        }

        // An exceeded path count aborts the whole batch and shows nothing on the view here.
        if (ErrorHandler.isPathsExceeded(path)) return false

        // Over this limit the view is only closed. Uploading still continues.
        if (FileUtils2.isPathsOverLimit(path)) {
            view?.onClosed()
        }

        // Set before the loop because uploadPath decrements synchronously for missing files.
        pendingUploadCount = path.size
        for (i in path.indices) {
            uploadPath(parent, path[i])
        }
        return true
    }

    /**
     * Open, so subclasses can reroute single-path uploads. The default sends no content and no
     * callback.
     */
    open fun uploadFile2(parent: Folder?, path: String?, fileName: String?) {
        uploadResourceFile(parent, path, fileName, null, null)
    }

    /**
     * Runs as a single upload and does not touch pendingUploadCount. The two failure points report
     * to the view, and success is only logged.
     */
    fun createImageFile2(info: ImageProcessor.ImageInfo?, folder: Folder?) {
        // A null info throws NullPointerException here. createVideoFile2 logs and returns for a
        // null info instead.
        info!!
        Log.d(TAG, "createImageFile(), path={}", info.outputPath)
        if (!ErrorHandler.isTypeAllowed(info.cacheKey)) {
            Log.w(TAG, "createImageFile(), files type no allowed: {}", info.cacheKey)
            view?.onError7(2050, null)
            return
        }

        // An output path that isSkipped accepts is dropped with no view message.
        if (ErrorHandler.isSkipped(info.outputPath)) return

        val newFileName = BinderPresenterImpl.pickDisplayName(info.outputPath, null)
        resolveFileName(folder, newFileName, object : ResultCallback2<String?> {
            override fun onResult(newName: String?) {
                if (TextUtils.isEmpty(newName)) return

                // A GIF source forces originalSize, so the original path goes to createImageFile
                // as well as the processed output. Without it, that argument is null unless
                // originalSize was already true.
                if (!TextUtils.isEmpty(info.path) && AndroidUtils.isGifMimeType(info.path)) {
                    info.originalSize = true
                }
                // The upload sends outputPath as the file, with width and height widened to Long
                // and previewPath as the preview.
                fileImportInteractor.createImageFile(null, folder, info.outputPath, newName, info.width.toLong(), info.height.toLong(),
                        info.previewPath, if (info.originalSize) info.path else null, false, null, object : ResultCallback2<File2> {
                    override fun onResult(result: File2?) {
                        Log.d(TAG, "createImageFile() onCompleted")
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
                        view?.onError7(errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                view.onError7(errorCode, message)
            }
        })
    }

    /**
     * Each image goes through createImageFile2 on its own, so a rejected or failed image does not
     * stop the rest of the list.
     */
    fun createImageFiles3(pics: List<ImageProcessor.ImageInfo>?, folder: Folder?) {
        Log.d(TAG, "createImageFiles()")

        if (pics == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null")
            return
        }

        if (pics.isEmpty()) return
        for (info in pics) {
            createImageFile2(info, folder)
        }
    }

    /**
     * Single upload that bypasses pendingUploadCount and calls view.onReady directly when it
     * finishes. isDelete makes both outcomes remove the temporary copy.
     */
    fun createVideoFile2(info: ImageProcessor.VideoInfo?, folder: Folder?, isDelete: Boolean = false) {
        // Only a non-null info is accepted here. The uri or path branch below chooses how the
        // video is sent.
        if (info == null) {
            Log.e(TAG, "createVideo(), info is null")
            return
        }

        if (!ErrorHandler.isTypeAllowed(info.extension)) {
            Log.w(TAG, "createVideoFile(), files type no allowed: {}", info.extension)
            view?.onError7(2050, null)
            return
        }

        // An oversize video returns here without any view message.
        if (ErrorHandler.isSizeExceeded(info.size)) {
            Log.w(TAG, "createVideoFile: exceed max file size!")
            return
        }

        // The single size is wrapped in an array for the total-limit check. Exceeding it closes
        // the view, but the upload still goes ahead.
        if (FileUtils2.isTotalOverLimit(longArrayOf(info.size))) {
            view?.onClosed()
        }

        resolveFileName(folder, info.name, object : ResultCallback2<String?> {
            override fun onResult(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) return

                // A single callback is shared by the uri and path branches, so both finish the
                // same way.
                val callback: ResultCallback2<File2> = object : ResultCallback2<File2> {
                    fun deleteTempFile() {
                        // The temporary file is looked up in the log directory by info.name, not
                        // by the resolved unique name. A failed delete is printed and otherwise
                        // ignored.
                        val file = File(ApplicationDelegate.getLogDirectory(), info.name)
                        try {
                            FileUtilsCompat.forceDelete(file)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onResult(result: File2?) {
                        view?.onReady()
                        if (isDelete) deleteTempFile()
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message)
                        view.onError7(errorCode, message)
                        view?.onReady()
                        if (isDelete) deleteTempFile()
                    }
                }

                // A uri takes precedence over the path. With neither set, no upload starts and the
                // callback never runs.
                if (info.uri != null) {
                    fileImportInteractor.uploadFileByUri(null, folder, info.uri, newFileName, false, null, callback)
                } else if (!TextUtils.isEmpty(info.path)) {
                    fileImportInteractor.uploadFileByPath(null, folder, info.path, newFileName, false, null, callback)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message)
                view?.onReady()
                view.onError7(errorCode, message)
            }
        })
    }

    /**
     * A null defaultName throws NullPointerException before the folder is listed. Every outcome is
     * only logged, and the view is never notified.
     */
    open fun createLocationFile(info: ImageProcessor.ImageInfo, folder: Folder?, defaultName: String?) {
        resolveFileName(folder, defaultName!!, object : ResultCallback2<String?> {
            override fun onResult(newName: String?) {
                fileImportInteractor.createLocationFile(null, folder, info.outputPath, newName, info.width.toLong(), info.height.toLong(),
                        info.previewPath, info.extras, false, null, object : ResultCallback2<File2> {
                    override fun onResult(result: File2) {
                        Log.d(TAG, "createLocationFile onCompleted(),getName {}", result.name)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * The svg tag of each element on page is collected before the name lookup. After the new
     * whiteboard is created, those tags are replayed onto its first page. With page null,
     * svgTagScope stays empty and nothing is copied.
     */
    fun createWhiteboardFile(folder: Folder?, width: Int, height: Int, fileName: String, page: BinderPage?) {
        // get the current page elements (of the page copied, if any) before adding a new whiteboard
        val elements = if (page != null) loadElements(page) else null
        // fetch svg tag from the elements
        val svgTagScope = ArrayList<String>()
        if (elements != null) {
            for (e in elements) {
                val svgTag = e.svgTag
                svgTagScope.add(svgTag)
            }
        }

        // The whiteboard is created with the resolved unique name and the given width and height.
        resolveFileName(folder, fileName, object : ResultCallback2<String?> {
            override fun onResult(newName: String?) {
                fileImportInteractor.createWhiteboardFile(folder, width, height, newName, false, null, object : ResultCallback2<File2> {
                    override fun onResult(result: File2) {
                        // copy elements to the new added whiteboard page
                        page?.let {
                            // A new PageProfileInteractor is pointed at the new file's firstPage,
                            // and one element is created per collected tag, in the order the
                            // source page listed them.
                            val pagePresenter = PageProfileInteractor()
                            pagePresenter.watchPage(result.firstPage, null)
                            for (svgTag in svgTagScope) {
                                pagePresenter.createPageElement(svgTag, 0, null, true)
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "createWhiteboardFile, errorCode={}, message={}", errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "createWhiteboardFile, errorCode={}, message={}", errorCode, message)
            }
        })
    }

    fun syncLocalBoard(folder: Folder?, width: Int, height: Int, name: String?) {
        // Local boards are first resolved to a server binder, then a create-whiteboard request is
        // posted on the EventBus. Non-local boards create the whiteboard file directly.
        if (userBinder.isLocal) {
            val boardId = userBinder.boardId
            ThreadUtils.queryBinder(boardId, object : ResultCallback2<String> {
                override fun onResult(result: String?) {
                    Log.i(TAG, "syncLocalBoard: response={}", result)
                    val notiInteractor = InteractorFactory.getInstance().notificationInteractor
                    // The id returned by queryBinder is required. A null result throws
                    // NullPointerException here.
                    notiInteractor.fetchTransaction(result!!, object : ResultCallback2<UserBinder> {
                        override fun onResult(result: UserBinder) {
                            Log.i(TAG, "queryBinder: success==$result")

                            // The request carries the local board id and the fetched binder.
                            // folder rides in result and name in subtitle for whoever handles the
                            // posted event.
                            val actionRequest = ActionRequest(ActionRequest.ActionType.CREATE_WHITEBOARD, userBinder.boardId, result)
                            actionRequest.result = folder
                            actionRequest.subtitle = name
                            EventBus.getDefault().post(actionRequest)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message)
                        }
                    })
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message)
                }
            })
        } else {
            // A null name becomes an empty string, and no page is given, so the new whiteboard
            // starts with no copied elements.
            createWhiteboardFile(folder, width, height, name ?: "", null)
        }
    }

    /**
     * Returns true only when pendingTask has a refreshCallback. In that case the folder is
     * registered and onEvent is fired with two nulls. Otherwise nothing happens and it returns
     * false.
     */
    fun cancelUpload(folder: Folder?): Boolean {
        var ret = false
        if (pendingTask != null && pendingTask!!.refreshCallback != null) {
            MeetConfigState.setCallbacks(binder, folder)
            pendingTask!!.refreshCallback?.onEvent(null, null)
            ret = true
        }
        return ret
    }

    /**
     * Passes the listener straight to the current fileImportInteractor, so initialize must already
     * have run.
     */
    fun setUploadListener(listener: ChatListener?) {
        fileImportInteractor.setChatListener(listener)
    }

    /**
     * Sets the listener as the transfer listener, with null as the first argument of
     * setTransferListener.
     */
    fun setCustomChatContentListener(listener: CopyManager?) {
        Log.d("Geotagging", "setCustomChatContentListener: ")
        fileImportInteractor.setTransferListener(null, listener)
    }

    companion object {
        private const val TAG = "AddFilePresenter"
    }
}
