package app.util2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.BinderInteractor;
import app.binder.ResultCallback2;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;

/**
 * Conversations (threads) by the id they go by on the server: the 1:1 conversation with a user
 * (found, else created), and the server id of a binder the device only holds locally (a board
 * marked "is_local", made while offline): a binder that is not local is its own server binder,
 * a local one has no server id yet. Each callback gets a board id.
 */
public final class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    private ThreadUtils() {
    }

    private static ConversationManager conversations() {
        return MepCoreManager.getInstance().getConversationManager();
    }

    /** The 1:1 conversation with the user, created when there is none yet. */
    private static void openConversation(String userId, int mask, ResultCallback2<String> callback) {
        conversations().openBoardForUser(userId, mask, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                if (callback != null) {
                    callback.onResult(binder == null ? null : binder.getBoardId());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openConversation: code={}, msg={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * The direct (1:1) conversation with the user.
     *
     * @param isMeet the conversation is opened from a meeting
     * @param open the caller opens it once it is there
     */
    public static void createDirectChat(User user, boolean isMeet, boolean open, ResultCallback2<String> callback) {
        Log.d(TAG, "createDirectChat: meet={}, open={}", isMeet, open);
        openConversation(user.getUserId(), ConversationManager.getPermissionMask(user), callback);
    }

    public static void createDirectLocalChat(User user, boolean isMeet, boolean open, ResultCallback2<String> callback) {
        createDirectChat(user, isMeet, open, callback);
    }

    public static void createLocalChat(User user, ResultCallback2<String> callback) {
        openConversation(user.getUserId(), ConversationManager.getPermissionMask(user), callback);
    }

    /** The conversation named {@code name} with the user of that id (e.g. the org's AI assistant). */
    public static void createChat(String name, String userId, ResultCallback2<String> callback) {
        Log.d(TAG, "createChat: name={}", name);
        openConversation(userId, 0, callback);
    }

    /**
     * The server id of the binder: its own id; a local binder has none yet (error 409).
     */
    public static void fetch(String boardId, ResultCallback2<String> callback) {
        if (TextUtils.isEmpty(boardId)) {
            if (callback != null) {
                callback.onError(404, "no board id");
            }
            return;
        }
        if (callback == null) {
            return;
        }
        if (new Board(boardId).isLocal()) {
            // made on the device while offline: the core has not given it a server id yet
            callback.onError(409, "local board not synced");
        } else {
            callback.onResult(boardId);
        }
    }

    public static void queryBinder(String boardId, ResultCallback2<String> callback) {
        fetch(boardId, callback);
    }

    public static void queryBinderId(String boardId, ResultCallback2<String> callback) {
        fetch(boardId, callback);
    }

    public static void syncLocalBoard(String boardId, ResultCallback2<String> callback) {
        fetch(boardId, callback);
    }

    /** Drops a local binder (one never made on the server); other binders are left alone. */
    public static void deleteLocalBoard(String boardId, ResultCallback2<Void> callback) {
        if (!TextUtils.isEmpty(boardId) && new Board(boardId).isLocal()) {
            new BinderInteractor().deleteById(boardId, callback);
        } else if (callback != null) {
            callback.onResult(null);
        }
    }

    /** The id of the signed-in user's inbox binder. */
    public static void postCallback(ResultCallback2<String> callback) {
        if (callback == null) {
            return;
        }
        for (UserBinder binder : conversations().getActiveBoards()) {
            if (binder.isInbox()) {
                callback.onResult(binder.getBoardId());
                return;
            }
        }
        callback.onError(404, "no inbox");
    }
}
