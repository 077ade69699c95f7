/*
 * Serves the pages of a binder folder instead of its files and builds on FolderModel with no
 * listener. subscribePages drops the current subscription, empties the page cache and sends a
 * subscribing "pages" list request under a new request id. The first reply fills an id-keyed page
 * cache and goes to the callback as a list. Because it shares requestId with FolderModel, a page
 * subscription replaces any file subscription on the same model, and reset clears both caches.
 */
package app.collab

import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonResponse
import api.json.JsonResponse.Status.SUCCESS
import api.json.JsonWrapper
import app.binder.ResultCallback2
import app.model.BinderPage
import app.model.Board
import app.model.EntityBase
import app.model.Folder
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID

class SignFolderModel(binder: Board) : FolderModel(binder, null) {
    /**
     * Insertion order is kept, so pages reach the callback in the order their ids first came in.
     */
    private val pages: MutableMap<String, BinderPage> = LinkedHashMap() // page id: page.

    private fun handlePagesResponse(response: JsonResponse?, callback: ResultCallback2<List<BinderPage>>?) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!")
            return
        }

        // Unlike the file reply, a successful reply without data still calls onResult, with
        // whatever is cached, which after subscribePages is an empty list.
        if (response.status == SUCCESS) {
            val data = response.data
            if (data != null) {
                // Set the file pages.
                val pagesList: List<JsonWrapper> = data.datasWithKey("pages")
                if (pagesList != null) {
                    for (jRet in pagesList) {
                        val pageId = jRet.getString("id")
                        // A repeated id reuses the cached page, so each id gives one object.
                        var page = pages[pageId]
                        if (page == null) {
                            page = BinderPage()
                            page.id = pageId
                            page.objectId = binder.objectId
                            pages[pageId] = page
                        }
                    }
                }
            }
            callback?.onResult(pages.values.toMutableList())
        } else {
            callback?.onError(response.errorDetailCode, response.errorDescription)
        }
    }

    private fun handlePagesUpdate(response: JsonResponse?) {
    }

    override fun reset() {
        // The parent unsubscribes and clears files before the pages are cleared.
        super.reset()
        pages.clear()
    }

    override fun subscribeFiles(parent: Folder?, callback: ResultCallback2<List<EntityBase>>?) {
        TODO("Not supported")
    }

    /**
     * Subscribes on the pages of the folder.
     * The pages are returned in the onResult() callback function.
     *
     * @param parent   null is the binder root. Otherwise it's a folder.
     * @param callback the callback to handle the response
     */
    override fun subscribePages(parent: Folder?, callback: ResultCallback2<List<BinderPage>>?) {
        // Clearing first makes the callback's list reflect only the new reply.
        unsubscribe()
        pages.clear()

        // Request 'RETRIEVE_LIST' for pages.
        val req = JsonRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        // The listener is registered before the request is sent, so it is in place when the
        // request goes out.
        TracerManager.getTracer().addSubscriptionListener(requestId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(response: JsonResponse, requestId: String) {
                handlePagesResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handlePagesUpdate(response)
            }
        })
        req.requestId = requestId
        // A null parent sends an empty itemId here, whereas FolderModel leaves itemId unset.
        req.itemId = parent?.id ?: ""
        req.objectId = binder.objectId
        req.isSubscribe = true
        req.putData("property", "pages")
        Log.i(TAG, "subscribePages(), req={}", req)
        TracerManager.getTracer().sendLongRequest(req)
    }

    companion object {
        private const val TAG = "SignFolderModel"
    }
}
