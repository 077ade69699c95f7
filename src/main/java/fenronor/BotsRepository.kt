/*
 * Keeps an insertion-ordered in-memory cache of group bots for one orgId and keeps it current
 * through a single long-lived subscription. subscribeBots drops any earlier subscription and
 * cache, registers a listener under a fresh request id, then sends a RETRIEVE_LIST request for the
 * bot property. The first reply fills the cache and goes to the caller's ResultCallback2. Later
 * pushes are applied as ADD, UPDATE or DELETE changes and reported through BotsCallback.
 */
package fenronor

import android.text.TextUtils
import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonResponse
import app.binder.ResultCallback2
import app.model.GroupBase
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID

/**
 * To manage bots changed notifier and listener
 */
internal open class BotsRepository(private val orgId: String, private val botsCallback: BotsCallback?) {
    /**
     * Keyed by bot id and kept in insertion order, so lists handed to callbacks follow the order
     * in which ids first arrived.
     */
    private val bots = LinkedHashMap<String, GroupBase>()
    /**
     * Id of the live subscription, or null when none is active.
     */
    private var requestId: String? = null

    /**
     * On success, each listed id not already cached gets a new GroupBase, and the whole cache is
     * returned. For example, ids [a, b, a] yield two entries, a then b. On failure the server's
     * error code and description are forwarded. A null response only logs, and the callback never
     * fires.
     */
    private fun handleBotsResponse(response: JsonResponse?, callback: ResultCallback2<List<GroupBase>>?) {
        if (response == null) {
            Log.w(TAG, "handleBotsResponse(), no response content!")
            return
        }

        if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
            val groupsArray = response.data.datasWithKey(PROP_GROUP_BOTS)
            for (groupData in groupsArray) {
                val botId = groupData.getString("id")
                if (bots[botId] == null) {
                    val contact = GroupBase(orgId, botId)
                    bots[botId] = contact
                }
            }
            callback?.onResult(bots.values.toList())
        } else {
            // Failure
            callback?.onError(response.errorDetailCode, response.errorDescription)
        }
    }

    /**
     * ADD caches the id if it is new and reports it as added even when it already existed. UPDATE
     * and DELETE ignore ids not in the cache. Other operations and non-success replies are
     * dropped. Example: [ADD x, UPDATE y (uncached), DELETE z (cached)] calls onBotsAdded([x]) and
     * onBotsDeleted([z]) but not onBotsUpdated.
     */
    private fun handleBotsUpdate(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleBotsUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleBotsUpdate(),  response = {}", response)

        if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
            val updatedArray = response.data?.datasWithKey(PROP_GROUP_BOTS)
            var addedBots: ArrayList<GroupBase>? = null
            var updatedBots: ArrayList<GroupBase>? = null
            var deletedBots: ArrayList<GroupBase>? = null
            updatedArray?.forEach { data ->
                val id = data.getString("id")
                val operation = data.getString("operation")
                if ("ADD" == operation) {
                    var bot = bots[id]
                    if (bot == null) {
                        bot = GroupBase(orgId, id)
                        bots[id] = bot
                    }
                    addedBots = addedBots ?: ArrayList()
                    addedBots?.add(bot)
                } else if ("UPDATE" == operation) {
                    val bot = bots[id]
                    if (bot != null) {
                        updatedBots = updatedBots ?: ArrayList()
                        updatedBots?.add(bot)
                    }
                } else if ("DELETE" == operation) {
                    bots.remove(id)?.also { bot ->
                        deletedBots = deletedBots ?: ArrayList()
                        deletedBots?.add(bot)
                    }
                }
            }

            // Callbacks fire only for non-empty lists, in the order added, updated, deleted, after
            // the whole set has been applied to the cache.
            addedBots?.takeIf { it.isNotEmpty() }?.let { botsCallback?.onBotsAdded(it) }
            updatedBots?.takeIf { it.isNotEmpty() }?.let { botsCallback?.onBotsUpdated(it) }
            deletedBots?.takeIf { it.isNotEmpty() }?.let { botsCallback?.onBotsDeleted(it) }
        }
    }

    /**
     * Unsubscribes only when a request id is held and then clears it, so repeated calls do
     * nothing.
     */
    private fun cancelRequest() {
        if (!TextUtils.isEmpty(requestId)) {
            TracerManager.getTracer().unsubscribe(requestId)
            requestId = null
        }
    }

    /**
     * Drops the subscription and the cache without notifying BotsCallback.
     */
    open fun reset() {
        cancelRequest()
        bots.clear()
    }

    /**
     * Cancelling and clearing first keeps replies from an earlier subscription out of the fresh
     * cache.
     */
    open fun subscribeBots(callback: ResultCallback2<List<GroupBase>>?) {
        cancelRequest()
        bots.clear()
        val request = JsonRequest("RETRIEVE_LIST")
        val reqId = UUID.randomUUID().toString().also { requestId = it }
        // The listener is registered before the request is sent. The first reply goes to
        // handleBotsResponse and later ones go to handleBotsUpdate.
        TracerManager.getTracer().subscribe(reqId, object : ApiClient.SubscriptionListener {
            override fun onRequestSent(response: JsonResponse, requestId: String) {
                handleBotsResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleBotsUpdate(response)
            }
        })
        request.requestId = reqId
        request.objectId = orgId
        request.putData("property", PROP_GROUP_BOTS)
        Log.i(TAG, "subscribeBots(), req=$request")
        TracerManager.getTracer().sendLongRequest(request)
    }

    companion object {
        private const val TAG = "BotsRepository"
        private const val PROP_GROUP_BOTS = "group_bot_users"
    }
}
