/*
 * Keeps the signed-in user's ACD board list in step with the server and sends ACD leave-message
 * requests. parseItems turns a full snapshot into binders, and applyChanges folds ADD, UPDATE and
 * DELETE records into the inherited items list while sorting each into added, changed or removed.
 * Every entry is built from the current user id and the record's "id" field alone.
 */
package app.collab;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.binder.ResultCallback2;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class AcdManager extends SyncedListManager<UserBinder> {

    /**
     * Used by leaveMessage to send its request.
     */
    private ApiClient client;

    public AcdManager(ApiClient client) {
        super(client, client.getUserId(), "acd_boards");
        this.client = client;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonWrapper> arr) {
        // One binder per record, built from its "id" only; an empty input yields an empty list.
        Collection<UserBinder> acds = new ArrayList<>();

        for (JsonWrapper obj : arr) {
            String id = obj.getString("id");
            acds.add(new UserBinder(userId, id));
        }

        return acds;
    }

    @Override
    protected void applyChanges(Collection<JsonWrapper> arr, Collection<UserBinder> added,
            Collection<UserBinder> changed, Collection<UserBinder> removed) {
        for (JsonWrapper obj : arr) {
            String id = obj.getString("id");
            UserBinder acd = new UserBinder(userId, id);

            final String op = obj.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // Membership is tested with equals, so a record for a known id lands in changed as
                // the fresh instance, not the stored one, and items is left as it was; an unknown
                // id is appended and reported as added.
                if (items.contains(acd)) {
                    changed.add(acd);
                } else {
                    items.add(acd);
                    added.add(acd);
                }
            } else if ("DELETE".equals(op)) {
                // Every stored entry equal to the record is removed, so duplicates go too and each
                // lands in removed; operation values other than these three are ignored.
                Iterator<UserBinder> iter = items.iterator();
                while (iter.hasNext()) {
                    UserBinder saved = iter.next();
                    if (acd.equals(saved)) {
                        iter.remove();
                        removed.add(saved);
                    }
                }
            }
        }
    }

    /**
     * Sends an ACD leave-message request for the given temporary board.
     *
     * @param boardId       temporary board id
     * @param sequence      todo sequence
     * @param routingSeq    routing channel
     * @param callback      receives the response or the error
     */
    public void leaveMessage(final String boardId, final long sequence, final long routingSeq,
            final ResultCallback2<JsonResponse> callback) {
        JsonRequest req = new JsonRequest("ACD_SR_LEAVE_MESSAGE");
        // Each call gets a new random request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("temp_board_id", boardId);
        req.putData("todo_sequence", sequence);
        req.putData("routing_channel", routingSeq);

        Log.i("ACDManager", "leaveMessage req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse res, String source) {
                Log.i("ACDManager", "leaveMessage response={}", res);

                // Success passes the whole response on; otherwise only the error detail code and
                // description reach the caller.
                if (res.isSuccess()) {
                    callback.onResult(res);
                } else {
                    callback.onError(res.getErrorDetailCode(), res.getErrorDescription());
                }
            }
        });
    }

    /** The user's ACD (live chat) binders (= getItems()). */
    public List<UserBinder> getBinders() {
        return getItems();
    }
}
