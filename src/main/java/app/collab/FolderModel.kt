/*
 * Keeps a live, id-keyed cache of a binder folder's files and reports changes to an optional
 * listener. subscribeFiles drops any earlier subscription, registers a listener under a fresh
 * request id and sends a subscribing list request. The first reply fills the cache and goes to the
 * caller's callback. Later pushes on the same request id go through handleFilesUpdate, which edits
 * the cache and groups added, updated and deleted files for the listener. accepts is the hook that
 * decides which cached files get reported, and reset or a new subscription clears both the
 * subscription and the cache.
 */
package app.collab

import android.text.TextUtils
import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonResponse
import api.json.JsonResponse.Status.SUCCESS
import api.json.JsonWrapper
import app.binder.BinderFileFolderService
import app.binder.ResultCallback2
import app.model.BinderPage
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.Folder
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID

open class FolderModel(val binder: Board, private val listener: BinderFileFolderService.FileListener?) {
    /**
     * The one active subscription id, shared with subclasses; unsubscribe and each new subscribe
     * call replace it, so only one subscription is live per model.
     */
    protected var requestId: String? = null
    /**
     * A LinkedHashMap keeps first-seen order, so callback and listener lists come out in the order
     * ids arrived.
     */
    private val files: MutableMap<String, File2> = LinkedHashMap() // file id: file.

