/*
 * Drives a request submission: it loads the user's binder through the transaction interactor,
 * waits for that binder to report it is up to date, then calls scheduleMeeting with text built
 * from the form fields and profile details and keeps the Task2 it returns. Each attachment gets a
 * resolved file name in the target folder and its own upload call, with pendingUploads counting
 * results. When the count reaches zero on a success, the uploaded File2 list is attached and the
 * leave-message call is made. setData must run before the other methods, because it fills the
 * lateinit interactors that submitRequest and detachView use, and attachView must supply the view
 * before any result arrives.
 */
package app.branevia

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import api.json.JsonResponse
import app.binder.BinderFileFolderService
import app.binder.BinderService
import app.binder.BinderService.BinderEventListener
import app.binder.BinderService.ItemState
import app.binder.ChatMessageInteractor
import app.binder.CollaborationInteractor
import app.binder.MeetingInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.TransactionManager
import app.chatdata.TodoKey
import app.collab.MepCoreManager
import app.core.InteractorFactory
import app.image.ErrorHandler
import app.image.FileListUtils
import app.image.PhoneFormatter
import app.model.Board
import app.model.BoardUserGroup
import app.model.File2
import app.model.Folder
import app.model.Task2
import app.model.UserBinder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import flow.Attachment
import chat.CheckCallback
import chat.ChatListener
import app.copy.CopyItem

internal class BraneViaPresenter : BraneViaContract, ChatListener {
    lateinit var mView: BraneViaView
    /**
     * Uploads still in flight for the current batch; set to the list size before any upload starts
     * and lowered once per upload result or failed name lookup.
     */
    private var pendingUploads = 0
    lateinit var mUserBinderInteractor: TransactionManager
    lateinit var mBinderTodoInteractor: MeetingInteractor
    lateinit var mTodoProfileInteractor: CollaborationInteractor
    lateinit var mFileFolderInteractor: BinderFileFolderService
    lateinit var mBinderInteractor: BinderService
    lateinit var mFileImportInteractor: ChatMessageInteractor

    private var userBinder: UserBinder? = null
    private var binderTodo: Task2? = null
    /**
     * Kept so that saveTodoProfile, which runs later from upload callbacks, can pass it on to
     * createTodoBinder.
     */
    private var channelId: Long = 0
    val attachments = mutableListOf<Attachment>()
    /**
     * Collects each successfully uploaded File2; saveTodoProfile attaches this whole list.
     */
    private val uploadedFiles = mutableListOf<File2>()
    /**
     * Bound to the main looper, so createTodoBinder retries run on the main thread and detachView
     * can drop all of them in one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fills every lateinit interactor, so it must run before submitRequest or detachView;
     * otherwise Kotlin throws UninitializedPropertyAccessException on first access.
     */
    override fun setData(data: Void?) {
        mUserBinderInteractor = InteractorFactory.getInstance().makeUserBindersInteractor()
        mBinderTodoInteractor = InteractorFactory.getInstance().getBinderInteractor()
        mTodoProfileInteractor = InteractorFactory.getInstance().getUserInteractor()
        mFileFolderInteractor = InteractorFactory.getInstance().getMeetingInteractor()
        mBinderInteractor = InteractorFactory.getInstance().getBinderService()
        mFileImportInteractor = InteractorFactory.getInstance().getChatInteractor()

    }

    override fun detachView() {
        // Pending callbacks are removed first, so a queued createTodoBinder retry cannot run after
        // the interactors below are released.
        mainHandler.removeCallbacksAndMessages(null)
        mUserBinderInteractor.release()
        mBinderTodoInteractor.release()
        mTodoProfileInteractor.release()
        mFileFolderInteractor.clear()
        mBinderInteractor.disconnect()
        mFileImportInteractor.reset()
    }

    override fun destroy() {

    }

