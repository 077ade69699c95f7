package app.binder;

import app.collab.RepositoryListener;
import flow.Invitees;
import app.model.EntityBase;
import app.model.Activity2;
import app.model.ApiObject;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.Bot;
import app.model.BoardProperty;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SessionRoster;
import app.model.SignatureFile;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.Workflow;
import app.update.JoinStatus;
import app.update.SyncState;

import java.util.List;
import java.util.Map;

/**
 * Binder operations and the listener types they report to.
 */
public interface BinderService {

    /**
     * Operations on binders, members, pages and files, with the listener types they report to.
     */
    void setPaused(boolean paused);

    void uploadPages(final List<SessionRoster> pages, final JoinStatus renditionFormat, final ResultCallback2<Void> callback);

    Resource findBinderByLongId(final long binderLongId);

    void fetchNameById(final String binderId, final ResultCallback2<String> callback);

    void addStateListener(BinderStateListener listener);

     Resource getBinderInfo();

     Resource getCurrentBinder();

    List<Resource> getAllBinderInfos();

    void syncBinders(final ResultCallback2<Void> callback);

    void addMemberListener(RepositoryListener<BoardUserGroup> listener);

    void removeMemberListener(RepositoryListener<BoardUserGroup> listener);

    void fetchMembers(final ResultCallback2<List<BoardUserGroup>> callback);

    void fetchMembersFiltered(final boolean pageBinder, final ResultCallback2<List<BoardUserGroup>> callback);

    List<BoardUserGroup> getCachedMembers();

    void fetchActivities(final ResultCallback2<List<Transaction>> callback);

    void addActivityListener(PageListener listener);

    void addItem(final ActivityListener listener);

    void uploadSocialStreamToNotes(final Feed2 activity, final ResultCallback2<Void> callback);

    void addBinderCallbacks(BinderEventListener listener, AttachmentListener alistener);

    /** Sets the one binder event listener (null clears it): setBinderCallbacks. */
    default void setEventListener(BinderEventListener listener) {
        setBinderCallbacks(listener);
    }

    default void setBinderEventListener(BinderEventListener listener) {
        setBinderCallbacks(listener);
    }

    void fetchBinders(final ResultCallback2<List<BoardUserGroup>> callback);

    void registerMemberListener(MemberListener listener);

    void loadMembers(final SuccessCallback<List<BoardUserGroup>> callback);

    void createWaitingRoomUserWithSessionCode(final String sessionCode, final String name,
                                            final String email, final ResultCallback2<Void> callback);

    void updateUserSettings(final Map<String, String> properties, final ResultCallback2<Void> callback);

    void disconnect();

    void saveProperties(final Map<String, String> properties, final boolean publish, final ResultCallback2<Void> callback);

    void fetchRecentMembers(final ResultCallback2<List<BoardUserGroup>> callback);

    void fetchBinderMembers(final boolean pageBinder, final ResultCallback2<List<BoardUserGroup>> callback);

    void clearLocalCache(final ResultCallback2<Void> callback);

    boolean isSyncing();

    /** Tells the bound binder's members that the current user is typing (they see typing_user). */
    void notifyTyping();

    /** The loaded binder's meetings start recording by themselves (its "auto_recording" setting). */
    boolean isAutoRecordingEnabled();

    /** Copies the resource into folder `role` of binder `member`, named `mail_body` when set (the meeting recording's "copy to"). */
    void copyResource(final Resource resource, final UserBinder targetBinder,
                      final Folder folder, final String newFileName, final ResultCallback2<Void> callback);

    void createWaitingRoomUser(final String binderId, final String name,
                               final String email, final ResultCallback2<Void> callback);

    /** Sets the binder's description (ChatPresenterImpl.onDescriptionChanged). */
    void updateDescription(final String binderId, final String desc, final ResultCallback2<Void> callback);

    void deleteBinderMember(final BoardUserGroup item, final ResultCallback2<Void> callback);

    void createBinder(final ApiObject name,
                      final ResultCallback2<Activity2> callback);

    void addLabels(List<BoardProperty> labels, final ResultCallback2<Void> callback);

    void leaveBinder(BoardUserGroup item, final ResultCallback2<Void> callback);

    void refresh(final ResultCallback2<Void> callback);

    void fetchBinderById(final String binderId,
                         final ResultCallback2<SyncState> callback);

    /** The loaded binder (null before fetchBinderById). */
    default Board getBinder() {
        return getBinderSettings();
    }

    /** The binder's settings map ("has_board_owner_delegate"...): same as fetchSettingsMap. */
    default void getAllBinderInfos(ResultCallback2<Map<String, Object>> callback) {
        fetchSettingsMap(callback);
    }

    /** Receives the binder's member list now and whenever it changes. */
    interface MembersObserver {
        void onMembers(List<BoardUserGroup> members);
    }

    /**
     * Reports the binder's members to the observer now (when loaded) and after every change
     * (members added or removed), until removeMembersObserver.
     */
    void observeMembers(MembersObserver observer);

