/*
 * Keeps the signed-in user's profile state for the app and turns each profile action into a JSON
 * request sent through the ApiClient taken from TracerManager. getInstance builds one shared
 * instance, and through clearCache it opens a long-lived user subscription, a tags subscription
 * and a role request once a user id is known. Incoming user events are dispatched by
 * handleUserUpdated2 to the ProfileCallback, ProfileListener and TagListener objects, and they
 * update loadState, upgradeState, acl and tagMap. Most other methods build a request with a fresh
 * UUID request id and the user id as object id, then hand the reply to a ResultCallback2 through a
 * shared ResponseCallbacksKt handler or a small static handle method. init must run before the
 * org-tag cache in SharedPreferences is used, and release cancels the subscriptions and clears the
 * singleton.
 */
package app.binder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import app.update.UploadCallback;
import app.update.TracerManager;
import app.update.ResponseCallbacksKt;
import app.collab.MepCoreManager;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.EntityBase;
import app.model.GroupObject;
import app.model.User;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.UserRole;
import api.Remote.ApiClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of the {@link MyProfile} interface
 */
public class MyProfileInteractorImpl implements MyProfile {

    /**
     * A callback to be invoked when some events occurred
     */
    private List<ProfileCallback> callbacks = new ArrayList<>();
    /**
     * Request IDs of the user subscriptions
     */
    private List<String> subscriptionIds = new ArrayList<>();
    /**
     * Private so instances come only from getInstance. It captures the ApiClient once, so sdk
     * stays the tracer that existed at construction time, while the static helpers further down
     * call TracerManager.getTracer() again on every call.
     */
    private MyProfileInteractorImpl() {
        sdk = TracerManager.getTracer();
        Log.d("MyProfileInteractorImpl", "MyProfileInteractorImpl: current user id = {}", sdk.getUserId());
    }

    /**
     * A callback to be invoked when tags information changed
     */
    private Set<TagListener> tagListeners = new ArraySet<>();
    /**
     * The current application, will be used when access SharePreferences
     */
    private static Application application;
    /**
     * The preferences used to cache the org tags
     */
    private static SharedPreferences prefs;
    /**
     * A unique instance
     */
    private static volatile MyProfile instance;
    /**
     * The user object
     */
    private UserEntity currentUser;
    /**
     * The access control list of the current user
     */
    private UserRole acl;
    /**
     * A map of all available tags
     */
    private final HashMap<String, Tag> tagMap = new LinkedHashMap<>();
    /**
     * Whether the current user has been subscribed
     */
    private boolean subscribed;
    /**
     * The SDK
     */
    private final ApiClient sdk;

    /**
     * A callback to be invoked when user role changed
     */
    private Set<ProfileListener> userRoleListeners = new ArraySet<>();

    /**
     * The request ID of tags list
     */
    private String tagsRequestId;

    /**
     * The mocked org, used when there is no current user
     */
    private GroupObject mockOrg;

    /**
     * A list of callbacks to be invoked when the org subscription changed
     */
    private List<ResultCallback2<Void>> pendingCallbacks = new ArrayList<>();

    /**
     * The current load state
     */
    private LoadState loadState;
    /**
     * The current state of user upgrade
     */
    private UpgradeState upgradeState = UpgradeState.NONE;
    /**
     * Present whether the AI server has been deployed. null means not checked yet.
     */
    private Boolean aiDeployed;
    /**
     * The request IDs of meet rooms, keyed by meet key
     */
    private Map<String, String> meetRoomRequests = new HashMap<>();

    @Override
    public synchronized void addProfileCallback(ProfileCallback callback) {
        // Guarded by the same lock on this that every loop notifying ProfileCallback objects
        // holds, so a registration made during a notification waits for the loop to end. The
        // contains check keeps a callback from being stored twice and then called twice per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public synchronized void removeProfileCallback(ProfileCallback callback) {
        // Removing a callback that was never added changes nothing; the lock is the same one the
        // notify loops use.
        callbacks.remove(callback);
    }

    public static void init(Application a) {
        // Until init runs, prefs stays null, and deleteTag and getOrgTags then skip the preference
        // cache instead of reading or writing it.
        application = a;
        // The private preference file holds the org tag JSON under the key "tags", written by
        // deleteTag and read by getOrgTags when no live user data can be used.
        prefs = application.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Gets the instance of the current user information
     *
     * @return an instance of {@code MyProfile}
     */
    public static MyProfile getInstance() {
        // Double-checked locking on the volatile field: the unlocked read avoids taking the class
        // lock once the singleton exists, and the second read inside the lock keeps two threads
        // from both constructing an instance.
        MyProfile inst = instance;
        if (inst == null) {
            synchronized (MyProfileInteractorImpl.class) {
                inst = instance;
                if (inst == null) {
                    inst = new MyProfileInteractorImpl();
                    instance = inst;
                }
            }

        }
        // Runs on every call, not only the first. clearCache subscribes only when a user id exists
        // and no subscription is active, so an instance created before sign-in starts its
        // subscriptions on the first getInstance after the SDK has a user id, and later calls do
        // nothing extra.
        inst.clearCache();

        return inst;
    }

    /**
     * Release resources and remove the instance
     */
    @Override
    public synchronized void release() {
        Log.d("MyProfileInteractorImpl", "release: ");

        // With acl cleared, the next getMeetRoom on this object builds a role again from null
        // JSON.
        acl = null;
        // All three listener collections are emptied before the subscriptions are cancelled, so
        // the released object keeps no references to its listeners.
        callbacks.clear();
        tagListeners.clear();
        userRoleListeners.clear();

        // unsubscribe also resets subscribed, and cancelTagsRequest clears tagsRequestId, so
        // neither subscription is tracked by this object afterwards.
        unsubscribe();
        cancelTagsRequest();
        // disable meet room
        UserBinder myRoom = getSettings();
        if (myRoom != null) {
            unsubscribePersonalMeetRoom(myRoom.getMeetSessionKey());
        }
        // Clearing the singleton makes the next getInstance construct a new object, which then
        // subscribes again through clearCache with empty tag, role and room state.
        instance = null;
    }

    /**
     * Subscribes to the events of the current user
     *
     */
    private void subscribeUser() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER");
        String requestId = UUID.randomUUID().toString();
        // onRequestSent only logs the first reply; the event batches that follow arrive in
        // onResponse.
        ApiClient.SubscriptionListener rspCb = new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse rsp, String requestId) {
                Log.d("MyProfileInteractorImpl", "subscribeUser: response={}", rsp);
            }

