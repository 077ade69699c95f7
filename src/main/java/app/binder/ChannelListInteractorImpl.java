/*
 * Keeps a cache of BinderEntity objects for one group, keyed by binder id, and fills it from a
 * one-shot RETRIEVE_LIST request or from a subscription to the same list. bind must come first,
 * because retrieveChannels2 and subscribe4 both report 400 while groupId is empty. The reply to
 * the subscription request goes through handleChannelsResponse to the caller's callback. Each
 * later pushed event goes through handleChannelsUpdate to the bound listener. Both handlers share
 * channelsById, so one binder id maps to one entity instance across replies and events until reset
 * clears the map and cancels the subscription.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.BinderEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.StringUtils;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class ChannelListInteractorImpl implements ChannelListInteractor {
    private String groupId;
    private ApiClient connection;
    private ChannelListListener listener;
    /**
     * Shared by both handlers, which reuse an entity found here instead of creating a new one.
     * Only DELETE events and reset remove entries.
     */
    private Map<String, BinderEntity> channelsById = new HashMap<>();
    /**
     * Id of the live subscription, or null when there is none; retrieveChannels2 never stores its
     * id here.
     */
    private String requestId;

    private static final String TAG = "ACDChannelListInteractorImpl";

    public ChannelListInteractorImpl() {
        this.connection = app.update.TracerManager.getTracer();
    }

    private void cancelRequest() {
        // Does nothing without a live subscription, and clearing the id makes a second call a
        // no-op. No unsubscribe request is sent; the listener is only unregistered with the
        // client.
        if (!StringUtils.isEmpty(this.requestId)) {
            this.connection.unregisterLongRequest(this.requestId);
            this.requestId = null;
        }
    }

    /**
     * Applies the ADD / UPDATE / DELETE operations of a routing channels event
     * to the cached channels and notifies the listener.
     *
     * @param response
     */
    private void handleChannelsUpdate(JsonResponse response) {
        // A null event is only logged, and a status other than SUCCESS is dropped; the listener
        // hears nothing in either case.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        JsonResponse.ResponseStatus status = response.getStatus();
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            // Lists are created on first use, so a category with no items never reaches the
            // listener. Example: events ADD a, UPDATE b (b not cached), DELETE a leave a out of
            // the cache and skip b, then fire onChannelsAdded([a]) and onChannelsDeleted([a]).
            List<BinderEntity> addedBinders = null, updatedBinders = null, deletedBinders = null;
            JsonWrapper responseNode = response.getData();
            if (responseNode != null) {
                List<JsonWrapper> channelList = responseNode.getObjectList("routing_channels");
                if (channelList != null && !channelList.isEmpty()) {
                    for (JsonWrapper channelNode : channelList) {
                        String binderId = channelNode.getString("id");
                        String operation = channelNode.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already in the cache reuses that entity and still
                            // reports it as added.
                            BinderEntity channelBinder = this.channelsById.get(binderId);
                            if (channelBinder == null) {
                                channelBinder = new BinderEntity();
                                channelBinder.setObjectId(this.groupId);
                                channelBinder.setId(binderId);
                                this.channelsById.put(binderId, channelBinder);
                            }
                            if (addedBinders == null) {
                                addedBinders = new ArrayList<>();
                            }
                            addedBinders.add(channelBinder);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id not in the cache is dropped, and no entity is
                            // created for it.
                            BinderEntity channelBinder = this.channelsById.get(binderId);
                            if (channelBinder != null) {
                                if (updatedBinders == null) {
                                    updatedBinders = new ArrayList<>();
                                }
                                updatedBinders.add(channelBinder);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE takes the entity out of the cache, and an id that was never
                            // cached is not reported. Operations other than these three are
                            // ignored.
                            BinderEntity channelBinder = this.channelsById.remove(binderId);
                            if (channelBinder != null) {
                                if (deletedBinders == null) {
                                    deletedBinders = new ArrayList<>();
                                }
                                deletedBinders.add(channelBinder);
                            }
                        }
                    }
                }
            }
            // Callbacks fire only after the whole batch is applied, always in the order added,
            // updated, deleted, whatever order the events arrived in.
            if (this.listener != null) {
                if (addedBinders != null && !addedBinders.isEmpty()) {
                    this.listener.onChannelsAdded(addedBinders);
                }
                if (updatedBinders != null && !updatedBinders.isEmpty()) {
                    this.listener.onChannelsUpdated(updatedBinders);
                }
                if (deletedBinders != null && !deletedBinders.isEmpty()) {
                    this.listener.onChannelsDeleted(deletedBinders);
                }
            }
        }
    }

    /**
     * Turns a list reply into entities in reply order and reuses cached ones; cached ids missing
     * from the reply stay in the cache. A null reply reports 500. A failed status passes on the
     * server's code and description. A successful reply without data yields an empty list.
     */
    private void handleChannelsResponse(JsonResponse response, final ResultCallback2<List<BinderEntity>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            if (callback != null) {
                callback.onError(500, "no response");
            }
            return;
        }
        JsonResponse.ResponseStatus status = response.getStatus();
        if (status == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> channelBinders = new ArrayList<>();
            JsonWrapper responseNode = response.getData();
            if (responseNode != null) {
                List<JsonWrapper> channelList = responseNode.getObjectList("routing_channels");
                if (channelList != null && !channelList.isEmpty()) {
                    for (JsonWrapper channelNode : channelList) {
                        String binderId = channelNode.getString("id");
                        BinderEntity channelBinder = this.channelsById.get(binderId);
                        if (channelBinder == null) {
                            channelBinder = new BinderEntity();
                            // Entities created here get their object id from groupId, like
                            // those created by ADD events.
                            channelBinder.setObjectId(this.groupId);
                            channelBinder.setId(binderId);
                            this.channelsById.put(binderId, channelBinder);
                        }
                        channelBinders.add(channelBinder);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(channelBinders);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * groupId is kept, so retrieveChannels2 still works afterwards, but events reach no listener
     * until bind is called again.
     */
    @Override
    public void reset() {
        cancelRequest();
        this.listener = null;
        this.channelsById.clear();
    }

    @Override
    public void bind(String groupId, ChannelListListener listener) {
        // Only stores the two values; it neither fetches nor cancels a running subscription.
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void retrieveChannels2(final ResultCallback2<List<BinderEntity>> callback) {
        if (TextUtils.isEmpty(this.groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        // This id stays local, so cancelRequest and reset leave the request alone and its reply
        // still reaches the callback.
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(this.groupId);

        request.putData("property", "routing_channels");

        Log.i(TAG, "retrieveChannels(), req={}", request);
        this.connection.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String msg) {
                handleChannelsResponse(response, callback);
            }
        });
    }

    @Override
    public void subscribe4(final ResultCallback2<List<BinderEntity>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(this.groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        // Dropping any earlier subscription first keeps at most one registered listener per
        // instance.
        cancelRequest();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        this.requestId = UUID.randomUUID().toString();

        // Registered under the new id before the request is sent, so the client already holds a
        // listener when replies for that id come back.
        this.connection.registerSubscribeListener(this.requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String msg) {
                // The reply to the request itself is handled like a retrieveChannels2 reply and
                // goes to the callback.
                handleChannelsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subId) {
                // Every later message for this id is treated as an ADD/UPDATE/DELETE batch for the
                // listener.
                handleChannelsUpdate(response);
            }
        });

        request.setRequestId(this.requestId);
        request.setObjectId(this.groupId);

        request.putData("property", "routing_channels");
        // Marks this RETRIEVE_LIST as a subscription; otherwise it is built like the one in
        // retrieveChannels2.
        request.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", request);
        this.connection.sendSubscribeRequest(request);
    }
}