    void removeMembersObserver(MembersObserver observer);

    /**
     * Creates an e-sign file (a signature) from a binder file: CREATE_BOARD_SIGNATURE with the
     * file, whether its annotations are kept, and the new name.
     */
    void createSignatureFile(File2 file, boolean withAnnotation, String name, ResultCallback2<SignatureFile> callback);

    /** Renames / re-describes a signature file (UPDATE_BOARD_SIGNATURE); notify false suppresses the feed. */
    void updateSignatureFile(SignatureFile file, String name, String description, boolean notify,
                             ResultCallback2<Void> callback);

    /** Deletes a signature file (DELETE_BOARD_SIGNATURE). */
    void deleteSignatureFile(File2 file, ResultCallback2<Void> callback);

    /** Subscribes a workspace opened through a magic link's view token (anonymous access). */
    void fetchDetailByKey(String binderId, String domain, String viewToken, ResultCallback2<SyncState> callback);

    /** The binder's to-do, signature or transaction with that sequence (null when none). */
    void fetchEntityBySequence(String objectType, long sequence, ResultCallback2<EntityBase> callback);

    void assignRole(final String userId, final String additionalRole, final ResultCallback2<Void> callback);

    void fetchItem(final String id, final long workflow,
                               final ResultCallback2<ApiObject> callback);

    void removeCachedBinder(final String binderId, final ResultCallback2<Void> callback);

    interface RefreshListener {
        void onRefresh();
    }

    /** Told (onRefresh) each time a push changes the bound board, e.g. its properties. */
    void setOnPropertyListener(RefreshListener listener);

    void updateItems(final List<String> ids, boolean useScratchpad, final boolean changeTitle,
                              final boolean showImage, final ResultCallback2<Void> callback);


    BoardUserGroup getCurrentMember();

    List<BoardUserGroup> getActiveMembers();

    void openBinder(
            final ApiObject binderID,
            final int permission,
            final ResultCallback2<Activity2> callback);

    void createSignatureReference(final File2 file, final boolean outbound,
            final String vaultId,
                         final ResultCallback2<SignatureFile> callback);

    String getUserId();

    void countItemsByType(
                                   UserBinder binder, List<String> itemTypes,
                                  final boolean extendedCount,
                                  final ResultCallback2<Map<String, Integer>> callback);

    void setBinderCallbacks(BinderEventListener listener);

    void listRecipients(final ResultCallback2<List<Bot>> callback);

    void updateSettings(final int cid, final String eventName,
                        final String format, final boolean b, final ResultCallback2<Void> callback);

    void renameItem(final File2 api, final String newName,
                    final ResultCallback2<Void> callback);

    void setItemFlag(final File2 item, final String uriPath, final boolean serverDownloadUri, final ResultCallback2<Void> callback);

    void updateFile(final File2 item, final String name, final String value,
                    final boolean flag, final ResultCallback2<Void> callback);

    interface PageListener {
        void onPagesAdded(List<SessionRoster> pages);

        void onPagesUpdated(List<SessionRoster> pages);

        void onPagesRemoved(List<SessionRoster> pages);
    }

    void deleteBinder2(
            final Activity2 completionToken,
                       final ResultCallback2<Void> callback);


    interface ActivityListener {
        void onActivitiesAdded(final List<Transaction> activities);

        void onActivitiesUpdated(final List<Transaction> activities);

        void onActivitiesRemoved(final List<Transaction> activities);
    }

    void createBinderWithDetails(final List<String> binder_name,
            final List<String> binder_desc, final List<String> emails,
            final List<String> ids, final List<Map<String, Object>> groups, final int friendIds,
            final String roles, final boolean title, final boolean participants,
            final boolean connectWorkflow, final ResultCallback2<Void> callback);

    Board getBinderSettings();

    void updateLastSeen(final String watch, final String uid,
                        final long sk1, final ResultCallback2<Void> callback);

    void deleteById(final String binderId, final ResultCallback2<Void> callback);

    void loadContent(final UserBinder binder,
                                 final ResultCallback2<SyncState> callback);

    /**
     * Unlike the other methods, this takes a raw ResultCallback rather than ResultCallback2.
     */
    void loadBinderView(final Resource resource,
                        final ResultCallback callback);

    void removeItem(final File2 api, final ResultCallback2<Void> callback);

    void fetchSubscribers(final ResultCallback2<List<BoardUserGroup>> callback);

    void fetchPagesOf(final String binderId, final ResultCallback2<List<SessionRoster>> callback);

    void listAllPages(final ResultCallback2<List<SessionRoster>> callback);

    void fetchAccessInfo(final String vaultId,
                                 final String workflowId,
                                 final ResultCallback2<Workflow> callback);

    void createTransactionReference(final String entityId, final String entityBoardId,
                 final String entityType, final String eventName,
                 final ResultCallback2<Void> callback);

