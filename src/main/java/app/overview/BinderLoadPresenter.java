/*
 * Loads a conversation's binder and then one item from it, and reports the item or an error
 * through a single ResultCallback2. loadBinder first asks the activity manager for the
 * conversation. If the conversation exists, the presenter registers itself as the binder listener
 * and starts the binder fetch. The up-to-date events then accept the user's board if needed and
 * fetch the item by binderId and version. cleanup disconnects the binder service once the caller
 * is done.
 */
package app.overview;

import com.belrazo.util.Log;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.image.BinderUtil;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.UserBinder;

import java.util.List;

public class BinderLoadPresenter
        implements BinderService.BinderEventListener {
    private final static String TAG = "a";

    /**
     * One BinderInteractor per presenter; the listener registration in loadBinder and the
     * disconnect in cleanup both act on this instance.
     */
    private final BinderService binderApi = new BinderInteractor();

    private final String conversationId;
    private final String binderId;
    private final long version;

    /**
     * Receives null when the conversation does not exist, the fetched item on success, or the
     * error code and message from any failing step.
     */
    private final ResultCallback2<EntityBase> callback;

    public BinderLoadPresenter(String conversationId, String binderId, long version, ResultCallback2<EntityBase> callback) {
        this.conversationId = conversationId;
        this.binderId = binderId;
        this.version = version;
        this.callback = callback;
    }

    public void loadBinder() {
        MepCoreManager.getInstance().getActivityManager()
                .loadBinder(conversationId, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder userBinder) {
                        // A missing conversation is reported as a null result, not as an error.
                        if (userBinder == null) {
                            Log.d(TAG, "Conversation(id={}) not exists", conversationId);
                            callback.onResult(null);
                            return;
                        }

                        Log.d(TAG, "load binder({})...", conversationId);
                        // Registers this presenter before fetching, so the load and up-to-date
                        // events from the fetch reach it.
                        binderApi.setBinderCallbacks(BinderLoadPresenter.this);
                        binderApi.fetchBinderById(conversationId, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        callback.onError(errorCode, errorMsg);
                    }
                });
    }

    /**
     * Accepts the user's board as onUpToDate does, but fetches the item only when upToDate is
     * true; with false, acceptance still runs and nothing reaches the callback from here.
     */
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        var userBoard = new Board(conversationId).getUserBoard();
        BinderUtil.acceptBinderIfNeeded(userBoard, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (upToDate) {
                    fetchEntity();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed acceptance is only logged, so the callback gets neither a result nor an
                // error on this path.
                Log.e(TAG, "acceptWorkspace errCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onLoadFailed(int errCode, String message) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errCode, message);
        callback.onError(errCode, message);
    }

    @Override
    public void onUpToDateFailed(int errCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errCode, message);
        callback.onError(errCode, message);
    }

    /**
     * Fetches by binderId and version, not by conversationId. The returned object is cast to
     * EntityBase, so a fetch that yields another ApiObject type throws ClassCastException inside
     * this callback.
     */
    private void fetchEntity() {
        Log.d(TAG, "fetch...");
        binderApi.fetchItem(binderId, version, new ResultCallback2<app.model.ApiObject>() {
            @Override
            public void onResult(app.model.ApiObject entity) {
                Log.d(TAG, "fetch entity={}", entity);
                callback.onResult((EntityBase) entity);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "fetch error, code={}, msg={}", errorCode, errorMsg);
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onError2(int errCode, String message) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errCode, message);
        callback.onError(errCode, message);
    }

    /**
     * This and the other listener events below go to BinderCallbackLogs helpers together with this
     * presenter; none of them reaches the callback.
     */
    @Override
    public void onItemsAdded(List addedItems) {
        BinderCallbackLogs.onBinderMembersDeleted(this, addedItems);
    }

    @Override
    public void onItemsRemoved(List removed) {
        BinderCallbackLogs.onBinderMembersUpdated(this, removed);
    }

    @Override
    public void onItemUpdated(BinderService.ItemState state) {
        BinderCallbackLogs.onUserEnterBinder(this, state);
    }

    /**
     * Unlike onBinderLoadSuccess, this fetches the item after acceptance whatever the value of
     * updated.
     */
    @Override
    public void onUpToDate(boolean updated) {
        Log.d(TAG, "onBinderUpToDate");
        var userBoard = new Board(conversationId).getUserBoard();
        BinderUtil.acceptBinderIfNeeded(userBoard, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                fetchEntity();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "acceptWorkspace errCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onMembersCreated(List members) {
        BinderCallbackLogs.onBinderMembersCreated(this, members);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onPermissionChanged(int level) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, level);
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long sessionKey) {
        BinderCallbackLogs.onBinderMemberTyping(this, member, sessionKey);
    }

    /**
     * Disconnects the same binder service instance that loadBinder registered this presenter on.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup");
        binderApi.disconnect();
    }
}
