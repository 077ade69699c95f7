/*
 * Sends one request per createChat call that asks the server to upload an entry into a destination
 * board for an agent session, and hands the reply to the caller's callback. loadChat only records
 * the binder. release drops the subscription held under agentId when one is set. Every request
 * goes through the ApiClient taken from TracerManager when the instance is built.
 */
package app.binder;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.model.EntityNode;
import app.model.TreeEntity;
import app.model.User;
import api.json.JsonRequest;
import api.Remote.ApiClient;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import app.update.ResponseCallbacksKt;

public class AgentImportInteractorImpl implements ChatInteractor {
    private static final String TAG = "XeAgentInteractorImpl";

    private ApiClient client = TracerManager.getTracer();
    private Map<String, EntityNode> importedEntries = new HashMap<>();
    private String agentId;
    private User agentBinder;

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        unsubscribe();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadChat(User binder, ChatInteractor.ChatCallback callback) {
        this.agentBinder = binder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createChat(EntityNode session, TreeEntity entry, String destBinderId,
                           ResultCallback2<Void> callback) {
        // Invalid input is only logged. The method returns without sending anything and without
        // calling the callback, so the caller gets no result.
        if (session == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        // Each request gets a fresh random UUID as its request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(session.getId()); // agentId
        req.setObjectId(session.getObjectId()); // agentBinderId
        req.putData("board_id", destBinderId);
        req.putData("entry_id", entry.getId());

        Log.i(TAG, "importEntryTo(), req={}", req);
        // The reply reaches the caller's callback through ResponseCallbacksKt.nullHandler.
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Cancel binder subscription
     */
    private void unsubscribe() {
        // Clearing agentId after unsubscribing makes a second release do nothing.
        if (!StringUtils.isEmpty(agentId)) {
            client.unsubscribe(agentId);
            agentId = null;
        }
    }
}