    void fetchCurrentUserName(final ResultCallback2<String> callback);

    void fetchItemHistory(Feed2 activity, final ResultCallback2<List<ItemState>> callback);

    void fetchAllAttachments(final ResultCallback2<List<BoardTag>> callback);

    void fetchMemberDetails(BoardUserGroup each, boolean flag, final ResultCallback2<BizGroupMember> callback);

    void updateProperties(Map<String, String> properties, final ResultCallback2<Void> callback);

    void fetchSettingsMap(final ResultCallback2<Map<String, Object>> callback);

    interface AttachmentListener {
        void onAttachmentsAdded(List<BoardTag> attachments);

        void onAttachmentsUpdated(List<BoardTag> attachments);

        void onAttachmentsRemoved(List<BoardTag> attachments);
    }

    void createBinderFromTemplate(final String each, final String next, final String transactionId,
                                  final ResultCallback2<SyncState> callback);

    void reset();

    void updateItemState(Invitees each, int cid, String binderId, boolean addEquals, boolean unlockToAll, final ResultCallback2<Void> callback);

    void inviteUsers(Invitees invitees, int cid, String binderId, boolean addEquals, final ResultCallback2<Void> callback);

    /** Shares the binder with users by id (addDirectly: no invitation; silent: no email). */
    void shareWithUsers(List<String> userIds, boolean addDirectly, boolean unlockToAll, boolean silent,
                        ResultCallback2<Void> callback);

    void inviteUsersWithFlags(Invitees invitees, int cid, String binderId, boolean addEquals,
                              boolean unlockToAll, boolean notify, final ResultCallback2<Void> callback);

    void updateIdLists(List<String> ids, List<String> otherIds, final ResultCallback2<Void> callback);

    void updateMember(BoardUserGroup member, int value, boolean flag, final ResultCallback2<Void> callback);

    /** The teams (org-type board users) of the bound binder (= fetchBinders). */
    default void queryTeams(ResultCallback2<List<BoardUserGroup>> callback) {
        fetchBinders(callback);
    }

    /** Makes that member the binder's owner (access type 300). */
    default void transferOwner(BoardUserGroup newOwner, ResultCallback2<Void> callback) {
        updateMember(newOwner, 300, false, callback);
    }

    /** Looks up the org member record of a user asking to join, before the invitation (= fetchMemberDetails). */
    default void updateMemberPermission(BoardUserGroup requester, boolean isClient, ResultCallback2<BizGroupMember> callback) {
        fetchMemberDetails(requester, isClient, callback);
    }

    /**
     * Hands a member's actions in the bound binder to another member (TRANSFER_ACTIONS): each side
     * is a user id or a team (group) id.
     */
    void transferActions(String fromUserId, String toUserId, String fromTeamId, String toTeamId, ResultCallback2<Void> callback);

    /** Every user of the bound binder, those asking to join included (requesting_user_status 10). */
    List<BoardUserGroup> retrieveRequestingUsers();

    /** The e-mail-in address id of a binder (null = the bound one): its "web_socket_id", read from the server when not loaded yet. */
    void fetchWebSocketId(String binderId, ResultCallback2<String> callback);

    /** The e-mail-in address password of the bound binder ("web_socket_password"). */
    void fetchWebSocketPassword(ResultCallback2<String> callback);

    /**
     * Loading, member, typing and error events for an open binder.
     */
    interface BinderEventListener {

        default void onSessionsUpdated() {
        }

        default void onBinderLoaded() {
        }

        default void onItemUpdated(ItemState item) {
        }

        default void onError2(final int errorCode, final String errorMessage) {
        }

        default void onLoadFailed(final int errorCode, final String errorMessage) {
        }

        default void onMemberTyping(BoardUserGroup member, long timestamp) {
        }

        default void onThumbnailUpdated() {
        }

        default void onBinderDeleted() {
        }

        default void onBinderUpdated() {
        }

        default void onUpToDate(boolean updated) {
        }

        default void onUpToDateFailed(final int errorCode, final String errorMessage) {
        }

        default void onPermissionChanged(int permissionType) {
        }

        default void onItemsAdded(List<BoardUserGroup> members) {
        }

        default void onItemsRemoved(List<BoardUserGroup> members) {
        }

        default void onMembersCreated(List<BoardUserGroup> members) {
        }

        default void onSyncStarted() {
        }

        default void onSyncFinished() {
        }
    }

    interface MemberListener {
        void onMembersAdded(List<BoardUserGroup> list);

        void onMembersUpdated(List<BoardUserGroup> list);

        void onMembersRemoved(List<BoardUserGroup> list);
    }

    /**
     * Mutable holder with public fields; nothing here guards concurrent writes.
     */
    class ItemState {
        public BoardUserGroup item;
        public boolean isPinned;
        public long version;
    }

    /**
     * Lifecycle notifications: ready, updated, closed.
     */
    interface BinderStateListener {
        void onReady();

        void onUpdated();

        void onClosed();
    }
}
