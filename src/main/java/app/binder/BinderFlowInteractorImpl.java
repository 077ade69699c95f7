/*
 * Drives two server subscriptions for one bound Activity2 through the shared ApiClient: one for
 * the board's flow events, one for its activity list. bindTransaction must run first, because
 * every request reads the binder's id and object id. Each load method ends its previous
 * subscription, then uses a fresh UUID as both the subscription key and the request id. The first
 * reply for that id answers the caller's callback, and later pushes on it are dispatched to the
 * bound listeners. activitiesById is shared by the initial list and the pushes, so a given
 * activity id always maps to the same Feed2 instance.
 */
package app.binder;

import android.text.TextUtils;

import api.Remote.ApiClient;
import com.belrazo.util.Log;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.Activity2;
import app.model.Board;
import app.model.Feed2;
import app.update.TracerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderFlowInteractorImpl implements TransactionListView {
    private static final String logTag = "BinderFlowInteractorImpl";

    private final ApiClient apiClient = TracerManager.getTracer();
    private Activity2 binder;
    private Board flowOptions;

    private String flowSubscriptionId;
    private String activitiesSubscriptionId;

    private TransactionListView.ActionListener listener;
    private TransactionListView.ItemsListener activitiesListener;
    /**
     * Outlives individual subscriptions: loadItems does not clear it, so objects from an earlier
     * load are reused when their id reappears.
     */
    private Map<String, Feed2> activitiesById = new HashMap<>();

    /**
     * Applies pushed activity diffs: each node's "operation" sorts it into the added, updated or
     * removed list, and nodes with any other operation are skipped. Lists are then reported in the
     * order added, updated, removed, and empty lists are never reported. For example,
     * [{id:"a",ADD},{id:"b",DELETE}] with only "b" cached yields added [a] and removed [b]. A
     * non-success status is dropped without notifying anyone.
     */
    private void handleActivitiesUpdate2(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> removeActivities = new ArrayList<>();
            List<Feed2> updateActivities = new ArrayList<>();
            List<Feed2> addActivities = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> activities = data.getObjectList("activities");
                if (activities != null) {
                    for (JsonWrapper activityNode : activities) {
                        String id = activityNode.getString("id");
                        String operation = activityNode.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id that is already cached reuses that object instead
                            // of creating a duplicate.
                            Feed2 activity = activitiesById.get(id);
                            if (activity == null) {
                                activity = new Feed2();
                                activity.setId(id);
                                activity.setObjectId(binder.getObjectId());
                                activitiesById.put(id, activity);
                            }
                            addActivities.add(activity);
                        } else if ("UPDATE".equals(operation)) {
                            Feed2 activity = activitiesById.get(id);
                            // An UPDATE for an id that was never added is ignored, since there is
                            // no object to report.
                            if (activity != null) {
                                updateActivities.add(activity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removing here, before the listener is told, keeps the cache from
                            // holding deleted activities.
                            Feed2 activity = activitiesById.remove(id);
                            if (activity != null) {
                                removeActivities.add(activity);
                            }
                        }
                    }
                }
            }

            if (activitiesListener != null) {
                if (!addActivities.isEmpty()) {
                    // Added activities are delivered through onUsersLoaded, and removed ones
                    // (below) through onItemsLoaded.
                    activitiesListener.onUsersLoaded(addActivities);
                }
                if (!updateActivities.isEmpty()) {
                    activitiesListener.onItemsUpdated(updateActivities);
                }
                if (!removeActivities.isEmpty()) {
                    activitiesListener.onItemsLoaded(removeActivities);
                }
            }
        }
    }

    /**
     * Converts the initial full activity list into Feed2 objects, creating and caching those not
     * yet known, and keeps the server's order. On success the callback gets the list, possibly
     * empty when "data" or "activities" is absent. On failure it gets the error code and
     * description. A null response is only logged.
     */
    private void handleActivitiesResponse(JsonResponse response, ResultCallback2<List<Feed2>> callback) {
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed2> activityList = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> activities = data.getObjectList("activities");
                if (activities != null) {
                    for (JsonWrapper activityNode : activities) {
                        String id = activityNode.getString("id");
                        Feed2 item = activitiesById.get(id);
                        if (item == null) {
                            item = new Feed2();
                            item.setId(id);
                            item.setObjectId(binder.getObjectId());
                            activitiesById.put(id, item);
                        }
                        activityList.add(item);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(activityList);
            }
        } else {
            if (callback!= null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Tells the server to stop the flow subscription with its own new request id and no response
     * handler, then drops the local subscription. Clearing the id makes later calls do nothing
     * until loadTransactions subscribes again.
     */
    private void unsubscribeFlow() {
        if (!TextUtils.isEmpty(flowSubscriptionId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setObjectId(binder.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            apiClient.send(req, null);
            apiClient.unsubscribe(flowSubscriptionId);
            flowSubscriptionId = null;
        }
    }

    /**
     * Maps each pushed flow event, in list order, to an ActionListener call. FLOW_UPDATED and
     * FLOW_SET_BOOKMARK_UPDATE both call onLoadFailed, FLOW_DELETED calls onLoadStarted and
     * FLOW_TODO_UPDATED calls onLoadFinished. Unknown names and non-success responses are ignored.
     */
    private void handleFlowEvent(JsonResponse response) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();
            if (data != null) {
                if (data.hasKey("event")) {
                    List<JsonWrapper> events = data.getObjectList("event");
                    if (events != null) {
                        for (JsonWrapper eventNode: events) {
                            String name = eventNode.getString("name");
                            if ("FLOW_UPDATED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadFailed();
                                }
                            } else if ("FLOW_DELETED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadStarted();
                                }
                            } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadFailed();
                                }
                            } else if ("FLOW_TODO_UPDATED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadFinished();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void cancel() {
        // Each step does nothing for a subscription that is not active, so calling cancel twice is
        // harmless.
        unsubscribeFlow();
        unsubscribeActivities();
    }

    @Override
    public void loadTransactions(final ResultCallback2<Void> callback) {
        unsubscribeFlow();
        flowSubscriptionId = UUID.randomUUID().toString();
        // The subscription is registered under the id before the request carrying that id is sent,
        // so the listener is in place for the reply.
        apiClient.subscribe(flowSubscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String token) {
                // onRequestSent answers the caller once, with a null result on success. Flow
                // events that arrive later go only to handleFlowEvent.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse response, String token) {
                handleFlowEvent(response);
            }
        });
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_FLOW");
        req.setRequestId(flowSubscriptionId);
        req.setSubscribe(true);
        req.setItemId(binder.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(logTag, "subscribe(), request={}", req);
        apiClient.sendLongRequest(req);
    }


    private void unsubscribeActivities() {
        if (!TextUtils.isEmpty(activitiesSubscriptionId)) {
            apiClient.unsubscribe(activitiesSubscriptionId);
            activitiesSubscriptionId = null;
        }
    }

    @Override
    public void loadItems(final ResultCallback2<List<Feed2>> callback) {
        Log.i(logTag, "subscribeActivities");
        // Ends any earlier activity subscription first, so only one activity stream is live per
        // instance.
        unsubscribeActivities();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscriptionId = UUID.randomUUID().toString();
        apiClient.subscribe(activitiesSubscriptionId, new ApiClient.SubscriptionListener() {
            // The first reply carries the full list for the callback, and later pushes carry
            // ADD/UPDATE/DELETE diffs for the ItemssListener.
            @Override
            public void onRequestSent(JsonResponse response, String token) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String token) {
                handleActivitiesUpdate2(response);
            }
        });
        request.setRequestId(activitiesSubscriptionId);
        request.setItemId(binder.getId());
        request.setObjectId(binder.getObjectId());
        request.setSubscribe(true);
        // Tells the RETRIEVE_LIST request which property of the board to list and subscribe to.
        request.putData("property", "activities");
        Log.i(logTag, "subscribeActivities(), req={}", request);
        apiClient.sendLongRequest(request);
    }

    /**
     * A one-shot FLOW_BOOKMARK request, sent with sendRequest rather than through a subscription.
     * Its single response maps to onResult(null) or onError.
     */
    @Override
    public void setTemplate(final boolean bookmarked, final ResultCallback2<Void> callback) {
        Log.i(logTag, "setBookmarked: bookmarked={}", bookmarked);
        JsonRequest req = new JsonRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binder.getId());
        req.setObjectId(binder.getObjectId());
        req.putData("is_bookmarked", bookmarked);
        Log.i(logTag, "setBookmarked: req={}", req);
        apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String token) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void bindTransaction(Activity2 binder, TransactionListView.ActionListener listener, TransactionListView.ItemsListener activitiesListener) {
        this.binder = binder;
        flowOptions = new Board();
        flowOptions.setObjectId(binder.getObjectId());
        this.listener = listener;
        this.activitiesListener = activitiesListener;
    }
}