    /**
     * Size is checked before type, so content failing both checks gets only the not-allowed-chat
     * message; a null filter still shows the message but reports no result.
     */
    override fun checkContent(chatContent: CopyItem?, filter: CheckCallback?) {
        if (!AndroidUtils.isContentSizeAccepted(chatContent)) {
            filter?.onResult(false)
            mView.showNotAllowedChat()
        } else if (!AndroidUtils.isContentTypeAccepted(chatContent)) {
            filter?.onResult(false)
            mView.showNotAllowedContent()
        } else {
            filter?.onResult(true)
        }
    }

    override fun attachView(view: BraneViaView?) {
        // A null view throws NullPointerException here, and every later callback calls mView
        // without a null check.
        this.mView = view!!
    }

    override fun submitRequest(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: List<Attachment>,
        channelId: Long
    ) {
        //create binder
        this.channelId = channelId
        // Both lists are reset so that a repeated submission does not carry files or upload
        // results over from an earlier one.
        this.attachments.clear()
        this.uploadedFiles.clear()
        this.attachments.addAll(mFiles)
        this.fetchUserBinder(object : ResultCallback2<UserBinder?> {
            override fun onResult(userBinder: UserBinder?) {
                this@BraneViaPresenter.userBinder = userBinder
                mBinderInteractor.disconnect()
                mBinderInteractor.setBinderCallbacks(object : BinderEventListener {
                    override fun onItemUpdated(status: ItemState) {
                    }

                    override fun onItemsAdded(members: List<BoardUserGroup>) {
                    }

                    override fun onItemsRemoved(members: List<BoardUserGroup>) {
                    }

                    override fun onPermissionChanged(type: Int) {
                    }

                    override fun onMemberTyping(member: BoardUserGroup, timestamp: Long) {
                    }

                    override fun onBinderUpdated() {
                    }

                    override fun onBinderLoaded() {
                    }

                    override fun onBinderDeleted() {
                    }

                    override fun onSyncStarted() {
                    }

                    override fun onSyncFinished() {
                    }

                    // The whole flow continues from here: this text becomes the body passed to
                    // scheduleMeeting. For example, when the profile has no unique ID, phone or
                    // user ID, it reads "Client Name: <name>", newline, "Email: <email>", newline,
                    // a blank line and then the description.
                    override fun onUpToDate(upToDate: Boolean) {
                        val profile = MyProfileInteractorImpl.getInstance().currentUser
                        val buffer = StringBuffer()
                        buffer.append("Client Name: $name")
                        buffer.append("\n")
                        if (!TextUtils.isEmpty(profile.uniqueId)) {
                            buffer.append("Unique ID: " + profile.uniqueId)
                            buffer.append("\n")
                        }
                        buffer.append("Email: $email")
                        buffer.append("\n")
                        // phoneNumber is used first; mobilePhone is used only when phoneNumber is
                        // empty, and the Phone line is left out when both are empty.
                        var phone = profile.phoneNumber
                        if (TextUtils.isEmpty(phone)) {
                            phone = profile.mobilePhone
                        }
                        if (!TextUtils.isEmpty(phone)) {
                            buffer.append(
                                "Phone: " + PhoneFormatter.toInternationalFormat(
                                    phone
                                )
                            )
                            buffer.append("\n")
                        }
                        if (!TextUtils.isEmpty(profile.userId)) {
                            buffer.append("User ID: " + profile.userId)
                            buffer.append("\n")
                        }
                        buffer.append("\n").append(description)
                        // userBinder here is the onResult parameter, which shadows the field of
                        // the same name.
                        val binder = Board(userBinder?.boardId)
                        mBinderTodoInteractor.searchMeetings(binder, null)
                        mBinderTodoInteractor.scheduleMeeting(
                            topic,
                            buffer.toString(),
                            null,
                            0,
                            0,
                            object : ResultCallback2<Task2?> {
                                override fun onResult(response: Task2?) {
                                    // Saved so that saveTodoProfile, which is reached later from
                                    // the upload callbacks, can use the task.
                                    binderTodo = response
                                    // The decision rests on the submitted mFiles: with none, the
                                    // leave-message step runs at once; otherwise it runs only
                                    // after the uploads finish and saveTodoProfile calls it.
                                    if (mFiles.isEmpty()) {
                                        createTodoBinder(userBinder?.boardId, response, channelId)
                                    } else {
                                        //start upload resource
                                        mFileFolderInteractor.subscribe(binder, null, null)
                                        // The file interactor is subscribed to the board first,
                                        // because resolveFileName lists existing files through it.
                                        // The uploads read the attachments field, which holds the
                                        // same items as mFiles.
                                        uploadAttachments(null, attachments)
                                    }
                                }

                                override fun onError(errorCode: Int, message: String?) {
                                    mView.showNetworkError(errorCode == 3000)
                                }
                            })
                    }

                    override fun onUpToDateFailed(code: Int, message: String?) {
                    }

                    override fun onLoadFailed(code: Int, message: String?) {
                    }

                    override fun onError2(code: Int, message: String?) {
                        mView.showNetworkError(code == 3000)
                    }

                    override fun onMembersCreated(members: List<BoardUserGroup>) {
                    }

                    override fun onSessionsUpdated() {
                    }

                    override fun onThumbnailUpdated() {
                    }
                })
                // fetchBinderById gets no callback, so the flow can only go on through the
                // listener above, mainly through onUpToDate; with a null binder nothing more
                // happens.
                if (userBinder != null) {
                    mBinderInteractor.fetchBinderById(userBinder.boardId, null)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                mView.showNetworkError(errorCode == 3000)
            }

        })
    }

    /**
     * Validation failures return early with a message shown and pendingUploads left as it was; the
     * only call here passes a null parent.
     */
    private fun uploadAttachments(parent: Folder?, fileInfoList: List<Attachment>) {
        // validate file type
        val extensions: MutableList<String> = ArrayList()
        for (attachment in fileInfoList) {
            val mFile = attachment.extension
            extensions.add(mFile)
        }
        if (!ErrorHandler.areExtensionsSupported(extensions)) {
            mView.showError(2050, null)
            return
        }
        // The extension check runs first, so an empty list reaches this check only if an empty
        // extension list is accepted.
        if (ErrorHandler.isListEmpty(fileInfoList)) {
            mView.showEmptyAttachments()
            return
        }
        //set the board to import into
        mFileImportInteractor.setBoard(Board(userBinder?.boardId))
        //set import listener
        mFileImportInteractor.setChatListener(this)
        //start upload
        pendingUploads = fileInfoList.size
        // pendingUploads is set to the full count before any upload starts, so an early result
        // cannot bring the counter to zero too soon. For example, with 3 files it starts at 3, and
        // only the result that lowers it to 0 can trigger the next step.
        for (attachment in fileInfoList) {
            uploadAttachment(parent, attachment, null)
        }
    }

    /**
     * Loads the task's details, attaches every uploaded File2, and only after that succeeds makes
     * the leave-message call.
     */
    private fun saveTodoProfile() {
        mTodoProfileInteractor.loadBoardDetails(binderTodo, null)
        mTodoProfileInteractor.addAttachments(uploadedFiles, object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                createTodoBinder(userBinder?.boardId, binderTodo, channelId)
            }

            override fun onError(errorCode: Int, message: String?) {
                mView.showNetworkError(errorCode == 3000)
            }
        })

    }

    /**
     * Does nothing when binderTodo is null. With a positive sequence it calls leaveMessage;
     * otherwise it posts itself again on mainHandler after 1000 ms with the same Task2 object,
     * repeating until sequence is positive or detachView clears the handler.
     */
    private fun createTodoBinder(tempBinder: String?, binderTodo: Task2?, channelId: Long) {
        if (binderTodo != null) {
            if (binderTodo.sequence > 0) {
                val repository = MepCoreManager.getInstance().fileRepository
                repository.leaveMessage(
                    tempBinder, binderTodo.sequence, channelId,
                    object : ResultCallback2<JsonResponse> {
                        override fun onResult(response: JsonResponse) {
                            val boardId = response.data?.getString("board_id") ?:""
                            val todoSection =
                                (response.data?.getInt("todo_sequence")).toString()
                            mView.showTodoCreated(TodoKey(boardId, todoSection))
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            mView.showNetworkError(errorCode == 3000)
                        }
                    }
                )
            } else {
                // sequence not assigned yet, retry shortly
                mainHandler.postDelayed({
                    createTodoBinder(
                        tempBinder,
                        binderTodo,
                        channelId
                    )
                }, 1000)
            }
        }
    }

    private fun resolveFileName(
        parent: Folder?,
        fileName: String,
        callback: ResultCallback2<String?>
    ) {
        // A null listing counts as no existing files and null names are skipped; FileListUtils
        // then picks the name from the requested one and the remaining names.
        mFileFolderInteractor.listFiles(parent, object : ResultCallback2<List<File2>?> {
            override fun onResult(existingFiles: List<File2>?) {
                callback.onResult(FileListUtils.getUniqueFileName(fileName, existingFiles?.mapNotNull { it.name } ?: emptyList()))
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "subscribeSubFiles(), errorCode={}, message={}",
                    errorCode,
                    message
                )
                // A listing failure is passed on as an error, which lowers pendingUploads in
                // uploadAttachment.
                callback.onError(errorCode, message)
            }
        })
    }

    /**
     * Resolves a file name first, then uploads by uri when one is set, or else by path when the
     * path is not empty; callback only receives forwarded results and may be null.
     */
    private fun uploadAttachment(
        parent: Folder?,
        fileInfo: Attachment,
        callback: ResultCallback2<File2?>?
    ) {
        val s = fileInfo.name
        resolveFileName(parent, s, object : ResultCallback2<String?> {
            override fun onResult(newFileName: String?) {
                // An empty name, like an attachment with neither a uri nor a non-empty path,
                // starts no upload and leaves pendingUploads as it is.
                if (TextUtils.isEmpty(newFileName)) return
                val uploadListener: ResultCallback2<File2> = object : ResultCallback2<File2> {
                    override fun onResult(response: File2) {
                        Log.d(TAG, "uploadResourceFile onCompleted")
                        uploadedFiles.add(response)
                        // Only a success that brings the count to zero starts saveTodoProfile, and
                        // uploadedFiles then holds every success so far. For example, with 2 files
                        // where the first fails and the second succeeds, the count goes 2, 1, 0
                        // and the save runs with one file.
                        pendingUploads--
                        if (pendingUploads <= 0) {
                            saveTodoProfile()
                        }
                        callback?.onResult(response)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message)
                        // A failure that brings the count to zero only hides progress, so when the
                        // last result is an error, saveTodoProfile is not called.
                        pendingUploads--
                        if (pendingUploads <= 0) {
                            mView.hideProgress()
                        }
                        mView.showError(errorCode, message)
                        callback?.onError(errorCode, message)
                    }
                }
                if (fileInfo.uri != null) {
                    mFileImportInteractor.uploadFileByUri(
                        null,
                        parent,
                        fileInfo.uri,
                        newFileName,
                        false,
                        null,
                        uploadListener
                    )
                } else if (!TextUtils.isEmpty(fileInfo.path)) {
                    mFileImportInteractor.uploadFileByPath(
                        null,
                        parent,
                        fileInfo.path,
                        newFileName,
                        false,
                        null,
                        uploadListener
                    )
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message)
                // A failed name lookup counts as a finished upload; when it is the last one, both
                // the progress and the floating view are hidden.
                pendingUploads--
                if (pendingUploads <= 0) {
                    mView.hideProgress()
                    mView.hideFloatingView()
                }
                mView.showError(errorCode, message)
            }
        })
    }

    /**
     * The callback gets the UserBinder that submitRequest continues from; an error here ends the
     * flow with a network error shown.
     */
    private fun fetchUserBinder(callback: ResultCallback2<UserBinder?>) {
        // Uses mUserBinderInteractor, so detachView releases it.
        mUserBinderInteractor.loadTransactionList(callback)
    }

    companion object {
        private const val TAG = "BraneViaPresenter"
    }
}
