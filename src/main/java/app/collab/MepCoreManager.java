/*
 * Keeps one process-wide set of per-user services and rebuilds or releases them as the ApiClient
 * reports login state. start takes the client from TracerManager, registers two listeners on it
 * and builds every service through initServices. The user-state listener then calls onLogout when
 * the state becomes NONE and initServices when it leaves NONE. The connection listener tracks
 * entry into and exit from CONNECTED, tells PresenceManager and passes the change on to registered
 * ConnectionListeners. Many getters return the same service under different names, so an
 * accessor's name says little about which service it returns.
 */
package app.collab;

import android.content.Context;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.binder.BizGroupInteractorImpl;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.model.UserEntity;
import api.Remote.ApiClient;
import app.update.TracerManager;

/**
 * Core manager holding the services bound to the logged-in user.
 * <br> The services are created on login and released on logout, listening to user status.
 */
public final class MepCoreManager {
    private static final String TAG = "MEPCoreManager";

    /**
     * Every service field is null until initServices first runs. releaseServices and onLogout
     * release the objects but leave the fields set, so getters keep returning the released
     * instances until the next initServices replaces them.
     */
    private UserDirectory userDirectory;
    private ConversationManager conversationManager;
    private AclManager aclManager;
    private PresenceManager presenceManager;
    private GroupManager groupManager;
    private AcdManager acdManager;
    private SubscriptionManager subscriptionManager;
    private GeneralSubscriptionManager generalSubscriptionManager;
    private BoardSync boardSync;
    private ActionItemCache actionItemCache;
    private TeamManager teamManager;

    private UserBinderCache userBinderCache;
    private TransactionManager transactionManager;
    private MeetingRepository meetingRepository;
    private UserNotificationManager userNotificationManager;

    private final ArraySet<ConnectionListener> connectionListeners = new ArraySet<>();
    private final ArraySet<ApiClient.UserStateListener> userStateListeners = new ArraySet<>();

    private ApiClient apiClient;
    /**
     * Null until the first user-state callback and again after shutdown; while null, the next
     * callback is only recorded, with no service changes and no notification.
     */
    private ApiClient.UserState userState;
    /**
     * Null until the first connection callback; from null, a CONNECTED state still counts as a
     * change and notifies, while any other state is just recorded.
     */
    private ApiClient.ConnectionState connectionState;
    private String serverUrl;
    private Context context;

    private MepCoreManager() {
    }

    /**
     * Holder-class idiom: the JVM creates INSTANCE when InstanceHolder is first loaded, on the
     * first getInstance call, and class initialisation guarantees that happens once.
     */
    private static final class InstanceHolder {
        static final MepCoreManager INSTANCE = new MepCoreManager();
    }

    public static MepCoreManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public ConversationManager getActivityManager() {
        return conversationManager;
    }

    public AclManager getBoardManager() {
        return aclManager;
    }

    public BoardSync getPinRepository() {
        return boardSync;
    }

