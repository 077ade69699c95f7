/*
 * Keeps an in-memory map of activity feeds for one workflow step and fills it from a long-lived
 * subscription. attach must run first, because it stores the step and the listener and creates
 * mFeeds, which both handlers read and write. subscribeActivities2 cancels any earlier
 * subscription and registers a listener under a fresh request id before sending the subscribe
 * request. The first reply goes through handleActivitiesResponse2 to the caller's result callback,
 * and later pushes go through handleActivitiesUpdates2 to the FeedListener. stop unregisters the
 * pending request.
 */
package app.binder

import android.text.TextUtils
import app.update.TracerManager
import com.belrazo.util.Log
import api.json.JsonRequest
import api.json.JsonResponse
import app.model.Feed2
import app.model.WorkflowStep
import api.Remote.ApiClient
import java.util.UUID

class BinderWorkflowStepInteractor : WorkflowStepInteractor {

    private var workflowStep: WorkflowStep? = null
    private var callback: FeedListener? = null

    private var requestId: String? = null

    /**
     * lateinit, so any access before attach throws UninitializedPropertyAccessException. The
     * LinkedHashMap keeps insertion order, so the list given to onResult follows the order in
     * which feeds were first stored.
     */
    lateinit var mFeeds: MutableMap<String, Feed2>

    private fun handleActivitiesUpdates2(res: JsonResponse?) {
        if (res == null) {
            Log.w("BinderWorkflowStepInteractor", "handleActivitiesUpdates(), no response")
            return
        }

        Log.d("BinderWorkflowStepInteractor", "handleActivitiesUpdates: $res")
        if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
            val addedFeeds = ArrayList<Feed2>()
            val updatedFeeds = ArrayList<Feed2>()
            val deletedFeeds = ArrayList<Feed2>()
            // Each entry goes into one of three lists by its operation, and any other operation
            // value is ignored. An ADD for a known id reuses the stored feed, while an UPDATE or
            // DELETE for an unknown id is dropped. For example, the batch ADD a, UPDATE b
            // (unknown), DELETE a ends with a out of the map and reports a once as added and once
            // as removed.
            res.data.datasWithKey("activities").forEach { feedNode ->
                val id = feedNode.getString("id")
                val operation = feedNode.getString("operation")
                if ("ADD" == operation) {
                    mFeeds[id]?.let {
                        addedFeeds.add(it)
                    } ?: Feed2.create(id, workflowStep?.objectId).let {
                        mFeeds[id] = it
                        addedFeeds.add(it)
                    }
                } else if ("UPDATE" == operation) {
                    mFeeds[id]?.let {
                        updatedFeeds.add(it)
                    }
                } else if ("DELETE" == operation) {
                    mFeeds.remove(id)?.let {
                        deletedFeeds.add(it)
                    }
                }
            }
            // Listeners are called at most once per batch, in the order added, updated, removed,
            // and only for non-empty lists.
            if (addedFeeds.isNotEmpty()) {
                callback?.onFeedsAdded(addedFeeds)
            }
            if (updatedFeeds.isNotEmpty()) {
                callback?.onFeedsUpdated(updatedFeeds)
            }
            if (deletedFeeds.isNotEmpty()) {
                callback?.onFeedsRemoved(deletedFeeds)
            }
        }
    }

    private fun handleActivitiesResponse2(
        res: JsonResponse?,
        resultCallback: ResultCallback2<List<Feed2>>?
    ) {
        if (res == null) {
            Log.w("BinderWorkflowStepInteractor", "handleActivitiesResponse(), no response");
            return
        }

        if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
            // Every listed activity is recreated and overwrites any entry with the same id.
            // Entries that are not in the response stay in the map, so onResult receives a copy of
            // every known feed.
            res.data.datasWithKey("activities").forEach { feedNode ->
                val id = feedNode.getString("id")
                Feed2.create(id, workflowStep?.objectId).let { feed ->
                    mFeeds[id] = feed
                }
            }
            resultCallback?.onResult(ArrayList(mFeeds.values))
        } else {
            resultCallback?.onError(res.errorDetailCode, res.errorDescription)
        }
    }

    /**
     * A non-empty requestId marks a live subscription. Clearing it makes a repeated call do
     * nothing.
     */
    private fun cancelPendingRequest() {
        if (!TextUtils.isEmpty(requestId)) {
            mBinderSdk.unregisterLongRequest(requestId)
            requestId = null
        }
    }

    /**
     * Fetched on first use, not when the object is built.
     */
    private val mBinderSdk: ApiClient by lazy { TracerManager.getTracer() }

    override fun stop() {
        cancelPendingRequest()
    }

    override fun attach(step: WorkflowStep?, callback: FeedListener) {
        workflowStep = step
        this.callback = callback
        mFeeds = LinkedHashMap()
    }

    override fun subscribeActivities2(resultCallback: ResultCallback2<List<Feed2>>?) {
        Log.d("BinderWorkflowStepInteractor", "subscribeActivities: ")
        cancelPendingRequest()
        val subscribeRequest = JsonRequest("RETRIEVE_LIST")
        // The new id is stored in the field before subscribe, so stop or a later
        // subscribeActivities2 can unregister it. The listener is registered under this id before
        // sendLongRequest sends the request.
        requestId = UUID.randomUUID().toString()
        mBinderSdk.subscribe(requestId, object: ApiClient.SubscriptionListener{
            override fun onRequestSent(response: JsonResponse, requestId: String) {
                handleActivitiesResponse2(response, resultCallback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleActivitiesUpdates2(response)
            }
        })
        subscribeRequest.requestId = requestId
        subscribeRequest.objectId = workflowStep?.objectId
        subscribeRequest.itemId = workflowStep?.id
        subscribeRequest.isSubscribe = true
        subscribeRequest.putData("property", "activities")
        Log.i("BinderWorkflowStepInteractor", "subscribeActivities(), req={}", subscribeRequest)
        mBinderSdk.sendLongRequest(subscribeRequest)
    }
}