    /**
     * Handles the first reply to the list request; with a null response neither callback method is
     * called.
     */
    private fun handleFilesResponse(response: JsonResponse?, callback: ResultCallback2<List<EntityBase>>?) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!")
            return
        }

        if (response.status == SUCCESS) {
            // Set the file list.
            val filesArray = response.getStringArray("data")
            if (filesArray != null) {
                // Existing entries are reused, so a repeated id yields one object; entries missing
                // from the reply are not removed here, but subscribeFiles clears the map
                // beforehand.
                for (fileId in filesArray) {
                    var file: File2? = files[fileId]
                    if (file == null) {
                        file = File2()
                        file.setId(fileId)
                        file.objectId = binder.objectId
                        files[fileId] = file
                    }
                }
                // The callback gets a copy of the cached values, so later cache edits do not
                // change the list it holds.
                callback?.onResult(files.values.toMutableList())
            } else {
                callback?.onResult(emptyList())
            }
        } else {
            callback?.onError(response.errorDetailCode, response.errorDescription)
        }
    }

    /**
     * Applies one pushed change set: each entry's "operation" decides how the cache changes, then
     * order flags and grouped file lists go to the listener. Non-success responses are ignored.
     */
    private fun handleFilesUpdate(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!")
            return
        }

        Log.d(TAG, "handleFilesUpdate(),  response = {}", response)
        if (response.status == SUCCESS) {
            var addedFiles: MutableList<File2>? = null
            var updatedFiles: MutableList<File2>? = null
            var deletedFiles: MutableList<File2>? = null
            val data = response.data
            if (data != null) {
                val fileUpdates: List<JsonWrapper> = data.datasWithKey("files")
                if (fileUpdates != null) {
                    for (fileUpdate in fileUpdates) {
                        val fileId = fileUpdate.getString("id")
                        val op = fileUpdate.getString("operation")
                        if ("ADD" == op) {
                            // An added file is built fresh when it is not cached and is put into
                            // files, so a later UPDATE or DELETE for the same id finds it.
                            var f: File2? = files[fileId]
                            if (f == null) {
                                f = File2()
                                f.id = fileId
                                f.objectId = binder.objectId
                                files[fileId] = f
                            }
                            // The list is created even when accepts rejects the file; the
                            // emptiness checks at the end keep an empty list from being reported.
                            if (addedFiles == null) {
                                addedFiles = ArrayList()
                            }
                            if (this.accepts(f)) {
                                addedFiles.add(f)
                            }
                        } else if ("UPDATE" == op) {
                            // An UPDATE for an id not in the cache is dropped, along with any
                            // event it carries.
                            val f: File2? = files[fileId]
                            if (f != null) {
                                if (updatedFiles == null) {
                                    updatedFiles = ArrayList()
                                }
                                if (this.accepts(f)) {
                                    updatedFiles.add(f)
                                }

                                // Only a "FILE_UPLOAD" or "FILE_CONVERT_STATUS_CHANGED" event
                                // changes the file's status; other event names leave it unchanged.
                                val event = fileUpdate.getObject("event")
                                if (event != null) {
                                    val name = event.getString("name")
                                    if ("FILE_UPLOAD" == name) {
                                        val uploadStatus = event.getString("upload_status")
                                        if ("UPLOADING" == uploadStatus) {
                                            // For example, an UPLOADING event with progress 42.5
                                            // sets status 10 and progress 42.5f, and a later DONE
                                            // sets status 30 and progress 100f.
                                            val progress = event.getDouble("progress")
                                            f.status = 10
                                            f.setProgress(progress.toFloat())
                                        } else if ("DONE" == uploadStatus) {
                                            f.status = 30
                                            f.setProgress(100f)
                                        } else if ("ERROR" == uploadStatus) {
                                            f.status = 40
                                        } else if ("CONVERT_INVALID_PASSWORD" == uploadStatus) {
                                            f.status = 80
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED" == name) {
                                        // The convert event's status code is copied as given, not
                                        // mapped onto the upload codes above.
                                        f.status = event.getInt("file_convert_status")
                                    }
                                }
                            }
                        } else if ("DELETE" == op) {
                            // The file is removed from the cache even when accepts rejects it, so
                            // a rejected file is dropped without being reported.
                            val f = files.remove(fileId)
                            if (f != null) {
                                if (deletedFiles == null) {
                                    deletedFiles = ArrayList()
                                }
                                if (this.accepts(f)) {
                                    deletedFiles.add(f)
                                }
                            }
                        } else if ("PAGE_CREATE" == op) {
                            // Nothing.
                        } else if ("PAGE_UPDATE" == op) {
                            // Nothing.
                        } else if ("PAGE_DELETE" == op) {
                            // Nothing.
                        }
                    }
                }
                // The file order update.
                if (data.hasKey("file_order_update")) {
                    // The order flags are reported before any created, updated or deleted lists,
                    // whichever order the entries came in.
                    listener?.onFolderUpdated(null)
                }
                // The page order update.
                if (data.hasKey("page_order_update")) {
                    listener?.onOrderChanged()
                }
            }
            // Each group is reported once per change set, in the order created, updated, deleted.
            if (addedFiles != null && !addedFiles.isEmpty()) {
                listener?.onFilesCreated(addedFiles)
            }
            if (updatedFiles != null && !updatedFiles.isEmpty()) {
                listener?.onFilesUpdated(updatedFiles)
            }
            if (deletedFiles != null && !deletedFiles.isEmpty()) {
                listener?.onFilesDeleted(deletedFiles)
            }
        }
    }

    /**
     * Returns whether the entity is reported to the listener.
     */
    open fun accepts(entity: EntityBase): Boolean {
        // The default reports every file; subclasses override this to narrow what the listener
        // sees.
        return true
    }

    /**
     * Unsubscribes before clearing, so no update for the old subscription arrives after the cache
     * is emptied.
     */
    open fun reset() {
        unsubscribe()
        files.clear()
    }

    /**
     * Subscribes on the file list of the folder with specified id.
     * The current files are returned in the onResult() callback function.
     * Added files will be posted in the listener's onFilesCreated() function.
     *
     * @param parent   null is the binder root. Otherwise it's a folder.
     * @param callback the callback to handle the response
     */
    open fun subscribeFiles(parent: Folder?, callback: ResultCallback2<List<EntityBase>>?) {
        // Clearing both subscription and cache first makes the callback's list match exactly what
        // the new reply contains.
        unsubscribe()
        files.clear()

        // Request 'RETRIEVE_LIST' for folder.
        val req = JsonRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        // The listener is registered before sendLongRequest, so it is in place when the request
        // goes out; onRequestSent delivers the initial list and onResponse the later pushes.
        TracerManager.getTracer().addSubscriptionListener(requestId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(response: JsonResponse, requestId: String) {
                handleFilesResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleFilesUpdate(response)
            }
        })
        req.requestId = requestId
        // With a null parent itemId is left unset, which the doc comment describes as the binder
        // root.
        if (parent != null) {
            req.itemId = parent.id
        }
        req.objectId = binder.objectId
        req.isSubscribe = true
        req.putData("property", "files")
        Log.i(TAG, "subscribeFiles(), req=$req")
        TracerManager.getTracer().sendLongRequest(req)
    }

    /**
     * Subscribes on the pages of the folder.
     * The pages are returned in the onResult() callback function.
     *
     * @param parent   null is the binder root. Otherwise it's a folder.
     * @param callback the callback to handle the response
     */
    open fun subscribePages(parent: Folder?, callback: ResultCallback2<List<BinderPage>>?) {
        TODO("Not supported")
    }

    protected fun unsubscribe() {
        // The empty check makes repeated calls harmless, and clearing requestId marks that nothing
        // is subscribed.
        if (!TextUtils.isEmpty(requestId)) {
            TracerManager.getTracer().removeSubscriptionListener(requestId)
            requestId = null
        }
    }

    companion object {
        private const val TAG = "FolderModel"
    }
}
