/*
 * Keeps one server subscription per repository and passes its results on to RepositoryListeners.
 * The first addListener call sends the subclass's subscribe request as a long request. The first
 * reply is converted by the subclass and delivered as onItemsLoaded, and later replies are split
 * by categorizeChanges into created, updated and deleted items. Listeners added after the
 * subscription exists receive getCachedItems at once. clear drops all listeners, cancels the
 * subscription and calls the subclass's reset.
 */
package app.collab;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import api.Remote.ApiClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public abstract class ObjectRepository<T> {

    protected String TAG = "MXObjectRepository2";

    protected final Collection<RepositoryListener<T>> listeners = new ArraySet<>();

    protected final ApiClient client;
    /**
     * Non-empty while a subscription is open or being opened; cleared on unsubscribe or when the
     * initial reply fails, so the next addListener subscribes again.
     */
    private String subscriptionId;

    ObjectRepository(ApiClient client) {
        this.client = client;
    }

    private boolean hasSubscription() {
        return !TextUtils.isEmpty(subscriptionId);
    }

    private void subscribe() {
        JsonRequest request = createSubscribeRequest();
        // The id is stored and the listener registered before sendLongRequest, so hasSubscription
        // is already true while the request is in flight.
        subscriptionId = UUID.randomUUID().toString();
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        client.addSubscriptionListener(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String subId) {
                if (!response.isSuccess()) {
                    subscriptionId = null;
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }
                final Collection<JsonWrapper> jsonWrappers = parseItems(response.getData());

                // get all items
                Collection<T> allItems = toObjects(jsonWrappers);
                Log.d(TAG, "subscribe execute, size={}", allItems.size());

                List<RepositoryListener<T>> temp = new ArrayList<>(listeners);
                for (RepositoryListener<T> listener : temp) {
                    // Each listener gets its own copy, so one listener changing its list does not
                    // affect what the others receive.
                    listener.onItemsLoaded(new ArrayList<>(allItems));
                }
            }

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }

                Collection<JsonWrapper> jsonWrappers = parseItems(response.getData());

                // collect create/update/delete items separately
                final int size = jsonWrappers.size();
                final Collection<T> createItems = new ArrayList<>(size);
                final Collection<T> updateItems = new ArrayList<>(size);
                final Collection<T> deleteItems = new ArrayList<>(size);
                // Subclasses fill the three lists, each presized to the reply's item count.
                categorizeChanges(jsonWrappers, createItems, updateItems, deleteItems);
                Log.d(TAG, "subscribe update, created={}, updated={}, deleted={}",
                        createItems.size(), updateItems.size(), deleteItems.size());

                // Deletions go out before updates and creations, and an empty category triggers no
                // callback.
                if (!deleteItems.isEmpty()) {
                    List<RepositoryListener<T>> tmpList = new ArrayList<>(listeners);
                    for (RepositoryListener<T> listener : tmpList) {
                        listener.onItemsDeleted(new ArrayList<>(deleteItems));
                    }
                }

                if (!updateItems.isEmpty()) {
                    List<RepositoryListener<T>> tmpList = new ArrayList<>(listeners);
                    for (RepositoryListener<T> listener : tmpList) {
                        listener.onItemsUpdated(new ArrayList<>(updateItems));
                    }
                }

                if (!createItems.isEmpty()) {
                    List<RepositoryListener<T>> tmpList = new ArrayList<>(listeners);
                    for (RepositoryListener<T> listener : tmpList) {
                        listener.onItemsCreated(new ArrayList<>(createItems));
                    }
                }
            }
        });
        Log.d(TAG, "subscribe, req={}", request);
        client.sendLongRequest(request);
    }

    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        // reset runs even when no subscription was open, so clear always resets the subclass's
        // state.
        reset();
    }

    protected abstract JsonRequest createSubscribeRequest();

    protected abstract Collection<JsonWrapper> parseItems(JsonWrapper wrapper);

    protected abstract Collection<T> toObjects(Collection<JsonWrapper> jsonWrappers);

    protected abstract void categorizeChanges(Collection<JsonWrapper> jsonWrappers, Collection<T> create, Collection<T> update, Collection<T> delete);

    protected abstract Collection<T> getCachedItems();

    protected abstract void reset();

    /**
     * The repository can be reused after this, since the next addListener finds no subscription
     * and subscribes again.
     */
    final void clear() {
        listeners.clear();

        unsubscribe();
    }

    public final Collection<T> getItems() {
        return getCachedItems();
    }

    public final void addListener(RepositoryListener<T> listener) {
        boolean changed = false;
        if (null != listener) {
            changed = listeners.add(listener);
            if (!changed) {
                Log.i(TAG, "subscribe failed, add listener error!");
            }
        }
        Log.d(TAG, "subscribe successfully, count={}", listeners.size());

        // With a subscription open, a newly added listener gets the cached items at once and a
        // repeated one gets nothing. Without one, this subscribes even when listener was null, and
        // items arrive only with the initial reply. A listener added while that reply is pending
        // gets getCachedItems now and the full list again from onRequestSent.
        if (hasSubscription()) {
            if (changed) {
                listener.onItemsLoaded(getCachedItems());
            }
        } else {
            subscribe();
        }
    }

    public final void removeListener(RepositoryListener<T> listener) {
        if (null == listener) {
            return;
        }
        // Removing the last listener keeps the subscription open; only clear closes it.
        listeners.remove(listener);
    }
}
