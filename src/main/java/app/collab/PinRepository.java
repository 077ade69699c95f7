/*
 * Tracks one owner's pins as FeedReference items, passing "pins" to SyncedListManager, and sends
 * pin and unpin requests. parseItems turns a full list into references, applyChanges merges
 * incremental changes into the inherited items list and reports what changed, and updatePinStatus2
 * asks the server to create or delete a pin on the owner's object.
 */
package app.collab;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonWrapper;

import app.binder.ResultCallback2;
import app.model.FeedReference;
import api.Remote.ApiClient;
import app.update.ResponseCallbacksKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class PinRepository extends SyncedListManager<FeedReference> {
    private static final String TAG = "PinManager";
    /**
     * Kept here as well as passed to the superclass; updatePinStatus2 uses ownerId as the
     * request's object id.
     */
    private ApiClient client;
    private String ownerId;

    /**
     * @param client  api client
     * @param ownerId the pins owner id
     */
    public PinRepository(ApiClient client, String ownerId) {
        super(client, ownerId, "pins");
        this.client = client;
        this.ownerId = ownerId;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected Collection<FeedReference> parseItems(Collection<JsonWrapper> items) {
        Collection<FeedReference> result = new ArrayList<>();
        for (JsonWrapper item : items) {
            String id = item.getString("id");
            // References are built from the inherited userId and the item's id, the same pair
            // applyChanges uses, so both methods produce comparable pins.
            FeedReference pin = new FeedReference(userId, id);
            result.add(pin);
        }
        return result;
    }

    @Override
    protected void applyChanges(Collection<JsonWrapper> allItems, Collection<FeedReference> createItems, Collection<FeedReference> updateItems, Collection<FeedReference> deleteItems) {
        for (JsonWrapper item : allItems) {
            String id = item.getString("id");
            FeedReference pin = new FeedReference(userId, id);
            String operation = item.getString("operation");
            // ADD and UPDATE are handled alike: a pin already in items, per FeedReference.equals,
            // is reported as updated, otherwise it is appended and reported as created; an ADD for
            // a known pin gives an update, not a duplicate. Any other operation string is ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(pin)) {
                    updateItems.add(pin);
                } else {
                    items.add(pin);
                    createItems.add(pin);
                }
            } else if ("DELETE".equals(operation)) {
                // Removes every equal entry and reports each removed one; a DELETE for a pin not
                // in items reports nothing.
                Iterator<FeedReference> iterator = items.iterator();
                while (iterator.hasNext()) {
                    FeedReference exist = iterator.next();
                    if (pin.equals(exist)) {
                        iterator.remove();
                        deleteItems.add(exist);
                    }
                }
            }
        }
    }

    /**
     * pin/unpin the item
     *
     * @param objectType the item type
     * @param objectId   the item id
     * @param isPin      if pin item
     * @param callback   callback
     */
    public void updatePinStatus2(String objectType, String objectId, boolean isPin, ResultCallback2<Void> callback) {
        Log.d(TAG, "updatePinStatus: isPin={}", isPin);
        // Pinning and unpinning send the same request shape; only the request name changes with
        // isPin.
        JsonRequest req = new JsonRequest(isPin ? "CREATE_PIN" : "DELETE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(ownerId);
        req.putData("base_object_type", objectType);
        req.putData("base_object", objectId);
        Log.d(TAG, "updatePinStatus(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }
}
