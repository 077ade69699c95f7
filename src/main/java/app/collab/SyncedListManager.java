/*
 * Mirrors one server-side list, named by propertyName under the user's object, while at least one
 * change listener is registered. The first listener triggers subscribe, which clears the cache,
 * registers a callback under a fresh random id and sends a long subscribe request. The first reply
 * fills items through the subclass parseItems. Later pushes go to the subclass applyChanges, which
 * sorts them into created, updated and deleted and updates items, and the base class then fans
 * them out to listeners. Removing the last listener clears the cache and unsubscribes. getItems
 * returns the cache or, if it is empty, starts a one-off retrieve.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import indexGroup.CompactSet;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import api.Remote;

/**
 * A simple manager that retrieves and synchronizes a server-side collection.
 *
 * @param <T> Class of collection items.
 */
abstract class SyncedListManager<T> {
    private static final String TAG = "b";

    /**
     * The listener set doubles as the subscription switch: the first add subscribes and emptying
     * it unsubscribes.
     */
    private final Set<ChangeListener<T>> listeners = new CompactSet<>();
    /**
     * Cached copy of the server list; filled by the subscribe reply and changed by subclasses
     * inside applyChanges.
     */
    protected final List<T> items = new ArrayList<>();
    private final Remote.ApiClient session;
    private final String propertyName;
    protected final String userId;
    /**
     * Random id of the active subscription, also used as the subscribe request id; null when not
     * subscribed.
     */
    private String subscriptionId;

    SyncedListManager(Remote.ApiClient session, String userId, String propertyName) {
        this.session = session;
        this.userId = userId;
        this.propertyName = propertyName;
    }

    /**
     * Returns null when the response has no data or no list under propertyName; callers log and
     * skip in both cases.
     */
    private Collection<JsonWrapper> extractContent(JsonResponse response) {
        final JsonWrapper data = response.getData();
        return data == null ? null : data.getObjectList(propertyName);
    }

    /**
     * Appends parsed items to the list that getItems has already handed to its caller; a failure
     * or missing data leaves that list unchanged and is only logged.
     */
    private void onRetrieved(ArrayList<T> result, JsonResponse response, String requestId) {
        if (response.isSuccess()) {
            final Collection<JsonWrapper> jsonItems = extractContent(response);
            if (jsonItems == null) {
                Log.w(TAG, "retrieve, data is empty! resp={}", response);
            } else {
                final Collection<T> change = parseItems(jsonItems);
                result.addAll(change);
                Log.d(TAG, "retrieve, objects={}", result.toArray());
            }
        } else {
            Log.w(TAG, "retrieve failed, code={}, msg={}",
                    response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    private void subscribe() {
        // Clearing first makes the cache reflect only what the new subscription returns.
        items.clear();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The callback is registered under the id before the request is sent, so the first reply
        // can reach it.
        session.subscribe(subscriptionId, new Remote.ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
                Log.d(TAG, "subscribe execute, resp={}", response.getStatus());
                // The first reply carries the full list, which is parsed and appended to items.
                if (response.isSuccess()) {
                    final Collection<JsonWrapper> jsonItems = extractContent(response);
                    if (jsonItems == null) {
                        Log.w(TAG, "subscribe, data is empty! resp={}", response);
                    } else {
                        final Collection<T> parsed = parseItems(jsonItems);
                        items.addAll(parsed);
                        Log.d(TAG, "subscribe execute, objects={}", items.toArray());
                    }
                } else {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}",
                            response.getErrorDetailCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Later pushes carry changes only; failures and missing content are logged and
                // dropped without touching items.
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}",
                            response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }
                final JsonWrapper data = response.getData();
                if (data == null) {
                    Log.w(TAG, "subscribe update, no data content!");
                    return;
                }
                final List<JsonWrapper> jsonChanges = data.getObjectList(propertyName);
                if (jsonChanges == null) {
                    Log.w(TAG, "subscribe update, no {} content!", propertyName);
                    return;
                }

                // Process change data.
                final List<T> created = new ArrayList<>();
                final List<T> updated = new ArrayList<>();
                final List<T> deleted = new ArrayList<>();
                // The subclass fills the three lists and applies the same changes to items, so the
                // cache is current before any listener runs.
                applyChanges(jsonChanges, created, updated, deleted);

                // Notify listeners by changes.
                final CompactSet<ChangeListener<T>> clientListeners = new CompactSet<>(listeners);
                // Deletes go out first, then updates, then creates; empty groups are skipped.
                if (!deleted.isEmpty()) {
                    for (final ChangeListener<T> listener : clientListeners) {
                        listener.onItemsDeleted(deleted);
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
                }
                if (!updated.isEmpty()) {
                    for (final ChangeListener<T> listener : clientListeners) {
                        listener.onItemsUpdated(updated);
                    }
                    Log.d(TAG, "subscribe update, updated={}", updated.toArray());
                }
                if (!created.isEmpty()) {
                    for (final ChangeListener<T> listener : clientListeners) {
                        listener.onItemsCreated(created);
                    }
                    Log.d(TAG, "subscribe update, created={}", created.toArray());
                }
            }
        });
        request.setRequestId(subscriptionId);
        request.setObjectId(userId);
        request.putData("property", propertyName);
        request.setSubscribe(true);
        // Runs after the defaults are set, so a subclass can add fields or override them.
        customizeRequest(request);

        Log.d(TAG, "subscribe, req={}", request);
        session.sendLongRequest(request);
    }