    public SubscriptionManager getCommentRepository() {
        return subscriptionManager;
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    public ActionItemCache getContactManager() {
        return actionItemCache;
    }

    /**
     * Calls through to the user directory, so unlike getOrgConfig this throws NullPointerException
     * if called before start has built the services.
     */
    public RelationManager getSessionInfo() {
        return userDirectory.getSyncer();
    }

    public UserDirectory getUserDirector() {
        return userDirectory;
    }

    /** The org's user directory (same as getUserDirector / getChatManager). */
    public UserDirectory getUserDirectory() {
        return userDirectory;
    }

    public PresenceManager getOrgManager() {
        return presenceManager;
    }

    public GroupManager getUserManager() {
        return groupManager;
    }

    public AcdManager getFileRepository() {
        return acdManager;
    }

    public GeneralSubscriptionManager getNotificationManager() {
        return generalSubscriptionManager;
    }

    public TransactionManager getSettings() {
        return transactionManager;
    }

    public UserNotificationManager getMeetingManager() {
        return userNotificationManager;
    }

    // The callers reach the same services under other names as well.

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public GroupManager getSessionData() {
        return groupManager;
    }

    public app.model.GroupObject getOrgConfig() {
        return groupManager == null ? null : groupManager.getGroup();
    }

    public UserDirectory getChatManager() {
        return userDirectory;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public AclManager getAclManager() {
        return aclManager;
    }

    public AclManager getPermissionManager() {
        return aclManager;
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public UserNotificationManager getUserNotificationManager() {
        return userNotificationManager;
    }

    /** The user's service requests ("sr_boards"): the dashboard's service request section reads them here. */
    public BoardSync getMeetingRepository() {
        return boardSync;
    }

    /**
     * Must run before any getter returns a service; context and serverUrl are kept so restart can
     * call start again with the same values.
     */
    public void start(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;

        apiClient = TracerManager.getTracer();

        apiClient.addUserStateListener(userStateListener);
        apiClient.addConnectionListener(connectionStateListener);

        initServices();

        // Services are built unconditionally and released straight away when the client is
        // offline, leaving groupManager unreleased, unlike onLogout; they are rebuilt only on a
        // later user-state transition out of NONE.
        if (!apiClient.isOnline()) {
            releaseServices();
        }
    }

    public boolean isConnected() {
        return connectionState == ApiClient.ConnectionState.CONNECTED;
    }

    /**
     * Releases every service, including groupManager, then calls start with the saved context and
     * server URL, which registers both listeners on the client again and builds a fresh set of
     * services.
     */
    public void restart() {
        onLogout();
        start(context, serverUrl);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Unregisters both listeners from the client, drops all external listeners, clears both
     * remembered states and then releases every service, so a later start begins from the same
     * blank state as the first one.
     */
    public void shutdown() {
        if (apiClient != null) {
            apiClient.removeConnectionListener(connectionStateListener);
            apiClient.removeUserStateListener(userStateListener);
        }

        connectionListeners.clear();
        userStateListeners.clear();

        connectionState = null;
        userState = null;

        onLogout();
    }

    private void notifyUserStateChanged(ApiClient.UserState state, int errorCode) {
        // Iterates over a copy so a listener may add or remove listeners from inside its callback
        // without a ConcurrentModificationException on the set.
        List<ApiClient.UserStateListener> list = new ArrayList<>(userStateListeners);
        for (ApiClient.UserStateListener listener : list) {
            listener.onUserStateChanged(state, errorCode);
        }
    }

    private void notifyConnectionChanged(boolean connected) {
        List<ConnectionListener> list = new ArrayList<>(connectionListeners);
        for (ConnectionListener listener : list) {
            listener.onConnectedChanged(connected);
        }
    }

    /**
     * Full logout: groupManager is released first, then the other services; releaseServices alone,
     * as called from start when offline, leaves groupManager untouched.
     */
    private void onLogout() {
        if (groupManager != null) {
            groupManager.release();
        }
        releaseServices();
    }

    /**
     * Each service is null-checked because this can run before initServices has ever created them,
     * for example from shutdown called right after construction.
     */
    private void releaseServices() {
        if (transactionManager != null) {
            transactionManager.reset();
        }
        if (userDirectory != null) {
            userDirectory.release();
        }
        if (conversationManager != null) {
            conversationManager.release();
        }
        if (presenceManager != null) {
            presenceManager.dispose();
        }
        if (aclManager != null) {
            aclManager.release();
        }
        if (userBinderCache != null) {
            userBinderCache.clear();
        }

        if (acdManager != null) {
            acdManager.reset();
        }

        if (boardSync != null) {
            boardSync.reset();
        }

        if (subscriptionManager != null) {
            subscriptionManager.reset();
        }

        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.reset();
        }

        if (actionItemCache != null) {
            actionItemCache.reset();
        }

        if (userNotificationManager != null) {
            userNotificationManager.shutdown();
        }
    }

    /**
     * Creates a new instance of every service and overwrites the previous references. The profile
     * from MyProfileInteractorImpl must be non-null, since getUserGroupId is called on it.
     */
    private void initServices() {
        MyProfile myProfileInteractor = MyProfileInteractorImpl.getInstance();
        app.model.UserEntity selfProfile = myProfileInteractor.getPermissions();

        // Order matters: groupManager exists before aclManager takes it, userBinderCache,
        // boardSync and acdManager exist before conversationManager, and conversationManager
        // exists before userDirectory is built with it.
        groupManager = new GroupManager(apiClient, serverUrl, selfProfile.getUserGroupId());
        userBinderCache = new UserBinderCache(apiClient, selfProfile);
        aclManager = new AclManager(groupManager, myProfileInteractor);
        presenceManager = new PresenceManager(apiClient, myProfileInteractor);

        transactionManager = new TransactionManager(apiClient);
        meetingRepository = new MeetingRepository(apiClient);
        acdManager = new AcdManager(apiClient);
        boardSync = new BoardSync(apiClient);
        subscriptionManager = new SubscriptionManager(apiClient);
        generalSubscriptionManager = new GeneralSubscriptionManager(apiClient);

        conversationManager = new ConversationManager(userBinderCache, boardSync, acdManager, context);
        userDirectory = new UserDirectory(apiClient, selfProfile.getUserGroupId(), conversationManager);
        actionItemCache = new ActionItemCache(apiClient);

        teamManager = new TeamManager(new BizGroupInteractorImpl());

        userNotificationManager = new UserNotificationManager(apiClient, selfProfile);
    }

    /**
     * the state of the user changed: services are released on logout and recreated on login
     */
    private final ApiClient.UserStateListener userStateListener = (state, errorCode) -> {
        Log.d(TAG, "onUserStateChanged: " + state + ", " + errorCode + ", mUserState=" + userState);
        boolean changed = false;
        // Acts only on a real transition from a known state: entering NONE releases all services,
        // leaving NONE rebuilds them, and a move between two other states changes no services but
        // still notifies. For example, NONE then X calls initServices and notifies X; X then NONE
        // calls onLogout and notifies NONE.
        if (userState != null && userState != state) {
            changed = true;
            if (ApiClient.UserState.NONE == state) {
                onLogout();
            } else if (ApiClient.UserState.NONE == userState) {
                initServices();
            }
        }
        userState = state;
        if (changed) {
            notifyUserStateChanged(userState, errorCode);
        }
    };

    /**
     * network state changed
     */
    private final ApiClient.ConnectionListener connectionStateListener = new ApiClient.ConnectionListener() {
        @Override
        public void onConnectionStateChanged(ApiClient.ConnectionState state, ApiClient.ProxyState proxyState, ApiClient.ErrorType errorType) {
            Log.d(TAG, "onConnectionStateChanged: " + state);
            boolean changed = false;
            // Only crossing the CONNECTED boundary counts: moving into or out of CONNECTED tells
            // PresenceManager and notifies listeners, while a move between two non-connected
            // states is only recorded.
            if (connectionState != state) {
                if (ApiClient.ConnectionState.CONNECTED == state) {
                    // presenceManager is null until initServices runs, and start registers this
                    // listener before calling initServices.
                    if (presenceManager != null) {
                        presenceManager.onNetworkStateChanged(true);
                    }
                    changed = true;
                } else if (ApiClient.ConnectionState.CONNECTED == connectionState) {
                    if (presenceManager != null) {
                        presenceManager.onNetworkStateChanged(false);
                    }
                    changed = true;
                }
            }
            connectionState = state;
            if (changed) {
                notifyConnectionChanged(connectionState == ApiClient.ConnectionState.CONNECTED);
            }
        }
    };

    /**
     * Receives true when the connection enters CONNECTED and false when it leaves it; repeated
     * states and moves between other states are not reported.
     */
    public interface ConnectionListener {
        void onConnectedChanged(boolean connected);
    }
}