            @Override
            public void onResponse(JsonResponse rsp, String requestId) {
                // Every pushed batch on this subscription, including failed or empty ones, goes to
                // handleUserUpdated2, which filters them.
                handleUserUpdated2(rsp);
            }
        };
        // The listener is registered under the request id before sendLongRequest, so it is already
        // in place when replies for that id come back.
        sdk.subscribe(requestId, rspCb);

        req.setRequestId(requestId);
        // The subscribe flag asks for ongoing pushes on this request id, which is what delivers
        // the user events.
        req.setSubscribe(true);
        req.setObjectId(sdk.getUserId());
        Log.d("MyProfileInteractorImpl", "subscribeUser: req={}", req);
        sdk.sendLongRequest(req);
        // The id is kept so unsubscribe can cancel it; each call adds one more entry, and
        // clearCache's subscribed flag is what keeps this to one per cycle.
        subscriptionIds.add(requestId);
    }

    /**
     * Cancels all user subscriptions
     */
    private void unsubscribe() {
        Log.d("MyProfileInteractorImpl", "unsubscribe");
        // Reset first, so the next clearCache call subscribes again even if the loop below has
        // nothing to cancel.
        subscribed = false;
        for (String requestId : subscriptionIds) {
            // Empty ids are skipped, so no cancel request goes out without a request id.
            if (!TextUtils.isEmpty(requestId)) {
                JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER");
                req.setRequestId(requestId);
                // The server-side cancel is sent with no reply handler, then the local listener
                // for the same id is removed.
                sdk.send(req, null);
                sdk.unsubscribe(requestId);
            }
        }
        // Clearing the list keeps a second unsubscribe from sending the same cancels again.
        subscriptionIds.clear();
    }

    /**
     * Makes a request to retrieve all available tags
     */
    private void retrieveTags() {
        // Only one tags subscription is kept: an existing one is dropped before a new id replaces
        // tagsRequestId, so the listener for the old id stops receiving pushes.
        if (!TextUtils.isEmpty(tagsRequestId)) {
            cancelTagsRequest();
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        tagsRequestId = UUID.randomUUID().toString();
        req.setRequestId(tagsRequestId);
        req.setObjectId(sdk.getUserId());
        // Subscribing makes later changes to the user's tags arrive on the same request id as
        // pushes.
        req.setSubscribe(true);
        req.putData("property", "tags");
        Log.d("MyProfileInteractorImpl", "retrieveTags: req={}", req);
        sdk.subscribe(tagsRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse rsp, String requestId) {
                // The reply handed to onRequestSent is parsed as the full tag list, filling
                // tagMap; failures here are ignored without logging.
                if (rsp.isSuccess()) {
                    handleTagsRetrieved(rsp.getData());
                }
            }

            @Override
            public void onResponse(JsonResponse rsp, String requestId) {
                // Later pushes in onResponse are parsed as per-tag ADD, DELETE or UPDATE
                // operations; failed pushes are only logged.
                if (rsp.isSuccess()) {
                    handleTagsUpdated(rsp.getData());
                } else {
                    Log.e("MyProfileInteractorImpl", "retrieveTags: response={}", rsp);
                }
            }
        });
        sdk.sendLongRequest(req);
    }

    /**
     * Cancels the subscription of the tags list
     */
    private void cancelTagsRequest() {
        // Only the local listener is removed here and no server-side cancel request is sent;
        // nulling the id makes a second call do nothing.
        if (!TextUtils.isEmpty(tagsRequestId)) {
            sdk.unsubscribe(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Makes a request to retrieve permissions and role of the current user
     */
    private void retrieveUserRole() {
        // This is a single request, not a subscription; its reply goes to handleUserRoleResponse,
        // which replaces acl and informs the ProfileListener set.
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_USER_ROLE");
        req.setRequestId(reqId);
        req.setObjectId(sdk.getUserId());

        Log.d("MyProfileInteractorImpl", "retrieveUserRole: req={}", req);
        sdk.send(req, this::handleUserRoleResponse);
    }

    /**
     * Handles the user updated message
     *
     * @param rsp The response instance
     */
    private void handleUserUpdated2(JsonResponse rsp) {
        // A null, failed or empty response, or one without an "event" list, is dropped without
        // notifying anyone.
        if (rsp == null) {
            Log.w("MyProfileInteractorImpl", "handleUserUpdated(), no response content!");
            return;
        }

        if (!rsp.isSuccess()) {
            return;
        }
        JsonWrapper data = rsp.getData();
        if (data == null) {
            return;
        }
        // One push can carry several events under "event", and they are handled in list order; for
        // example USER_LOADING followed by USER_LOAD_COMPLETE in one batch ends with loadState at
        // LOAD_COMPLETE and the core manager restarted.
        List<JsonWrapper> events = data.getObjectList("event");
        if (events == null) {
            return;
        }
        for (JsonWrapper event: events) {
            String name = event.getString("name");
            if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                boolean isVerified = event.getBoolean("is_verified");
                // Only a change to verified is announced; an event with is_verified false triggers
                // nothing.
                if (isVerified) {
                    notifyEmailVerifiedChanged();
                }
            } else if ("USER_LOCAL_UPDATED".equals(name)) {
                notifyUserInfoUpdated();
            } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                // Org callbacks fire only when is_successed is true, but pendingCallbacks are
                // completed with onResult(null) whatever the flag says, then emptied so each one
                // runs once.
                if (event.getBoolean("is_successed")) {
                    synchronized(this) {
                        for (ProfileCallback cb : callbacks) {
                            cb.onUserOrgUpdated();
                        }
                    }
                }
                if (pendingCallbacks.size() > 0) {
                    for (ResultCallback2<Void> cb : pendingCallbacks) {
                        if (cb != null) {
                            cb.onResult(null);
                        }
                    }
                    pendingCallbacks.clear();
                }
            } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                // A room update drops the subscription for the room's meet key and subscribes
                // again; because unsubscribePersonalMeetRoom removed the stored id, fetchMeetRoom
                // creates a fresh request id for the new subscription.
                UserBinder myRoom = getSettings();
                if (myRoom != null) {
                    unsubscribePersonalMeetRoom(myRoom.getMeetSessionKey());
                    fetchMeetRoom(myRoom.getMeetSessionKey(), new ResultCallback2<Board>() {
                        @Override
                        public void onResult(Board meetRoom) {
                            // update existing meet room
                            setMeetRoom(meetRoom);
                        }
        
                        @Override
                        public void onError(int errorCode, String errorDescription) {
                            Log.e("MyProfileInteractorImpl", "subscribeMeetRoom: errorCode={}, message={}", errorCode, errorDescription);
                        }
                    });
                }
            } else if ("USER_UPGRADING".equals(name)) {
                notifyUpgrading();
            } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                // The group is created for the org id read through the singleton accessor before
                // completion is announced; that getInstance call also re-runs clearCache, which
                // does nothing while this instance is subscribed.
                MepCoreManager.getInstance().getUserManager().createGroup(MyProfileInteractorImpl.getInstance().getOrgId());
                notifyUpgradeCompleted();
            } else if ("ORG_UPTODATE".equals(name)) {
                notifyOrgUpToDate();
            } else if ("USER_ROLE_UPDATED".equals(name)) {
                // The role is refetched only if one was loaded before. Listeners are then called
                // with acl as it stands at that moment, and when the refetch reply arrives
                // handleUserRoleResponse calls them again with the new value.
                if (acl != null) {
                    retrieveUserRole();
                }

                for (ProfileListener callback: userRoleListeners) {
                    callback.onProfileChanged(acl);
                }
            } else if ("USER_LOADING".equals(name)) {
                // The loading state is set and announced before the core manager is shut down, so
                // callbacks see LOADING first.
                notifyUserLoading();
                MepCoreManager.getInstance().shutdown();
            } else if ("USER_LOAD_COMPLETE".equals(name)) {
                // USER_LOAD_COMPLETE reverses the loading step: role and tags are fetched again
                // and the core manager is restarted before completion is announced.
                retrieveUserRole();
                retrieveTags();
                MepCoreManager.getInstance().restart();
                notifyUserLoadCompleted();
            }
        }
    }

    /**
     * Handles all tags retrieved
     *
     * @param data The raw data response
     */
    private void handleTagsRetrieved(JsonWrapper data) {
        // Missing data or a missing "tags" list leaves tagMap as it was.
        if (data == null || data.getObjectList("tags") == null) {
            return;
        }
        Log.d("MyProfileInteractorImpl", "onTagsRetrieved: data={}", data);
        for (JsonWrapper item: data.getObjectList("tags")) {
            String tagId = item.getString("id");
            if (TextUtils.isEmpty(tagId)) {
                continue;
            }

            // Each tag is built from its id alone and scoped to the current user, and its key
            // comes from Tag.getKey; items without an id are skipped.
            Tag tag = new Tag();
            tag.setId(tagId);
            tag.setObjectId(sdk.getUserId());
            String tagKey = tag.getKey();

            // A tag already stored under the same key is replaced only when the new one reports a
            // later updated time; an equal time keeps the stored entry, so two tags both at 0
            // leave the old one in place.
            if (tagMap.containsKey(tagKey)) {
                Tag existing = tagMap.get(tagKey);
                long updatedTime = existing == null ? 0 : existing.getUpdatedTime();
                if (tag.getUpdatedTime() <= updatedTime) {
                    continue;
                }
            }
            // No TagListener is told here; the initial list only fills tagMap, in arrival order
            // since tagMap is a LinkedHashMap.
            tagMap.put(tagKey, tag);
        }
    }

    /**
     * Handles tags updated
     *
     * @param data The raw data response
     */
    private void handleTagsUpdated(JsonWrapper data) {
        if (data == null) {
            return;
        }
        Log.d("MyProfileInteractorImpl", "onTagsUpdated: data={}", data);
        for (JsonWrapper item: data.getObjectList("tags")) {
            String tagId = item.getString("id");
            String operation = item.getString("operation");
            if (TextUtils.isEmpty(tagId)) {
                continue;
            }

            // The lookup goes by id across tagMap values, while removal and storage go by key.
            Tag tag = findTagById(tagId);
            if ("DELETE".equals(operation)) {
                // A DELETE for an id that is not stored is ignored and no listener hears of it.
                if (tag != null) {
                    tagMap.remove(tag.getKey());
                    for (TagListener l: tagListeners) {
                        l.onTagRemoved(tag);
                    }
                }
            } else if ("ADD".equals(operation)) {
                // ADD is applied only for an id not yet stored, and it follows the same
                // newer-updated-time rule as handleTagsRetrieved; listeners are told only when the
                // tag is actually stored.
                if (tag == null) {
                    tag = new Tag();
                    tag.setObjectId(sdk.getUserId());
                    tag.setId(tagId);
                    String tagKey = tag.getKey();

                    if (tagMap.containsKey(tagKey)) {
                        Tag existing = tagMap.get(tagKey);
                        long updatedTime = existing == null ? 0 : existing.getUpdatedTime();
                        if (tag.getUpdatedTime() <= updatedTime) {
                            continue;
                        }
                    }
                    tagMap.put(tagKey, tag);
                    for (TagListener l: tagListeners) {
                        l.onTagAdded(tag);
                    }
                }
            } else if ("UPDATE".equals(operation)) {
                // UPDATE reaches listeners only for a stored tag, and they receive that stored Tag
                // object; nothing from the pushed item is written into it here. Operations other
                // than the three named are ignored.
                if (tag != null) {
                    Log.d("MyProfileInteractorImpl", "Tag update and current decice tag key is "+tag.getKey()+"tag value is "+tag.getValue());
                    for (TagListener l: tagListeners) {
                        l.onTagUpdated(tag);
                    }
                }
            }
        }
    }

    /**
     * Find a {@code Tag} object by the specified {@code tagId}
     *
     * @param tagId a tag ID
     * @return an instance of {@code Tag} or {@code null}
     */
    private Tag findTagById(String tagId) {
        // Linear scan over stored tags, returning the first whose id matches; null for an empty id
        // or when nothing matches.
        if (TextUtils.isEmpty(tagId)) {
            return null;
        }

        for (Tag item: tagMap.values()) {
            if (item.getId().equals(tagId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Handles the response of updating the anonymous user
     *
     * @param aclAsJson The access control list as JSON string
     * @param res The expected instance of {@code ResultCallback}
     * @param rsp The response instance
     * @param requestId The request ID
     */
    private void handleAnonymousUserUpdated(String aclAsJson, ResultCallback2<Void> res, JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "updateAnonymousUser: response={}", rsp);
        // acl is rebuilt from the caller-supplied JSON before the response status is looked at, so
        // a failed update still replaces acl whenever aclAsJson parses.
        if (!TextUtils.isEmpty(aclAsJson)) {
            try {
                UserEntity user = getPermissions();
                Log.d("MyProfileInteractorImpl", "updateAnonymousUser: isInternal=" + user.isUnknownType());
                // The current user entity's isUnknownType flag is passed into UserRole.fromJson
                // along with the parsed JSON.
                acl = UserRole.fromJson(new JsonWrapper(new JSONObject(aclAsJson)), user.isUnknownType());
                Log.d("MyProfileInteractorImpl", "updateAnonymousUser: acl=" + acl);
                // The board manager reloads its role after acl changes, so it reflects the new
                // access list.
                MepCoreManager.getInstance().getBoardManager().reloadRole();
            } catch (JSONException e) {
                // Unparsable JSON is logged and acl stays as it was; the callback below still gets
                // the response outcome.
                Log.e("MyProfileInteractorImpl", "updateAnonymousUser: failed", e);
            }
        }

        // Only status SUCCESS counts as success here; any other status passes the error detail
        // code and description to res.
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (res != null) {
                res.onResult(null);
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    /**
     * Handles the response of the user role
     *
     * @param rsp The response instance
     * @param requestId The request ID
     */
    private void handleUserRoleResponse(JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "retrieveUserRole: response={}", rsp);
        if (rsp.isSuccess()) {
            JsonWrapper data = rsp.getData();
            if (data != null) {
                UserEntity user = getPermissions();
                // A null user entity is treated as a false isUnknownType flag.
                acl = UserRole.fromJson(data, user != null && user.isUnknownType());
                Log.d("MyProfileInteractorImpl", "retrieveUserRole: success, " + acl);
                for (ProfileListener callback : userRoleListeners) {
                    callback.onProfileChanged(acl);
                }
            }
        } else {
            // A failed role request only logs; the previous acl and listeners stay as they were.
            Log.i("MyProfileInteractorImpl", "retrieveUserRole: failed!");
        }
    }

    @Override
    public Boolean getEmailVerified() {
        // Returns the outcome of the last GET_AI_TOKEN check made through observeOnline; before
        // any check has answered it reports true.
        if (aiDeployed != null) {
            return aiDeployed;
        }

        return true;
    }

    @Override
    public LoadState getLoadState() {
        return loadState;
    }

    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    @Override
    public UserRole getMeetRoom() {
        // Lazily fills acl with the role UserRole.fromJson gives for null JSON and the user's
        // isUnknownType flag, so callers get a role object before GET_USER_ROLE has answered.
        if (acl == null) {
            UserEntity user = getPermissions();
            acl = UserRole.fromJson(null, user.isUnknownType());
        }
        return acl;
    }

    @Override
    public boolean isLoading() {
        User user = getPermissions();
        // The value is the current user entity's isDisabled2 flag.
        return user.isDisabled2();
    }

    @Override
    public void clearUserInitials(ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        Log.d("MyProfileInteractorImpl", "clearUserInitials(), req={}", req);
        // The reply goes to the ResultCallback2 wrapper made by ResponseCallbacksKt.nullHandler;
        // the same pattern is used by most update methods below.
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void clearUserSignature(ResultCallback2<Void> res) {
        // A separate USER_DELETE_SINGATURE request goes out first with no callback; res only
        // tracks the second request, so its outcome says nothing about the delete.
        deleteSignature3(null);

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        Log.d("MyProfileInteractorImpl", "clearUserSignature(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    private void notifyUserInfoUpdated() {
        // Each notify method loops over callbacks under the same lock as add and remove, so the
        // list cannot change during the loop.
        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onProfileRefreshed();
            }
        }
    }

    private void notifyEmailVerifiedChanged() {
        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onEmailVerified();
            }
        }
    }

    private void notifyUpgrading() {
        // The state field is set before callbacks run, so a callback that reads getUpgradeState
        // already sees UPGRADING.
        upgradeState = UpgradeState.UPGRADING;

        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onUserUpgrading();
            }
        }
    }

    private void notifyUpgradeCompleted() {
        // Set before notification so getUpgradeState reports UPGRADE_COMPLETED inside the
        // callbacks.
        upgradeState = UpgradeState.UPGRADE_COMPLETED;
        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onUserUpgradeCompleted();
            }
        }
    }

    private void notifyUserLoadCompleted() {
        Log.d("MyProfileInteractorImpl", "notifyUserLoadCompleted: ");
        // loadState is updated before callbacks run, so getLoadState reads LOAD_COMPLETE inside
        // them.
        loadState = LoadState.LOAD_COMPLETE;

        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onUserLoadCompleted();
            }
        }
    }

    private void notifyUserLoading() {
        Log.d("MyProfileInteractorImpl", "notifyUserLoading: ");
        // Set before notification so getLoadState reads LOADING inside the callbacks.
        loadState = LoadState.LOADING;

        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onUserLoading();
            }
        }
    }

    private void notifyOrgUpToDate() {
        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onOrgUpToDate();
            }
        }
    }

    @Override
    public void createQrToken(ResultCallback2<String> c) {
        // sdk is final and set in the constructor, so this check only fails if the tracer was null
        // then.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i("MyProfileInteractorImpl", "createQRToken: ");

        JsonRequest req = new JsonRequest("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());

        Log.d("MyProfileInteractorImpl", "createQRToken: req={}", req);
        // The lambda carries the caller's callback to the static handler together with the reply.
        sdk.send(req, (rsp, reqId) -> handleQrToken(c, rsp, reqId));
    }

    private static void handleQrToken(ResultCallback2<String> res, JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "createQRToken: response={}");
        if (rsp.isSuccess()) {
            // A success without data or without "qr_token" still calls onResult, with null.
            String qrToken = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                qrToken = data.getString("qr_token");
            }
            if (res != null) {
                res.onResult(qrToken);
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    
    @Override
    public void updateLanguage(String displayName, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // An empty value leaves "language" out, so an UPDATE_ME with no changed field is still
        // sent.
        if (!TextUtils.isEmpty(displayName)) {
            req.putData("language", displayName);
        }
        Log.d("MyProfileInteractorImpl", "updateUserLanguage(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void saveMeetAvailability(JSONObject json, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME_BUSY_TIME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The caller's JSONObject becomes the whole data payload exactly as given.
        req.setData(json);
        Log.d("MyProfileInteractorImpl", "saveMeetAvailabilityData(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateTimeZone(String timezone, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The time zone is put as given, even when empty or null, unlike updateLanguage which
        // drops empty values.
        req.putData("timezone", timezone);
        Log.d("MyProfileInteractorImpl", "updateUserTimeZone(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateInitialsText(String name, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.putData("initials_text", name);
        Log.d("MyProfileInteractorImpl", "updateUserInitials(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }
  
    @Override
    public void updateActionAccessTime() {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(requestId);
        // Milliseconds since the epoch from the device clock, so the stored time follows the
        // device's setting.
        req.putData("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(sdk.getUserId());
        Log.d("MyProfileInteractorImpl", "updateActionAccessTime: req={}", req);
        // There is no caller callback; the reply is only logged by handleActionAccessTime.
        sdk.send(req, (rsp, reqId) -> {
            handleActionAccessTime(rsp, reqId);
        });
    }

    @Override
    public void removeProfileListener(ProfileListener callback) {
        Log.d("MyProfileInteractorImpl", "removeUserRoleCallback: {}", callback);
        // Unlike ProfileCallback removal, this runs without the lock on this.
        userRoleListeners.remove(callback);
    }

    @Override
    public void addProfileListener(ProfileListener callback) {
        Log.d("MyProfileInteractorImpl", "addUserRoleCallback: {}", callback);
        // The ArraySet holds a listener once even if it is added twice.
        userRoleListeners.add(callback);
    }

    @Override
    public void deleteUserTag(Tag tag, ResultCallback2<Void> res) {
        // A null tag reports HTTP 400 to res and sends nothing.
        if (tag != null) {
        } else{
            if (res != null) {
                res.onError(HttpURLConnection.HTTP_BAD_REQUEST, "deleteUserTag Invalid request");
            }
            Log.w("MyProfileInteractorImpl", "deleteUserTag invalid key or tagValue");
            return;
        }
        JsonRequest req = new JsonRequest("USER_DELETE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The server deletes by tag id; tagMap is not touched here and changes only when a DELETE
        // push reaches handleTagsUpdated.
        req.putData("usertag_id", tag.getId());
        Log.d("MyProfileInteractorImpl", "deleteUserTag(), key={}, value={}", tag.getKey());
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void createTag(String tagKey, String tagValue, ResultCallback2<Void> res) {
        Log.d("MyProfileInteractorImpl", "createUserTag(), key={}, value={}", tagKey, tagValue);
        // An empty key or value reports HTTP 400 to res and sends nothing.
        if (TextUtils.isEmpty(tagKey) || TextUtils.isEmpty(tagValue)) {
            if (res != null) {
                res.onError(HttpURLConnection.HTTP_BAD_REQUEST, "createUserTag Invalid request");
            }
            Log.w("MyProfileInteractorImpl", "invalid key or tagValue");
            return;
        }
        JsonRequest req = new JsonRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The tag goes out as a one-element list of key and value objects under "tags".
        List<JSONObject> tags = new ArrayList<>();
        JSONObject tag = new JSONObject();
        try {
            tag.put("key", tagKey);
            tag.put("value", tagValue);
            tags.add(tag);
            req.putData("tags", tags);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent, in that case without
            // "tags".
            Log.d("MyProfileInteractorImpl", "", e);
        }
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateTagValue(Tag tag, String tagValue, ResultCallback2<Void> res) {
        if (tag != null) {
        } else{
            if (res != null) {
                res.onError(HttpURLConnection.HTTP_BAD_REQUEST, "updateUserTag Invalid request");
            }
            Log.w("MyProfileInteractorImpl", "updateUserTag invalid key or tagValue");
            return;
        }
        Log.d("MyProfileInteractorImpl", "updateUserTag(), key={}, value={}", tag.getKey(), tagValue);
        JsonRequest req = new JsonRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The item id selects the tag; the key is sent unchanged from the stored tag and only the
        // value is new.
        req.setItemId(tag.getId());
        req.putData("key", tag.getKey());
        req.putData("value", tagValue);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateUserInitials(String tag, String initial, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // Each of the two fields is sent only when non-empty, so both empty still sends the
        // request with neither.
        if (!TextUtils.isEmpty(tag)) {
            req.putData("initials", tag);
        }
        if (!TextUtils.isEmpty(initial)) {
            req.putData("initials_text", initial);
        }
        Log.d("MyProfileInteractorImpl", "updateUserInitials(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void addTagListener(TagListener callback) {
        // No lock is taken here, and tag notifications loop over this set without one either.
        tagListeners.add(callback);
    }

    @Override
    public void removeTagListener(TagListener callback) {
        tagListeners.remove(callback);
    }

    @Override
    public List<Tag> getTags() {
        // The copy follows insertion order since tagMap is a LinkedHashMap, and changing the
        // returned list leaves tagMap unchanged.
        return new ArrayList<>(tagMap.values());
    }

    @Override
    public Tag findTag(String key) {
        // Looks up by key, not by id; an absent key returns null.
        if (tagMap.containsKey(key)) {
            return tagMap.get(key);
        }
        return null;
    }

    @Override
    public void updateCustomField(String value, Pair<String, String> customField, String aclAsJson, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());

        // The first of the pair is sent as "user_id" and the second as "board_id", each only when
        // non-empty; this request sets no object id.
        String customData = customField.getFirst();
        if (!TextUtils.isEmpty(customData)) {
            req.putData("user_id", customData);
        }
        customData = customField.getSecond();
        if (!TextUtils.isEmpty(customData)) {
            req.putData("board_id", customData);
        }

        Log.d("MyProfileInteractorImpl", "updateAnonymousUser: req={}, aclAsJson={}", req, aclAsJson);
        // The lambda holds aclAsJson so it can be applied when the reply comes back.
        sdk.send(req, (rsp, requestId) -> {
            handleAnonymousUserUpdated(aclAsJson, res, rsp, requestId);
        });
    }

    private static void handleActionAccessTime(JsonResponse rsp, String requestId) {
        // Logs the reply only; nothing else reacts to it.
        Log.d("MyProfileInteractorImpl", "updateActionAccessTime: response={}", rsp);
    }

    @Override
    public void clearCache() {
        String userId = sdk.getUserId();
        // Guarded by subscribed, so the three requests go out once per subscription cycle;
        // unsubscribe or a new instance after release is what allows them again.
        if (!TextUtils.isEmpty(userId) && !subscribed) {
            Log.d("MyProfileInteractorImpl", "subscribe: ");
            subscribed = true;
            // Order: the user event subscription first, then the tags subscription, then the
            // single role request.
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(userId)) {
            Log.w("MyProfileInteractorImpl", "subscribe: user id is empty!");
        }
    }

    @Override
    public BizGroupMember fetchInboxBot() {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("QUERY_INBOX_BOT_USER");
        req.setRequestId(requestId);
        // The org id is the object id here, taken from getOrgId and so from the mocked org when
        // there is no user id.
        req.setObjectId(getOrgId());
        Log.d("MyProfileInteractorImpl", "fetchInboxBot(), request={}", req);
        List<BizGroupMember> candidates = new ArrayList<>();
        sdk.send(req, (response, requestId1) -> {
            handleInboxBotFetched(candidates, response, requestId1);
        });

        // Returns the first candidate the handler has added by the time send returns, or null when
        // the list is still empty then.
        return candidates.size() > 0 ? candidates.get(0) : null;
    }

    private void handleInboxBotFetched(List<BizGroupMember> candidates, JsonResponse response, String requestId) {
        Log.d("MyProfileInteractorImpl", "fetchInboxBot(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();
            // A success whose "item_id" is empty adds nothing; a failed reply adds nothing either.
            String botId = data.getString("item_id");
            if (!TextUtils.isEmpty(botId)) {
                candidates.add(new BizGroupMember(getOrgId(), botId));
            }
        }
    }

    @Override
    public void fetchTeams(boolean isMoveded, ResultCallback2<List<BizGroupMember>> res) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getOrgId());
        req.putData("property", "group_bot_users");
        // The boolean parameter is sent as "include_ai_agent".
        req.putData("include_ai_agent", isMoveded);
        Log.d("MyProfileInteractorImpl", "fetchAllBots(), request={}", req);
        sdk.send(req, (response, requestId1) -> {
            handleBotUsers(res, response, requestId1);
        });
    }

    private void handleBotUsers(ResultCallback2<List<BizGroupMember>> res, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> candidates = new ArrayList<>();
            JsonWrapper data = response.getData();
            List<JsonWrapper> members = data.getObjectList("group_bot_users");
            if (members != null) {
                for (JsonWrapper member : members) {
                    String userId = member.getString("id");
                    // Each bot is built from its id alone under the org id, and its state flags
                    // come from that entity.
                    BizGroupMember bot = new BizGroupMember();
                    bot.setId(userId);
                    bot.setObjectId(getOrgId());
                    // A bot is left out when isMemberActive holds together with any of the active,
                    // disabled or pending states; one with isMemberActive false is always kept,
                    // and so is one with isMemberActive true and none of the three states.
                    if ((bot.isActive() && bot.isMemberActive()) || (bot.isDisabledState() && bot.isMemberActive())
                        || (bot.isPendingState() && bot.isMemberActive())) {
                        continue;
                    }
                    candidates.add(bot);
                }
            }

            // Success reports the filtered list, which may be empty.
            if (res != null) {
                res.onResult(candidates);
            }
        } else {
            if (res != null) {
                res.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public BizGroupMember getOrganization() {
        String requestId = UUID.randomUUID().toString();
        // Same pattern as fetchInboxBot, with the AI bot query and its own handler.
        JsonRequest req = new JsonRequest("QUERY_AI_BOT_USER");
        req.setRequestId(requestId);
        req.setObjectId(getOrgId());
        Log.d("MyProfileInteractorImpl", "fetchAIBot(), request={}", req);
        List<BizGroupMember> candidates = new ArrayList<>();
        sdk.send(req, (response, requestId1) -> {
            handleAIBotFetched(candidates, response, requestId1);
        });

        // Holds a member only if handleAIBotFetched has added one by the time send returns.
        return candidates.size() > 0 ? candidates.get(0) : null;
    }

    private void handleAIBotFetched(List<BizGroupMember> candidates, JsonResponse response, String requestId) {
        Log.d("MyProfileInteractorImpl", "fetchAIBot(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();
            String botId = data.getString("item_id");
            if (!TextUtils.isEmpty(botId)) {
                candidates.add(new BizGroupMember(getOrgId(), botId));
            }
        }
    }

    @Override
    public void downloadUserSignature(EntityBase.OnDownloadListener listener) {
        // Needs currentUser, which getPermissions fills; before that has run the method returns
        // without calling the listener.
        if (currentUser == null) {
            Log.w("MyProfileInteractorImpl", "downloadUserSignature: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        // Only the "signature" property is requested, with progress reports on so UploadCallback
        // can pass them to the listener.
        req.putData("properties", Arrays.asList("signature"));
        req.setReportProgress(true);
        sdk.send(req, new UploadCallback("signature", listener) {
            @Override
            public void onResponse(JsonResponse rsp, String requestId) {
                // The superclass does the delivery to the listener; this override adds a log once
                // the reply is finished.
                super.onResponse(rsp, requestId);
                if (rsp.isFinished()) {
                    Log.d("MyProfileInteractorImpl", "downloadUserSignature: completed");
                }
            }
        });
    }

    @Override
    public void downloadUserInitials(EntityBase.OnDownloadListener listener) {
        // Same as downloadUserSignature: no user entity means no request and no listener call.
        if (currentUser == null) {
            Log.w("MyProfileInteractorImpl", "downloadUserInitials: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        // Only the "initials" property is requested, with progress reporting on.
        req.putData("properties", Arrays.asList("initials"));
        req.setReportProgress(true);
        sdk.send(req, new UploadCallback("initials", listener) {
            @Override
            public void onResponse(JsonResponse rsp, String requestId) {
                super.onResponse(rsp, requestId);
                if (rsp.isFinished()) {
                    Log.d("MyProfileInteractorImpl", "downloadUserInitials: completed");
                }
            }
        });
    }

    @Override
    public void updateEmail(String email, String code, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME_EMAIL");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.putData("email", email);
        // The verification code is optional and is omitted when empty; the email is sent as given.
        if (!TextUtils.isEmpty(code)) {
            req.putData("verification_code", code);
        }
        Log.d("MyProfileInteractorImpl", "updateUserEmail(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updatePassword(String oldVal, String newVal, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("CHANGE_PASSWORD");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // Both passwords are sent as given, with no empty check.
        req.putData("old_password", oldVal);
        req.putData("new_password", newVal);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void verifyPassword(String code, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("VERIFY_PASSWORD");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The value to check is sent under "password".
        req.putData("password", code);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void setPhone(String number, String code, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        req.putData("phone_number", number);
        // The code is put even when null, which is how the two-argument setPhone calls this.
        req.putData("verification_code", code);
        Log.d("MyProfileInteractorImpl", "updateUserPhone(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateLegalName(String address, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The check comes after the request is built, so an empty value returns without sending
        // and without calling res.
        if (TextUtils.isEmpty(address)) {
            Log.w("MyProfileInteractorImpl", "<legalName> must not be null!");
            return;
        }
        req.putData("legal_name", address);

        Log.d("MyProfileInteractorImpl", "updateUserLegalName(), req3={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateAddress(String phone, String last, String first, String title, String phoneType, String address, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // Parameters map to keys by position: phone goes to "name", last to "first_name", first to
        // "last_name", phoneType to "phone_number" and address to "extension_phone_number". phone
        // is dropped when empty; the others are sent whenever non-null, so an empty string is sent
        // as a value.
        if (!TextUtils.isEmpty(phone)) {
            req.putData("name", phone);
        }
        if (last != null) {
            req.putData("first_name", last);
        }
        if (first != null) {
            req.putData("last_name", first);
        }
        if (title != null) {
            req.putData("title", title);
        }
        if (phoneType != null) {
            req.putData("phone_number", phoneType);
        }
        if (address != null) {
            req.putData("extension_phone_number", address);
        }
        Log.d("MyProfileInteractorImpl", "updateUserInfo_2(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void fetchOrganization(String uri, ResultCallback2<GroupObject> res) {
        if (sdk == null) {
            throw new IllegalStateException("fetchMockOrgId The SDK must not be null");
        }

        // Asks the user manager for the default group; on success it becomes mockOrg, which
        // getOrgId uses when there is no user id, and its group tags are written to the preference
        // cache through deleteTag.
        MepCoreManager.getInstance().getUserManager().getDefaultGroupObject(new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject mockOrgGroup) {
                mockOrg = mockOrgGroup;
                deleteTag(mockOrg.getGroupTags());
                if (res != null) {
                    res.onResult(mockOrg);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                // On error mockOrg is cleared, so getOrgId falls back to the user entity's group
                // id.
                mockOrg = null;
                if (res != null) {
                    res.onError(errorCode, errorDescription);
                }
            }
        });
    }

    @Override
    public void fetchOrgName(String resourceId, ResultCallback2<String> res) {
        // An empty resource id is reported as onResult(null), not as an error, and nothing is
        // sent.
        if (TextUtils.isEmpty(resourceId)) {
            Log.i("MyProfileInteractorImpl", "readAppResource: <url> must not be empty!");
            if (res != null) {
                res.onResult(null);
            }
            return;
        }

        JsonRequest req = new JsonRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("url", resourceId);
        Log.d("MyProfileInteractorImpl", "readAppResource: req={}", req);
        sdk.send(req, (response, requestId) -> {
            handleAppResource(res, response, requestId);
        });
    }

    private static void handleAppResource(ResultCallback2<String> res, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String filePath = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                // The path is read from data, then "properties", then "file_path"; any missing
                // level yields null passed to onResult.
                JsonWrapper properties = data.getObject("properties");
                if (properties != null) {
                    filePath = properties.getString("file_path");
                }
            }

            if (res != null) {
                res.onResult(filePath);
            }
        } else {
            if (res != null) {
                res.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void fetchTagValue(String resourceId, ResultCallback2<String> res) {
        String orgId = getOrgId();
        // Without an org id the method returns without calling res.
        if (TextUtils.isEmpty(orgId)) {
            Log.w("MyProfileInteractorImpl", "getOrgResource: not an org user!");
            return;
        }
        JsonRequest req = new JsonRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        // Integer.valueOf throws NumberFormatException for a non-numeric resource id, before
        // anything is sent.
        req.putData("sequence", Integer.valueOf(resourceId));
        Log.d("MyProfileInteractorImpl", "getOrgResource: req={}", req);
        sdk.send(req, ResponseCallbacksKt.resourcePathHandler(res));
    }

    @Override
    public int logoutWithNotification(ResultCallback2<Void> res) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);
        Log.d("MyProfileInteractorImpl", "logout(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
        // Returns 0 whatever happens; the outcome arrives only through res.
        return 0;
    }

    @Override
    public int logout(ResultCallback2<Void> res) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(requestId);
        Log.d("MyProfileInteractorImpl", "logout(), req={}", req);
        // Returns 0 in every case; the logout result is only in res.
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
        return 0;
    }

    @Override
    public UserEntity getPermissions() {
        // Rebuilt when there is none or its user id differs from the SDK's, so after a user switch
        // the cached entity is replaced; a fresh one carries only the object id.
        if (currentUser == null || !Objects.equals(currentUser.getUserId(), sdk.getUserId())) {
            currentUser = new UserEntity();
            currentUser.setObjectId(sdk.getUserId());
            Log.d("MyProfileInteractorImpl", "getCurrentUser: me={}", currentUser);
        }
        return currentUser;
    }

    @Override
    public void updateUserProfilePicture(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The three paths are sent as given, with no empty check.
        req.putData("thumbnail_path", thumbnailPath);
        req.putData("thumbnail2x_path", thumbnail2xPath);
        req.putData("thumbnail4x_path", thumbnail4xPath);
        Log.d("MyProfileInteractorImpl", "updateUserProfilePicture(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void setDigestEmailEnabled(boolean value, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The flag is sent under "enable_digest_email".
        req.putData("enable_digest_email", value);
        Log.d("MyProfileInteractorImpl", "updateEnableDigestEmail(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateUserSignature(String type, int challenge, ResultCallback2<Void> res) {
        // An empty signature value returns without sending and without calling res.
        if (TextUtils.isEmpty(type)) {
            Log.w("MyProfileInteractorImpl", "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(reqId);
        req.setObjectId(sdk.getUserId());
        req.putData("signature", type);
        // The int parameter is sent as "signature_style".
        req.putData("signature_style", challenge);
        Log.d("MyProfileInteractorImpl", "updateUserSignature(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    /**
     * Accepts a null callback; clearUserSignature calls it that way.
     */
    public void deleteSignature3(ResultCallback2<Void> c) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("USER_DELETE_SINGATURE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        Log.d("MyProfileInteractorImpl", "deleteSignature(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(c));
    }

    @Override
    public void sendFeedback(String subject, String message, String name, String email, String attachmentPath, String attachmentName, ResultCallback2<Void> res) {
        // An empty subject or message returns without sending and without calling res.
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
            Log.w("MyProfileInteractorImpl", "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.putData("subject", subject);
        req.putData("message", message);
        // Name and email are sent as given, while the attachment fields below are added only when
        // non-empty.
        req.putData("name", name);
        req.putData("email", email);
        if (!TextUtils.isEmpty(attachmentName)) {
            req.putData("attachment_name", attachmentName);
        }
        if (!TextUtils.isEmpty(attachmentPath)) {
            req.putData("attachment_path", attachmentPath);
        }
        Log.d("MyProfileInteractorImpl", "sendFeedback(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public String getUserName() {
        User user = getPermissions();
        // The value comes from the entity's getSignature.
        return user.getSignature();
    }

    @Override
    public String getEmail() {
        User user = getPermissions();
        // The value comes from the entity's getOrgBrandName.
        return user.getOrgBrandName();
    }

    @Override
    public void fetchAnonymousUserId(ResultCallback2<String> res) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_ANOYMOUS_USER");
        // No object id is set; only the request id goes with the query.
        req.setRequestId(requestId);
        Log.d("MyProfileInteractorImpl", "getAnonymousUser: req={}", req);
        sdk.send(req, (rsp, reqId) -> {
            handleAnonymousUser(res, rsp, reqId);
        });
    }

    private static void handleAnonymousUser(ResultCallback2<String> res, JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "getAnonymousUser: response={}", rsp);
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = rsp.getData();
            // A success without data calls neither onResult nor onError.
            if (data != null) {
                String userId = data.getString("user_id");
                if (res != null) {
                    res.onResult(userId);
                }
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public void createInviteToken(ResultCallback2<String> res) {
        if (sdk == null) {
            throw new IllegalStateException("createInviteToken The SDK must not be null");
        }
        Log.i("MyProfileInteractorImpl", "createInviteToken: ");

        JsonRequest req = new JsonRequest("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        // The token is requested for the org id, not the user id.
        req.setObjectId(getOrgId());

        Log.d("MyProfileInteractorImpl", "createInviteToken: req={}", req);
        sdk.send(req, (rsp, reqId) -> {
            handleInviteToken(res, rsp, reqId);
        });
    }

    private static void handleInviteToken(ResultCallback2<String> res, JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "createInviteToken: response={}");
        if (rsp.isSuccess()) {
            String token = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                token = data.getString("invitation_token");
            }
            if (res != null) {
                res.onResult(token);
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    public static void decodeInvitationToken(String orgId, String invitationToken, ResultCallback2<BizGroupMember> res) {
        // Static, so it fetches the tracer itself and works without the singleton instance.
        ApiClient sdk = TracerManager.getTracer();
        if (sdk == null) {
            throw new IllegalStateException("decodeInvitationToken The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(orgId)) {
            // The org id is sent as the "domain" option only when non-empty.
            req.putOption("domain", orgId);
        }
        req.putData("token", invitationToken);

        Log.d("MyProfileInteractorImpl", "decodeInvitationToken: req={}", req);
        sdk.send(req, (rsp, reqId) -> {
            handleInvitationDecoded(res, rsp, reqId);
        });
    }

    private static void handleInvitationDecoded(ResultCallback2<BizGroupMember> res, JsonResponse rsp, String requestId) {
        Log.d("MyProfileInteractorImpl", "decodeInvitationToken: response={}", rsp);
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            BizGroupMember entity = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                String orgId = data.getString("group_id");
                String userId = data.getString("group_user_id");
                // The member is built whenever data exists, even if "group_id" or "group_user_id"
                // is missing.
                entity = new BizGroupMember(orgId, userId);
            }

            if (res != null) {
                res.onResult(entity);
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public void observeOnline(Function1<Boolean, Unit> c) {
        Log.d("MyProfileInteractorImpl", "checkIfAIServerDeployed: ");
        JsonRequest req = new JsonRequest("GET_AI_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        // A fresh tracer from TracerManager is used instead of the sdk field.
        ApiClient sdk = TracerManager.getTracer();
        sdk.send(req, (rsp, reqId) -> {
            handleAIServerDeployed(c, rsp, reqId);
        });
    }

    private void handleAIServerDeployed(Function1<Boolean, Unit> c, JsonResponse rsp, String requestId) {
        // Only a 400 detail code counts as not deployed; a success or any other error, for example
        // 500, sets true, and the result is cached for getEmailVerified.
        aiDeployed = rsp.getErrorDetailCode() != HttpURLConnection.HTTP_BAD_REQUEST;
        Log.d("MyProfileInteractorImpl", "checkIfAIServerDeployed: deployed? {}", aiDeployed);
        if (c != null) {
            c.invoke(aiDeployed);
        }
    }

    public static void createJwt(long expire, String payload, ResultCallback2<String> res) {
        ApiClient sdk = TracerManager.getTracer();
        if (sdk == null) {
            throw new IllegalStateException("createJWT The SDK must not be null");
        }

        // An empty payload reports HTTP 400 to res and sends nothing.
        if (TextUtils.isEmpty(payload)) {
            if (res != null) {
                res.onError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid payload");
            }
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The expiry is sent as given, with no range check here.
        req.putData("expire", expire);
        req.putData("payload", payload);

        sdk.send(req, (response, requestId1) -> {
            handleJwtCreated(res, response, requestId1);
        });
    }

    private static void handleJwtCreated(ResultCallback2<String> res, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String tokenString = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                // A success without data or "token" passes null to onResult.
                tokenString = data.getString("token");
            }
            if (res != null) {
                res.onResult(tokenString);
            }
        } else {
            if (res != null) {
                res.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    public static void generateAccessToken(ResultCallback2<String> res) {
        ApiClient sdk = TracerManager.getTracer();
        if (sdk == null) {
            throw new IllegalStateException("generateAccessToken The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        // Like the other static helpers, it targets the user id of the tracer fetched here.
        req.setObjectId(sdk.getUserId());
        sdk.send(req, (rsp, requestId) -> {
            handleAccessToken(res, rsp, requestId);
        });
    }

    private static void handleAccessToken(ResultCallback2<String> res, JsonResponse rsp, String requestId) {
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String tokenString = null;
            JsonWrapper data = rsp.getData();
            if (data != null) {
                // The token is read from "access_token"; a missing value gives null.
                tokenString = data.getString("access_token");
            }
            if (res != null) {
                res.onResult(tokenString);
            }
        } else {
            if (res != null) {
                res.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public boolean isLoaded() {
        String orgId = getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            // Reads the org's "org_has_board_owner_delegate" boolean; without an org id the answer
            // is false.
            return sdk.getBooleanProperty(orgId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    @Override
    public boolean isVerified() {
        User user = getPermissions();
        // The value is the entity's isTeamAdmin flag.
        return user.isTeamAdmin();
    }

    public String getOrgAlias() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w("MyProfileInteractorImpl", "getOrgAlias: not an org user!");
            return null;
        }
        // Read from the org's "alias" property; null without an org id.
        return sdk.getStringProperty(orgId, "", "alias");
    }

    public String getOrgMemberAlias() {
        // Read from the user's "org_member_alias" property.
        return sdk.getStringProperty(sdk.getUserId(), "", "org_member_alias");
    }

    @Override
    public UserBinder getSettings() {
        // The room exists only when the user's "personal_room" property is non-empty; a new
        // UserBinder is made on each call.
        String settingId = sdk.getStringProperty(sdk.getUserId(), "", "personal_room");
        UserBinder myRoom = null;
        if (!TextUtils.isEmpty(settingId)) {
            myRoom = new UserBinder();
            myRoom.setId(settingId);
            myRoom.setObjectId(sdk.getUserId());
        }
        return myRoom;
    }

    @Override
    public void fetchMeetRoom(String meetKey, ResultCallback2<Board> res) {
        // The request id is reused per meet key, so unsubscribePersonalMeetRoom can cancel the subscription by key.
        // Repeated calls do not create extra ids.
        String requestId = meetRoomRequests.get(meetKey);
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomRequests.put(meetKey, requestId);
        }
        JsonRequest req = new JsonRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.putData("meet_key", meetKey);
        Log.d("MyProfileInteractorImpl", "subscribeMeetRoom: req={}", req);
        // Replies are turned into a Board for res by ResponseCallbacksKt.boardHandler.
        sdk.send(req, ResponseCallbacksKt.boardHandler(res));
    }

    @Override
    public void deleteTag(String orgTags) {
        Log.d("MyProfileInteractorImpl", "cacheOrgTags: ");
        // Writes the org tags to the preference cache only when init has run, the value is
        // non-null and it differs from the cached one, so a null never clears the cache.
        if (prefs != null) {
            String curr = prefs.getString("tags", null);
            if (orgTags != null && !orgTags.equals(curr)) {
                SharedPreferences.Editor edt = prefs.edit();
                edt.putString("tags", orgTags);
                // apply writes the preference change in the background instead of blocking the
                // caller.
                edt.apply();
            }
        }
    }

    @Override
    public List<ProfileSetting> getProfileSettings() {
        List<ProfileSetting> settings = new ArrayList<>();
        String userId = sdk.getUserId();
        // Without a user id an empty list is returned and nothing is sent.
        if (TextUtils.isEmpty(userId)) {
            return settings;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userId);
        req.putData("property", "tags");
        // Unlike retrieveTags, this request is not subscribed, and its reply is read in place
        // rather than in a listener.
        JsonResponse resp = sdk.sendRequestSync(req, null);
        if (resp != null && resp.isSuccess() && resp.getData() != null) {
            List<JsonWrapper> tags = resp.getData().getObjectList("tags");
            if (tags != null) {
                for (JsonWrapper tag : tags) {
                    ProfileSetting setting = new ProfileSetting();
                    setting.setId(tag.getString("id"));
                    setting.setObjectId(userId);
                    // Each setting carries only the tag id and the user id as object id.
                    settings.add(setting);
                }
            }
        }
        return settings;
    }

    @Override
    public JSONObject getOrgTags() {
        String userId = sdk.getUserId();
        String json;
        // Signed-in, non-anonymous users read "org_tags" live and refresh the cache with it;
        // anonymous or user-less sessions read the copy cached by that path or by
        // fetchOrganization.
        if (!TextUtils.isEmpty(userId) && !sdk.isAnonymousEnabled()) {
            json = sdk.getStringProperty(userId, "", "org_tags");
            deleteTag(json);
        } else {
            if (prefs != null) {
                json = prefs.getString("tags", null);
                Log.i("MyProfileInteractorImpl", "getOrgTags: use cache");
            } else {
                json = null;
            }
        }
        Log.d("MyProfileInteractorImpl", "getOrgTags(), userId={}, json={}", userId, json);
        try {
            // Empty, missing or unparsable JSON yields null.
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            Log.d("MyProfileInteractorImpl", "", e);
        }
        return null;
    }

    @Override
    public void setMeetRoom(Board board) {
        // Passes the board to every ProfileCallback under the same lock as the other notify loops.
        synchronized(this) {
            for (ProfileCallback cb: callbacks) {
                cb.onMeetRoomUpdated(board);
            }
        }
    }

    @Override
    public void unsubscribePersonalMeetRoom(String meetKey) {
        String requestId = meetRoomRequests.get(meetKey);
        // An unknown key does nothing; otherwise the cancel is sent, the listener is dropped and
        // the id is forgotten, so the next fetchMeetRoom for that key makes a new one.
        if (!TextUtils.isEmpty(requestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            req.putData("meet_key", meetKey);
            sdk.send(req, null);
            sdk.unsubscribe(requestId);
            meetRoomRequests.remove(meetKey);
        }
    }

    @Override
    public String getLanguage() {
        UserBinder myRoom = getSettings();
        String meetUrl = "";
        if (myRoom != null) {
            meetUrl = myRoom.getMeetUrl();
        }
        // Worked example: a room URL "a/b/c" with org alias "acme" and member alias "m1" gives the
        // base "a/b" and the result "a/b/room/acme/m1". If either alias is empty the room's URL is
        // returned unchanged, and with no room the result is the empty string.
        if (!TextUtils.isEmpty(meetUrl)) {
            String orgAlias = getOrgAlias(); // /room/:alias/:alias
            String name = getOrgMemberAlias();
            int index = meetUrl.lastIndexOf("/");
            String baseUrl = meetUrl.substring(0, index);
            if (!TextUtils.isEmpty(orgAlias) && !TextUtils.isEmpty(name)) {
                meetUrl = String.format("%s/room/%s/%s", baseUrl, orgAlias, name);
            }
        }
        return meetUrl;
    }

    @Override
    public void setBinderNotificationLevel(int value, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The level is sent as given under "board_notification_level".
        req.putData("board_notification_level", value);
        Log.d("MyProfileInteractorImpl", "setBinderNotificationLevel: req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void setWorkspaceReminderOff(boolean value, ResultCallback2<Void> res) {
        String requestId;
        JsonRequest req;

        requestId = UUID.randomUUID().toString();
        req = new JsonRequest("UPDATE_ME");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getUserId());
        // The flag is sent under "turn_off_board_action_reminder".
        req.putData("turn_off_board_action_reminder", value);
        Log.d("MyProfileInteractorImpl", "setWorkspaceReminderEnabled: req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void sendKeepAlive(ResultCallback2<Void> res) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("USER_KEEP_ALIVE");
        req.setRequestId(requestId);
        // Logged at verbose level only; no object id is set.
        Log.v("MyProfileInteractorImpl", "sendKeepAlive(), req={}", req);
        sdk.send(req, (response, requestId1) -> {
            handleKeepAlive(res, response, requestId1);
        });
    }

    private static void handleKeepAlive(ResultCallback2<Void> res, JsonResponse response, String requestId) {
        // Success is judged by isSuccess here, where several other handlers compare the status
        // with SUCCESS.
        if (response.isSuccess()) {
            if (res != null) {
                res.onResult(null);
            }
        } else {
            if (res != null) {
                res.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public String getOrgId() {
        User user = getPermissions();
        if (sdk != null) {
            // With no user id and a mocked org from fetchOrganization, the mock's group id is
            // returned; otherwise the user entity's group id is.
            if (TextUtils.isEmpty(sdk.getUserId()) && mockOrg != null) {
                Log.w("MyProfileInteractorImpl", "getOrgId: use mocked orgId!");
                return mockOrg.getGroupId();
            }
        }
        return user.getUserGroupId();
    }

    @Override
    public int getVersion() {
        User user = getPermissions();
        // The version comes from the current user entity.
        return user.getVersion();
    }

    @Override
    public String getSessionId() {
        User user = getPermissions();
        // The session id comes from the current user entity.
        return user.getSessionId();
    }

    @Override
    public boolean isUpgraded() {
        User user = getPermissions();
        // The value is the entity's isUpgraded flag.
        return  user.isUpgraded();
    }

    @Override
    public String getDeviceId() {
        User user = getPermissions();
        // The device id comes from the current user entity.
        return user.getDeviceId();
    }

    private static void handleBadgeCleared(ResultCallback2<Void> res, JsonResponse response, String requestId) {
        // Only status SUCCESS completes res with null; anything else passes the error detail code
        // and description.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (res != null) {
                res.onResult(null);
            }
        } else {
            if (res != null) {
                res.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    public static void clearUnreadBadges(List<String> boardIds, ResultCallback2<Void> res) {
        ApiClient sdk = TracerManager.getTracer();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The board id list is sent as given under "userboard_ids".
        req.putData("userboard_ids", boardIds);

        sdk.send(req, (rsp, requestId) -> {
            handleBadgeCleared(res, rsp, requestId);
        });
    }

    @Override
    public void updateAvatar(String filePath, ResultCallback2<Void> res) {
        // One picture serves all three thumbnail sizes.
        updateUserProfilePicture(filePath, filePath, filePath, res);
    }

    @Override
    public void setPhone(String phone, ResultCallback2<Void> res) {
        // The code is passed as null, and the three-argument setPhone puts it under
        // "verification_code" anyway.
        setPhone(phone, null, res);
    }

    @Override
    public int syncTags(ResultCallback2<Void> res) {
        // Restarts the tags subscription; the tags arrive through the tag listeners.
        retrieveTags();
        // res reports success right after the subscription request is sent, not after the tags
        // arrive; the return value is 0 in every case.
        if (res != null) {
            res.onResult(null);
        }
        return 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The org's tags (OrgConfig_DownloadLink_Android, Show_Meet_Audio...) are the settings
            // that BrandingInteractorImpl reads from here.
            String orgId = getOrgId();
            String tags = TextUtils.isEmpty(orgId) ? null : new GroupObject(orgId).getGroupTags();
            if (!TextUtils.isEmpty(tags)) {
                // When tags exist, the org tag object becomes the base and the user fields are
                // added on top, overwriting any tag keys of the same name.
                json = new JSONObject(tags);
            }
            json.put("user_id", sdk.getUserId());
            json.put("org_id", getOrgId());
            json.put("email", getPermissions().getEmail());
            json.put("name", getUserName());
        } catch (JSONException e) {
            // If the tags fail to parse, the puts after that step are skipped and an empty object
            // is returned.
            Log.w("MyProfileInteractorImpl", "toJson: ", e);
        }
        return json;
    }

    @Override
    public void updateTitle(String email, String verificationCode, ResultCallback2<Void> res) {
        // Passes its arguments straight to updateEmail.
        updateEmail(email, verificationCode, res);
    }

    @Override
    public void refreshProfile(ResultCallback2<Void> res) {
        // Drops the user subscriptions and makes them again, so the profile is read afresh.
        unsubscribe();
        clearCache();
        // res is called as soon as the new requests are sent, not when the profile data arrives.
        if (res != null) {
            res.onResult(null);
        }
    }

    @Override
    public void updateJobTitle(String value, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The value is sent under "title" as given, with no empty check.
        req.putData("title", value);
        Log.d("MyProfileInteractorImpl", "updateValue(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }

    @Override
    public void updateSetting(String key, int value, ResultCallback2<Void> res) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // The key is chosen by the caller, so any UPDATE_ME field that takes an int can be set
        // this way.
        req.putData(key, value);
        Log.d("MyProfileInteractorImpl", "updateSetting(), req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(res));
    }
}
