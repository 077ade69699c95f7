/*
 * Sends a signature file to a chosen set of signers through a chain of asynchronous server calls,
 * reporting progress and failure to an AssigneeView. The entry point is sendForSigning. In copy
 * mode it first loads a transaction binder and re-enters itself with that binder's id. Otherwise
 * it copies the signature file into the destination binder, reassigns or deletes its signees,
 * gives it a unique title and finally hands the file to the view. The shared fields binder and
 * file carry state between these calls. onInitialize must run before sendForSigning, because it
 * creates the lateinit interactor.
 */
package app.assignee

import app.binder.BinderService.BinderEventListener
import app.binder.BinderService.ItemState
import app.binder.BinderFileFolderInteractorImpl
import app.binder.BinderInteractor
import app.binder.ResultCallback2
import app.binder.SignatureInteractorImpl
import app.core.InteractorFactory
import app.events2.ActionRequest
import app.events2.EventBus
import app.events2.Payload
import app.image.FileListUtils
import app.model.Board
import app.model.BinderElement
import app.model.BoardUserGroup
import app.model.SignatureFile
import app.model.SigneeElements
import app.model.SigningTask
import app.model.UserBinder
import app.mvp.Presenter
import app.util2.ThreadUtils
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe

/**
 * Every failing step hides the floating view and calls onLoadFailed with whether the error code
 * equals 3000, so each failure ends the chain.
 */
class SignerSelectPresenter : Presenter<AssigneeView, Void> {
    /**
     * Cleared by destroy; every callback reaches it through a null-safe call, so results that
     * arrive later are dropped.
     */
    var view: AssigneeView? = null
        private set
    /**
     * Shared by the copy path and ensureBinderLoaded; the first one that creates it keeps it until
     * detachView disconnects it.
     */
    private var binder: BinderInteractor? = null
    /**
     * Set to the copied signature file; when it is non-null at the next sendForSigning, that copy
     * is removed before a fresh one is made.
     */
    private var file: SignatureFile? = null
    /**
     * Created in onInitialize; any server call made before that throws because the property is
     * uninitialized.
     */
    lateinit var mInteractorImpl: SignatureInteractorImpl

    private fun copyBinderForSigning(
        originalBinderId: String,
        signatureFileId: String,
        signers: List<SigningTask>,
        title: String,
    ) {
        val notificationInteractor =
            InteractorFactory
                .getInstance()
                .notificationInteractor

        // A missing transaction makes response null, and the non-null assertion below then throws.
        notificationInteractor
            .loadTransactionList(object : ResultCallback2<UserBinder?> {
                override fun onResult(response: UserBinder?) {
                    // This replaces any previous binder interactor without disconnecting it.
                    binder = BinderInteractor()
                    binder?.setBinderCallbacks(
                        BinderEventLogger(this@SignerSelectPresenter, originalBinderId,
                            response, signatureFileId, signers, title)
                    )
                    // Nothing more happens here; BinderEventLogger.onUpToDate resumes the flow
                    // with copy set to false.
                    binder?.fetchBinderById(response!!.id, null)
                }

                override fun onError(code: Int, message: String) {
                    if (view != null) {
                        view!!.hideFloatingView()
                        view!!.onLoadFailed(code == 3000)
                    }
                }
            })
    }

    /**
     * Removes the current signature file from the destination binder and then invokes callback.
     * The first call also creates the binder interactor and defers the removal until the binder
     * reports it is up to date.
     */
    private fun ensureBinderLoaded(binderId: String, callback: ResultCallback2<Void?>) {
        if (binder == null) {
            binder = BinderInteractor()
            // Once the binder is up to date, the pending signature file is handled
            binder?.setBinderCallbacks(object : BinderEventListener {
                override fun onUpToDate(isPartial: Boolean) {
                    val signatureFile = file
                    if (signatureFile != null) {
                        binder?.removeItem(signatureFile, callback)
                    }
                }
            })

            binder?.fetchBinderById(binderId, null)
        } else {
            val signatureFile = file
            if (signatureFile != null) {
                binder?.removeItem(signatureFile, callback)
            }
        }
    }

    /**
     * Subscribes a file-folder interactor to the destination binder, lists its signature files and
     * lets FileNameQueryCallback choose the name; that callback clears the interactor afterwards.
     */
    private fun findUniqueFileName(dstBinderId: String, name: String, callback: ResultCallback2<String>) {
        val binder = Board(dstBinderId)
        val fileFolderInteractor = BinderFileFolderInteractorImpl()
        fileFolderInteractor.subscribe(binder, null, null)
        fileFolderInteractor.listSignatures(FileNameQueryCallback(name, callback, fileFolderInteractor))
    }

