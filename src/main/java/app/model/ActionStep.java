/*
 * Wraps one pending action of a user binder as a Transaction, reading its fields from a list-view
 * JSON array and handing counts, folder name and the staleness check to the owning UserBinder.
 * Instances come only from the static factory, which ties each step to its parent for life.
 * Callers read either flattened values or a name-to-value map from the list view. They then submit
 * a step's pressed button to the server through the shared store, and the outcome comes back
 * asynchronously through an optional callback. Equality and hashing both combine the Transaction
 * identity with the parent's board id, so steps under parents with different board ids never
 * match.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import app.binder.ResultCallback2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionStep extends Transaction {

    /**
     * Keys that getValues skips, matched case-insensitively; getAttributes keeps them.
     */
    private static final String[] ignoredKeys = {"id", "amount_color"};

    private final String tag = ActionStep.class.getSimpleName();

    private final UserBinder parent;
    /**
     * Set by the first successful getValues parse; it stays null after a malformed list view, so
     * the next call parses again.
     */
    private String[] cachedValues;

    private ActionStep(String listView, String boardId, UserBinder parent) {
        super(listView, boardId);
        this.parent = parent;
    }

    static ActionStep create(UserBinder parent, String actionId) {
        // Hands the parent's inner board id and the action id to the Transaction constructor, in
        // that order.
        return new ActionStep(parent.getInnerBoardId(), actionId, parent);
    }

    public String[] getValues() {
        if (cachedValues == null) {
            try {
                // Flattens the values of every row into one array and drops ignored keys; for
                // example [{"id":"7","Title":"Pay","AMOUNT_COLOR":"red"}] yields ["Pay"].
                List<String> values = new LinkedList<>();
                JSONArray array = new JSONArray(getListView());
                for (int i = 0, length = array.length(); i < length; ++i) {
                    JSONObject object = array.getJSONObject(i);
                    for (Iterator iter = object.keys(); iter.hasNext(); ) {
                        String key = (String)iter.next();
                        boolean keyIgnored = false;
                        for (String k : ignoredKeys) {
                            if (k.equalsIgnoreCase(key)) {
                                keyIgnored = true;
                                break;
                            }
                        }
                        if (!keyIgnored) {
                            // Each value is turned into a string with toString, so numbers come
                            // out as digits and nested objects or arrays as their JSON text.
                            values.add(object.get(key).toString());
                        }
                    }
                }

                cachedValues = values.toArray(new String[0]);
            } catch (Exception e) {
                // On a parse error nothing is cached, so the method returns null rather than a
                // partial array.
                Log.w(tag, "Malformed listview, {}", getListView());
            }
        }

        return cachedValues;
    }

    public int getItemCount() {
        // Counts the parent's unread feed items, not the rows of this step's list view.
        return parent.getFeedUnreadCount();
    }

    public UserBinder getParent() {
        return parent;
    }

    public boolean isStale() {
        // Equal times count as stale: an accessed time of 100 and a created time of 100 give true,
        // and only an access after creation gives false.
        return parent.getAccessedTime() <= getCreatedTime();
    }

    /**
     * submit the given transaction step result
     * @param step the transaction step
     * @param action the button the user pressed (a bulk run passes the step's primary one)
     * @param callback the result handler
     */
    public void submit(Transaction.Step step, Transaction.StepAction action, final ResultCallback2<Void> callback) {
        // The pressed button is sent; without one the request is never sent.
        final String btnId = action == null ? null : action.id;
        if (TextUtils.isEmpty(btnId)) {
            Log.w(tag, "Malformed step, {}", step);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
            }
            return;
        }

        JsonRequest request = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        // Each call gets a fresh random request id, so repeated submits of the same step go out as
        // separate requests.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.setItemId(getId());
        request.putData("step_id", step.getId());
        request.putData("btn_id", btnId);

        Log.d(tag, "submit step, req={}", request);

        // The handler runs when the store delivers a response: success calls onResult(null), and
        // any other status passes the server's error detail code and description to onError.
        store.sendRequest(request, (resp, error) -> {
            Log.d(tag, "submit step, resp={}", resp);
            if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onResult(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ActionStep.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ActionStep other = (ActionStep)o;
        // Beyond Transaction equality, both steps must sit under parents with the same board id;
        // hashCode mixes the same two parts, so equal steps hash alike.
        return parent.getBoardId().equals(other.parent.getBoardId());
    }

    @Override
    public final String getFolderName() {
        // The folder is the parent binder's board id, not this step's own.
        return parent.getBoardId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parent.getBoardId());
    }

    @Override
    public int getAccessLevel() {
        return 300;
    }


    /**
     * The fields of the step's list view rows as name to value (a later row wins on a repeated
     * name); null when the list view is malformed.
     */
    public Map<String, String> getAttributes() {
        try {
            // Built anew on every call, with no cache and no ignored keys, so "id" and
            // "amount_color" appear here when present.
            Map<String, String> attributes = new HashMap<>();
            JSONArray array = new JSONArray(getListView());
            for (int i = 0, length = array.length(); i < length; ++i) {
                JSONObject object = array.getJSONObject(i);
                for (Iterator iter = object.keys(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    attributes.put(key, object.get(key).toString());
                }
            }
            return attributes;
        } catch (Exception e) {
            Log.w(tag, "Malformed listview, {}", getListView());
            return null;
        }
    }

    /**
     * An action still open (not completed).
     */
    public boolean isActive() {
        return isOpen();
    }


    /**
     * When the action last changed (= getUpdatedTime()), the order of the pending-action pages.
     */
    public long getTimestamp() {
        return getUpdatedTime();
    }
}
