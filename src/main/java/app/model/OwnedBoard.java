/*
 * Models a board entry that the current user owns. It reads ownership from "is_board_owner" and
 * reports itself as an org public board. Marking it read sends UPDATE_ORG_PUBLIC_BOARD, and a
 * shared helper turns the response into the caller's callback.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import app.binder.ResultCallback2;

import java.util.UUID;

public class OwnedBoard extends UserBinder {

    public OwnedBoard(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * On success, onResult(null) is called; any other status passes the error detail code and
     * description to onError. A null callback is skipped.
     */
    private static void notifyCallback(ResultCallback2<Void> callback, JsonResponse response, String requestId) {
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
    public boolean isOwner() {
        return getBoolean("is_board_owner");
    }

    @Override
    public boolean isOrgPublicBoard() {
        // This subclass returns true unconditionally.
        return true;
    }

    /**
     * Copies only objectId and id. Fields held by the source object are not carried over.
     */
    public static OwnedBoard copyOf(UserBinder board) {
        OwnedBoard ownedBoard = new OwnedBoard(board.getObjectId(), board.getId());
        return ownedBoard;
    }

    @Override
    public void markAsRead3(ResultCallback2<Void> callback){
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(requestId);
        // The request targets the current user's id as objectId and this board's id as itemId.
        request.setObjectId(store.getUserId());
        request.setItemId(this.getId());
        request.putData("accessed_time", 0L);
        store.sendRequest(request, (response, requestId1) -> {
            notifyCallback(callback, response, requestId1);
        });
    }

}