    /**
     * The file's objectId serves as the binder id for the name lookup.
     */
    private fun saveFileWithTitle(file: SignatureFile, title: String) {
        val binderId = file.objectId
        findUniqueFileName(binderId, title, object : ResultCallback2<String> {
            override fun onResult(uniqueName: String?) {
                mInteractorImpl.updateSignatureFileTitle(file, uniqueName, null,
                    SaveFileCallback(this@SignerSelectPresenter, file))
            }

            override fun onError(code: Int, msg: String?) {
                view?.hideFloatingView()
                view?.onLoadFailed(code == 3000)
            }
        })
    }

    /**
     * The third step of the chain: the signee changes go to the server, and the title is saved
     * only after they succeed.
     */
    private fun updateSigneesOnServer(
        file: SignatureFile,
        updateSigneeElements: List<SigneeElements>,
        deleteSigneeElements: List<SigneeElements>,
        title: String,
    ) {
        mInteractorImpl.updateSigneeElements(file, null, updateSigneeElements,
            deleteSigneeElements, object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    saveFileWithTitle(file, title)
                }

                override fun onError(code: Int, msg: String?) {
                    view?.hideFloatingView()
                    view?.onLoadFailed(code == 3000)
                }
            })
    }

    /**
     * Each signer is paired with the signee at the same position in file.orderedSignees. For
     * example, with signers [A enabled, B disabled] and signees [s0, s1], s0 is updated with A's
     * submitter user and group and keeps its element ids. s1 is marked for deletion, and its
     * elements are queued for removal from their pages.
     */
    private fun buildSigneeUpdates(
        dstBinderId: String,
        file: SignatureFile,
        signers: List<SigningTask>,
        title: String,
    ) {
        val signees = file.orderedSignees
        val signElements: MutableList<BinderElement> = ArrayList<BinderElement>()
        val deleteSigneeElements: MutableList<SigneeElements> = ArrayList<SigneeElements>()
        val updateSigneeElements: MutableList<SigneeElements> = ArrayList<SigneeElements>()

        for (signer in signers) {
            // The signer's index comes from indexOf, so signers must not outnumber signees or the
            // lookup goes out of range.
            val fileSigner = signees[signers.indexOf(signer)]

            // A disabled signer's signee is deleted and all of its elements are collected for
            // removal. Every other signee is reassigned to the submitter's user and group and
            // keeps its element ids.
            if (signer.isDisabled()) {
                val deleteSigneeElement = SigneeElements()
                deleteSigneeElement.signeeId = fileSigner.id
                signElements.addAll(fileSigner.elements)
                deleteSigneeElements.add(deleteSigneeElement)
            } else {
                val updateSigneeElement = SigneeElements()
                updateSigneeElement.signeeId = fileSigner.id

                updateSigneeElement.userId = signer.submitter.userId

                updateSigneeElement.teamId = signer.submitter.groupId

                updateSigneeElement.elements = fileSigner.elements.map { it.id }

                updateSigneeElements.add(updateSigneeElement)
            }
        }

        // Both branches end in updateSigneesOnServer; the only difference is whether element
        // deletions are issued first.
        if (signElements.isEmpty()) {
            updateSigneesOnServer(file, updateSigneeElements, deleteSigneeElements, title)
        } else {
            // Elements are grouped by the page they sit on, so one delete request goes out per
            // page that has any; pages with none are skipped.
            for (binderPage in file.pages) {
                val elements: MutableList<BinderElement> = ArrayList<BinderElement>()

                for (element in signElements) {
                    if (element.currentSignaturePage == binderPage.id) {
                        elements.add(element)
                    }
                }

                if (!elements.isEmpty()) {
                    mInteractorImpl.deleteSignatureElements2(file.objectId, binderPage.id, elements,
                        object : ResultCallback2<Void?> {
                            // Success is ignored, and updateSigneesOnServer below does not wait
                            // for these deletions to finish.
                            override fun onResult(response: Void?) {}
                            override fun onError(code: Int, msg: String?) {
                                view?.hideFloatingView()
                                view?.onLoadFailed(code == 3000)
                            }
                        })
                }
            }

            updateSigneesOnServer(file, updateSigneeElements, deleteSigneeElements, title)
        }
    }

    /**
     * When copy is true, the file is first placed into a transaction binder. Otherwise a local
     * destination binder is resolved to a server id first, and any previously copied file is
     * removed before the copy is made again. Several paths call back into this method with updated
     * arguments.
     */
    fun sendForSigning(
        originalBinderId: String,
        dstBinderId: String,
        signatureFileId: String,
        signers: List<SigningTask>,
        title: String,
        copy: Boolean,
    ) {
        if (copy) {
            copyBinderForSigning(originalBinderId, signatureFileId, signers, title)
            return
        }

        // Shown here and hidden by whichever callback ends the chain.
        view?.ensureFloatView()

        if (file == null) {
            val binder = Board(dstBinderId)

            // A local binder has no server id yet; BinderIdCallback and UserBinderCallback look it
            // up and re-enter with the returned id.
            if (binder.isLocal()) {
                ThreadUtils.queryBinderId(dstBinderId, BinderIdCallback(dstBinderId, this,
                    originalBinderId, signatureFileId, signers, title, copy))
                return
            }

            // The copy goes into the destination binder and is flagged when the binder is
            // temporary.
            mInteractorImpl.copySignatureFile(originalBinderId, dstBinderId, signatureFileId, binder.isTemp,
                object : ResultCallback2<SignatureFile?> {
                    override fun onResult(response: SignatureFile?) {
                        // The copy is stored before signee updates start, so a later call knows to
                        // remove it first.
                        file = response
                        response?.let { buildSigneeUpdates(dstBinderId, it, signers, title) }
                    }

                    override fun onError(code: Int, msg: String?) {
                        view?.hideFloatingView()
                        view?.onLoadFailed(code == 3000)
                    }
                })
        } else {
            // A retry removes the earlier copy first. On both success and failure file is cleared
            // and the method runs again, so it then takes the copy branch above.
            ensureBinderLoaded(dstBinderId, object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    file = null
                    sendForSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, copy)
                }

                override fun onError(code: Int, msg: String?) {
                    file = null
                    sendForSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, copy)
                }
            })
        }
    }

    override fun setData(data: Void?) = onInitialize(data)

    /**
     * Registers for EventBus payloads; detachView unregisters, so a view that is attached again
     * needs this to run once more.
     */
    fun onInitialize(data: Void?) {
        mInteractorImpl = SignatureInteractorImpl()
        EventBus.register(this)
    }

    override fun attachView(view: AssigneeView?) {
        this.view = view
    }

    /**
     * Disconnects the binder interactor but does not clear the field, so a later
     * ensureBinderLoaded reuses the disconnected instance.
     */
    override fun detachView() {
        EventBus.unregister(this)
        binder?.disconnect()
    }

    /**
     * Only the view is dropped; pending callbacks still run but reach no view.
     */
    override fun destroy() {
        view = null
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Only payloads of type 213 are handled; all others are ignored.
        if (event.type == 213) {
            view?.showEmptyState()
        }
    }

    /**
     * Receives the transaction fetched for a resolved binder id. It posts an ActionRequest tied to
     * dstBinderId and then restarts sendForSigning with the resolved binderId in place of the
     * local one.
     */
    class UserBinderCallback(
        private val dstBinderId: String,
        private val presenter: SignerSelectPresenter,
        private val originalBinderId: String,
        private val binderId: String,
        private val signatureFileId: String,
        private val signers: List<SigningTask>,
        private val title: String,
        private val copy: Boolean,
    ) : ResultCallback2<UserBinder?> {
        override fun onResult(userBinder: UserBinder?) {
            Log.i("c", "queryBinder: success==$userBinder")
            val action = ActionRequest(null, dstBinderId, userBinder)
            EventBus.getDefault().post(action)
            // send for signing
            presenter.sendForSigning(originalBinderId, binderId, signatureFileId, signers, title, copy)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e("SelectSignersForContentPresent", "queryBinder: errorCode={}, message={}", errorCode, message)
            presenter.view?.hideFloatingView()
            presenter.view?.onLoadFailed(errorCode == 3000)
        }
    }

    /**
     * Receives the server id for a local binder. It fetches the transaction for that id and passes
     * every original argument on to UserBinderCallback.
     */
    class BinderIdCallback(
        private val dstBinderId: String,
        private val presenter: SignerSelectPresenter,
        private val originalBinderId: String,
        private val signatureFileId: String,
        private val signers: List<SigningTask>,
        private val title: String,
        private val copy: Boolean,
    ) : ResultCallback2<String?> {
        override fun onResult(response: String?) {
            val notificationInteractor =
                InteractorFactory.getInstance().notificationInteractor
            // A null id makes this non-null assertion throw.
            notificationInteractor.fetchTransaction(response!!,
                UserBinderCallback(
                    dstBinderId, presenter, originalBinderId, response, signatureFileId, signers, title, copy))
        }

        override fun onError(code: Int, msg: String?) {
            presenter.view?.hideFloatingView()
            presenter.view?.onLoadFailed(code == 3000)
        }
    }

    /**
     * The last step of the chain: after the title update succeeds, the view receives the copied
     * file.
     */
    class SaveFileCallback(
        private val presenter: SignerSelectPresenter,
        private val file: SignatureFile,
    ) : ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            presenter.view?.hideFloatingView()
            presenter.view?.onSignatureFileLoaded(file)
        }

        override fun onError(code: Int, msg: String?) {
            presenter.view?.hideFloatingView()
            presenter.view?.onLoadFailed(code == 3000)
        }
    }

    /**
     * Chooses the title to save. A unique variant is produced only when the requested name already
     * appears at least twice among the binder's signature files. If the listing fails, the
     * requested name is used unchanged.
     */
    class FileNameQueryCallback(
        private val name: String,
        private val callback: ResultCallback2<String>,
        private val fileInteractor: BinderFileFolderInteractorImpl,
    ) : ResultCallback2<List<SignatureFile>> {
        override fun onResult(existingFiles: List<SignatureFile>) {
            val names: MutableList<String> = ArrayList<String>(existingFiles.size)

            for (file in existingFiles) {
                names.add(file.name)
            }

            // Counting stops as soon as a second match is seen, because only whether there are
            // more than one matters.
            var count = 0

            for (fileName in names) {
                if (fileName == name) {
                    ++count
                }
                if (count > 1) {
                    break
                }
            }

            // The name is used more than once, so a unique one is generated
            if (count > 1) {
                // Given name "Lease" and existing names ["Lease", "Lease", "Memo"], count reaches
                // 2 and FileListUtils.getUniqueName produces the result from the full name list.
                callback.onResult(FileListUtils.getUniqueName(name, names))
            } else {
                // With one match or none, the first name in the listing is passed on.
                callback.onResult(names[0])
            }

            // Runs after the result callback, so the interactor stays subscribed until the title
            // update has been issued.
            fileInteractor.clear()
        }

        /**
         * An error is not passed on; the flow goes on with the requested name.
         */
        override fun onError(code: Int, message: String) {
            callback.onResult(name)
            fileInteractor.clear()
        }
    }

    /**
     * Listens to the transaction binder loaded in copy mode. Only onUpToDate does any work: it
     * re-enters sendForSigning in non-copy mode with the transaction binder's id as the
     * destination. The other events are only logged.
     */
    class BinderEventLogger(
        private val presenter: SignerSelectPresenter,
        private val originalBinderId: String,
        private val response: UserBinder?,
        private val signatureFileId: String,
        private val signers: List<SigningTask>,
        private val title: String,
    ) : BinderEventListener {
        override fun onUpToDate(isPartial: Boolean) {
            // Copy is forced to false so the re-entry follows the direct path and does not load
            // another transaction.
            presenter.sendForSigning(originalBinderId, response!!.id, signatureFileId, signers, title, false)
        }

        override fun onSyncStarted() {
            Log.d("SelectSignersForContentPresent", "onBinderUpdated")
        }

        override fun onSyncFinished() {
            Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
        }

        override fun onMembersCreated(members: MutableList<BoardUserGroup?>) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
        }

        override fun onItemsRemoved(members: MutableList<BoardUserGroup?>) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
        }

        override fun onItemsAdded(members: MutableList<BoardUserGroup?>) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
        }

        override fun onBinderUpdated() {
            Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
        }

        override fun onThumbnailUpdated() {
            Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
        }

        override fun onBinderLoaded() {
            Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
        }

        override fun onBinderDeleted() {
            Log.d("SelectSignersForContentPresent", "onBinderDeleted")
        }

        override fun onSessionsUpdated() {
            Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
        }

        override fun onMemberTyping(member: BoardUserGroup?, time: Long) {
            Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
        }

        override fun onUpToDateFailed(code: Int, msg: String?) {
            // A failed update is only logged here and does not reach the view, so the floating
            // view stays shown.
            Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
        }

        override fun onError2(code: Int, msg: String?) {
            Log.d("SelectSignersForContentPresent", "onBinderLoadError")
        }

        override fun onItemUpdated(state: ItemState?) {
            Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
        }

        override fun onLoadFailed(code: Int, msg: String?) {
            Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
        }

        override fun onPermissionChanged(newPermission: Int) {
            Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
        }
    }
}
