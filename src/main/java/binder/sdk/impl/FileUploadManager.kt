/*
 * Process-wide registry of upload requests in flight, keyed by request id with the file id as
 * value, so callers can ask whether any upload is pending. Only requests of an upload type are
 * registered. Entries are dropped by request id, by file id, all at once, or on cancel.
 */
package binder.sdk.impl

import api.json.JsonRequest
import app.binder.ResultCallback2
import app.model.File2
import app.update.TracerManager
import app.update.nullHandler
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID

object FileUploadManager {
    // requestId to fileId
    private val pendingUploads = LinkedHashMap<String, String>()

    fun cancelUpload(file: File2, callback: ResultCallback2<Void?>?) {
        Log.d("FileUploadingMgr", "cancelUploadingFile: file=$file")
        val request = JsonRequest("CANCEL_UPLOAD_FILE")
        request.requestId = UUID.randomUUID().toString()
        request.objectId = file.objectId
        request.putData("files", listOf(file.id))
        // Tracking is dropped before the cancel request is sent, so isEmpty reflects the cancel
        // without waiting for the server reply.
        removeByFileId(file.id)
        TracerManager.getTracer().sendRequest(request, nullHandler(callback))
    }

    /**
     * Clears all tracked pending uploads.
     *
     * This does not cancel any in-progress upload on the server side; it only
     * resets the tracking information kept here.
     */
    fun clearAll() {
        Log.d("FileUploadingMgr", "clear: ")
        pendingUploads.clear()
    }

    fun isEmpty(): Boolean {
        val empty = pendingUploads.isEmpty()
        Log.d("FileUploadingMgr", "isEmpty: $empty")
        return empty
    }

    fun trackRequest(req: JsonRequest) {
        req.run {
            // fileId is empty when the request data has no upload file id.
            putPendingUpload(this, fileId)
        }
    }

    fun putPendingUpload(req: JsonRequest, fileId: String) {
        if (req.isFileUploading) {
            Log.d("FileUploadingMgr", "put: " + req.requestId + " into it")
            pendingUploads[req.requestId] = fileId
        }
    }


    fun removeByRequestId(requestId: String?) {
        val removed = pendingUploads.remove(requestId)

        if (removed != null) {
            Log.d("FileUploadingMgr", "removeByRequestId: $requestId removed")
        }
    }

    fun removeByFileId(fileId: String?) {
        // filterValues builds a separate map, so iterating its keys while removing from
        // pendingUploads avoids changing the map being iterated; every request for the same file
        // is removed.
        val needRemoveRequestList = pendingUploads.filterValues { it == fileId }
        needRemoveRequestList.keys.forEach {
            val removed = pendingUploads.remove(it)
            if (removed != null) {
                Log.d("FileUploadingMgr", "removeByFileId: $it removed")
            }
        }
    }
}
