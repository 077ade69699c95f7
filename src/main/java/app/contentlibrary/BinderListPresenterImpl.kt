/*
 * Loads the boards that match the current board inside the organization, then subscribes to that
 * board's events so the view can react to them. setData keeps the incoming Board and makes a
 * second Board that carries only its objectId. loadItems uses that copy's id2 to search, fills
 * binders with the result, and then registers the event listener. The listener also fetches the
 * board by id2. When the board becomes up to date or its thumbnail changes, the copy is reloaded.
 * Deletion and onError2 hand the original board back to the view. setData must run before
 * loadItems, because the search and the fetch both read the copy.
 */
package app.contentlibrary

import app.model.Board
import app.model.BoardUserGroup
import app.binder.BinderService
import app.binder.ResultCallback2

class BinderListPresenterImpl : ContentLibraryPresenter() {
    private var view3: ContentLibraryView? = null
    private var binderObject: Board? = null
    /**
     * Holds only the objectId copied in setData. The callbacks below overwrite that objectId with
     * id2 before loading the default files.
     */
    private var editedObject: Board? = null

    /**
     * Most callbacks are empty. Only the error, load-failure, up-to-date, delete and thumbnail
     * events reach the view or reload files.
     */
    private fun registerListener() {
        binderSubscriber?.setBinderCallbacks(object : BinderService.BinderEventListener {
            override fun onItemsAdded(members: MutableList<BoardUserGroup>) {
            }

            override fun onSyncStarted() {
            }

            override fun onItemUpdated(
                status: BinderService.ItemState,
            ) {
            }

            override fun onItemsRemoved(members: MutableList<BoardUserGroup>) {
            }

            override fun onError2(code: Int, message: String) {
                view3?.onBinderObjectSelected(binderObject!!)
            }

            override fun onLoadFailed(code: Int, message: String) {
                view3?.showLoadError(code, message)
            }

            override fun onMemberTyping(member: BoardUserGroup, timestamp: Long) {
            }

            // A false flag is ignored, so failures only surface through onUpToDateFailed.
            override fun onUpToDate(upToDate: Boolean) {
                if (upToDate) {
                    editedObject!!.objectId = editedObject!!.id2
                    loadDefaultBinderFiles(editedObject!!)
                }
            }

            override fun onBinderDeleted() {
                view3?.onBinderObjectSelected(binderObject!!)
            }

            override fun onBinderLoaded() {
            }

            override fun onSyncFinished() {
            }

            override fun onUpToDateFailed(code: Int, message: String) {
                view3?.showLoadError(code, message)
            }

            override fun onBinderUpdated() {
            }

            override fun onMembersCreated(members: MutableList<BoardUserGroup>) {
            }

            override fun onPermissionChanged(type: Int) {
            }

            override fun onThumbnailUpdated() {
                editedObject!!.objectId = editedObject!!.id2
                loadDefaultBinderFiles(editedObject!!)
            }

            override fun onSessionsUpdated() {
            }
        })
        // The fetch is skipped until setData has created the copy.
        editedObject?.let {
            binderSubscriber?.fetchBinderById(it.id2, null)
        }
    }

    override fun setData(data: Board?) {
        super.setData(data)
        binderObject = data
        // A null data still yields a Board, with a null objectId.
        editedObject = Board().apply {
            objectId = data?.objectId
        }
    }

    override fun loadItems() {
        view3?.ensureFloatView()
        binderLoader?.searchBoardMembers(
            orgId,
            editedObject?.id2,
            isFileSupported(),
            isOtherTypeSupported(),
            isFileOnly(),
            object : ResultCallback2<List<Board>> {
                override fun onResult(response: List<Board>) {
                    // The old list is cleared first, so each successful search replaces the list
                    // rather than appending to it.
                    binders.clear()
                    binders.addAll(response)
                    registerListener()
                }

                override fun onError(errorCode: Int, message: String?) {
                    // The listener is registered even when the search fails, so board events still
                    // arrive with an empty or stale list.
                    registerListener()
                }
            })
    }
}