    private void unsubscribe() {
        // TextUtils.isEmpty also covers null, and the id is cleared, so calls after the first do
        // nothing.
        if (!TextUtils.isEmpty(subscriptionId)) {
            session.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    protected abstract Collection<T> parseItems(Collection<JsonWrapper> jsonItems);

    protected void customizeRequest(JsonRequest request) {
    }

    protected abstract void applyChanges(Collection<JsonWrapper> changes, Collection<T> created,
                                         Collection<T> updated, Collection<T> deleted);

    /**
     * Drops every listener and the cache and ends any subscription, leaving the manager as if no
     * listener had been added.
     */
    protected void reset() {
        listeners.clear();
        items.clear();
        unsubscribe();
    }

    public List<T> getItems() {
        final ArrayList<T> created = new ArrayList<>();
        // With a filled cache, the copy is complete when returned; otherwise an empty list is
        // returned and filled later by onRetrieved, without changing items.
        if (!items.isEmpty()) {
            created.addAll(items);
            return created;
        }

        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.putData("property", propertyName);
        customizeRequest(request);

        Log.d(TAG, "retrieve, req={}", request);
        session.request(request, (response, requestId) -> onRetrieved(created, response, requestId));
        return created;
    }

    public void addListener(ChangeListener<T> listener) {
        // Measured before the add. Example: with no listeners this is false, so the first add
        // subscribes; a second add sees true and only logs count=2. A duplicate add returns false
        // and changes nothing.
        final boolean alreadySubscribed = !listeners.isEmpty();
        final boolean added = listeners.add(listener);
        if (!added) {
            Log.i(TAG, "subscribe failed, add listener error!");
            return;
        }

        // Subscribe only for the first listener.
        if (alreadySubscribed) {
            Log.d(TAG, "subscribe successfully, count={}", listeners.size());
        } else {
            subscribe();
        }
    }

    public void removeListener(ChangeListener<T> listener) {
        listeners.remove(listener);
        // After the last listener leaves, the cache is dropped too, so the next first listener
        // starts from a fresh subscription.
        if (listeners.isEmpty()) {
            items.clear();
            unsubscribe();
        }
    }
    // The names most callers use.

    public void addChangeListener(ChangeListener<T> listener) {
        addListener(listener);
    }

    public void removeChangeListener(ChangeListener<T> listener) {
        removeListener(listener);
    }
}
