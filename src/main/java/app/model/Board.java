/*
 * Wraps one board object of the local store and reads its fields by key through the EntityBase
 * getters, turning id fields and id lists into model objects such as BoardUserGroup, UserBinder,
 * Workflow and SessionRoster. Single linked objects (user board, last feed, owner, self board
 * user, self member) are kept in fields and rebuilt only when the stored id changes. Members and
 * workflows are kept in per-id maps, so repeated calls hand back the same instances. Tags, view
 * tokens and a single board user are fetched by sending a request to the store and returning the
 * list that its callback fills. Many later members only hand on to these readers under other
 * names.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import app.binder.BinderInteractor;
import app.binder.SessionManager;
import api.Remote.ApiClient;
import app.update.UploadCallback;
import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Board extends EntityBase {
    /**
     * Cached created time; -1 until a positive value has been read, see getCreatedTime.
     */
    private long createdTime = -1L;
    /**
     * Last UserBinder built by getUserBoard, kept while the stored user_board id stays the same.
     */
    private UserBinder userBoard;
    /**
     * Request id of the cover_path retrieval still waiting for a finished response, or empty or
     * null when none is pending; it is not the value getCoverPath reads.
     */
    private String coverPath;
    /**
     * Same role as coverPath, for banner_path and setBannerPath.
     */
    private String bannerPath;
    /**
     * Cached wrappers for the owner, self_board_user and self_member ids; each is replaced when
     * its stored id changes.
     */
    private BoardUserGroup ownerBoard;
    private BoardUserGroup selfBoard;
    private BoardUserGroup selfMember;
    /**
     * Per-id BoardUserGroup instances reused by getUsers; entries are only added here, so ids that
     * leave the users list keep their instance.
     */
    private Map<String, BoardUserGroup> userCache = new HashMap();
    /**
     * Per-id Workflow instances reused by getWorkflows, filled the same way as userCache.
     */
    private Map<String, Workflow> workflowCache = new HashMap();

    /**
     * Last Feed2 built by getLastFeed, kept while last_feed names the same id.
     */
    private Feed2 feed;

    public Board() {
    }

    /**
     * Orders newest first because the arguments are swapped into Long.compare, so updated times 5
     * and 9 sort as 9, 5.
     */
    private static int compareByLastUpdate(BoardUserGroup user, BoardUserGroup other) {
        return Long.compare(other.getUpdatedTime(), user.getUpdatedTime());
    }


    public Board(String id) {
        super(id);
    }

    public boolean isFolder() {
        return false;
    }

    public String getName() {
        return super.getString("name");
    }

    public String getEmailAddress() {
        return super.getString("email_address");
    }

    public boolean isContentLibrary() {
        return this.getBoolean("is_content_library");
    }

    /**
     * Decided only by the object id prefix "access_", not by any stored field.
     */
    public boolean isAccessBoard() {
        String id = this.getObjectId();
        return id.startsWith("access_");
    }

    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    /**
     * Reuses the cached UserBinder while user_board names the same id; a new one is bound to the
     * store's user id rather than to this board's object id. With no user_board id, a fresh empty
     * UserBinder is made on every call and replaces the cache.
     */
    public UserBinder getUserBoard() {
        String id = super.getString("user_board");
        if (!TextUtils.isEmpty(id)) {
            if (this.userBoard == null || !Objects.equals(this.userBoard.getId(), id)) {
                (this.userBoard = new UserBinder()).setId(id);
                this.userBoard.setObjectId(super.store.getUserId());
            }
        } else this.userBoard = new UserBinder();

        return this.userBoard;
    }

    /**
     * Same caching as getUserBoard, but the Feed2 is bound to this board's object id; an empty
     * last_feed yields a new empty Feed2 on each call.
     */
    public Feed2 getLastFeed() {
        String id = super.getString("last_feed");
        if (!TextUtils.isEmpty(id)) {
            if (this.feed == null || !Objects.equals(this.feed.getId(), id)) {
                (this.feed = new Feed2()).setId(id);
                this.feed.setObjectId(this.objectId);
            }
        } else this.feed = new Feed2();

        return this.feed;
    }

    public boolean isConversation() {
        return super.getBoolean("isconversation");
    }

    public boolean isDefault() {
        return super.getBoolean("is_default");
    }

    public boolean isFolderType() {
        return this.getInt("type") == 500;
    }

    public boolean isType1000() {
        return this.getInt("type") == 1000;
    }

    public boolean isSubscription() {
        return this.getBoolean("is_subscription");
    }

    public boolean isMeetingType() {
        return this.getInt("type") == 200;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isAcd() {
        return this.getBoolean("is_acd");
    }

    /**
     * Fetches the tags through getTags and is true as soon as one has key API_host_video_on and
     * value "1"; with no such tag, or no tags at all, it is false.
     */
    public boolean isHostVideoOn() {
        List<BoardTag> tags = this.getTags();
        if (tags != null) {
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                BoardTag tag = (BoardTag) iterator.next();
                if (tag != null && "API_host_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as isHostVideoOn, for the key API_mute_participants_upon_entry.
     */
    public boolean isMuteParticipantsUponEntry() {
        List<BoardTag> tags = this.getTags();
        if (tags != null) {
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                BoardTag tag = (BoardTag) iterator.next();
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey()) && "1".equals(tag.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as isHostVideoOn, for the key API_participant_video_on.
     */
    public boolean isParticipantVideoOn() {
        List<BoardTag> tags = this.getTags();
        if (tags != null) {
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                BoardTag tag = (BoardTag) iterator.next();
                if (tag != null && "API_participant_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each agent_configs entry is a JSON object string. The first one with type CHAT_AGENT decides
     * the result through its enabled flag, which is false when absent, and later entries are not
     * read. No entries, or no CHAT_AGENT entry, gives false.
     */
    public boolean hasChatAgent() {
        ArrayList<String> arrayData = super.getStringList("agent_configs");
        if (arrayData == null || arrayData.isEmpty()) {
            return false;
        }
        try {
            for (String agentConfig : arrayData) {
                JSONObject agent = new JSONObject(agentConfig);
                if ("CHAT_AGENT".equals(agent.optString("type"))) {
                    return agent.optBoolean("enabled", false);
                }
            }
        } catch (JSONException e) {
            // an unparsable config counts as no enabled agent
        }
        return false;
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    public boolean isInactive() {
        return this.getBoolean("is_inactive");
    }

    public long getInactiveTime() {
        return this.getLong2("inactive_time");
    }

    public String getInviteCode() {
        return this.getString("invite_code");
    }

    /**
     * With an owner id, returns the cached group for it, rebuilding it when the id changes.
     * Without one, it falls back to the owned users (see getOwnedUsers) sorted by newest update
     * and returns the first without caching it. If there are none, an empty BoardUserGroup is
     * cached and returned, so the result is never null.
     */
    public BoardUserGroup getOwner() {
        String objectId = super.getString("owner");
        if (!TextUtils.isEmpty(objectId)) {
            if (this.ownerBoard == null || !Objects.equals(this.ownerBoard.getId(), objectId)) {
                (this.ownerBoard = new BoardUserGroup()).setId(objectId);
                this.ownerBoard.setObjectId(this.objectId);
            }
        } else {
            List<BoardUserGroup> users = this.getOwnedUsers();
            if (!users.isEmpty()) {
                // The sort reorders only the list that getOwnedUsers has just built.
                Collections.sort(users, (o1, o2) -> compareByLastUpdate(o1, o2));
                return (BoardUserGroup) users.get(0);
            }

            this.ownerBoard = new BoardUserGroup();
        }

        return this.ownerBoard;
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    /**
     * Starts one banner_path retrieval at a time. bannerPath is both the pending guard and the
     * request id, so a call made while it is set does nothing, and its listener is not registered.
     */
    public void setBannerPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(this.bannerPath)) {
            // The random UUID is stored before the request is sent, so a second call that arrives
            // before the response already sees it.
            super.retrieveProperty("banner_path", this.bannerPath = UUID.randomUUID().toString(), new UploadCallback("banner_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    // Only a finished response clears the guard; responses before that are still
                    // passed on to UploadCallback but leave it set, so no duplicate request
                    // starts.
                    if (response.isFinished()) {
                        Board.this.bannerPath = null;
                    }

                }
            });
        }

    }

    public int getPendingDelegateFeedCount() {
        return (int) super.getLong2("pending_delegate_feed_count");
    }

    public boolean isLocal() {
        return super.getBoolean("is_local");
    }

    /**
     * Same scan as isHostVideoOn, for the key API_sdk_hide_recording_ctrl.
     */
    public boolean isRecordingControlHidden() {
        List<BoardTag> tags = this.getTags();
        if (tags != null) {
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                BoardTag tag = (BoardTag) iterator.next();
                if (tag != null && "API_sdk_hide_recording_ctrl".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same single-request scheme as setBannerPath, for cover_path and coverPath.
     */
    public void setCoverPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(this.coverPath)) {
            super.retrieveProperty("cover_path", this.coverPath = UUID.randomUUID().toString(), new UploadCallback("cover_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isFinished()) {
                        Board.this.coverPath = null;
                    }

                }
            });
        }

    }

    public int getPinEditorType() {
        return this.getInt("pin_editor_type");
    }

    /**
     * Both readers use is_password_protected, so this returns the same value as
     * isPasswordProtected.
     */
    public boolean isPasswordProtectedFlag2() {
        return this.isPasswordProtectedFlag() ? true : this.isPasswordProtected();
    }

    /**
     * Builds one BoardProperty per id in properties. When the list is empty it returns
     * Collections.emptyList(), which is immutable, unlike the fresh ArrayList that the other list
     * readers return.
     */
    public List<BoardProperty> getProperties() {
        ArrayList<String> ids = this.getStringList("properties");
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            List users = new ArrayList(ids.size());
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                users.add(new BoardProperty(this.objectId, id));
            }

            return users;
        }
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    /**
     * routing_channel is read as an int and widened to long.
     */
    public long getRoutingChannel() {
        return (long) this.getInt("routing_channel");
    }

    /**
     * Keeps deleted_users entries whose BoardUserGroup reports inherited access, in stored order
     * and with duplicates kept. Unlike getDeletedUsers(boolean), it does not drop ids that are
     * among the current members.
     */
    public List<BoardUserGroup> getDeletedUsersWithId() {
        List<BoardUserGroup> users = new ArrayList();
        ArrayList<String> ids = this.getStringList("deleted_users");
        if (!CollectionUtils.isEmpty(ids)) {
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                BoardUserGroup user = new BoardUserGroup(this.objectId, id);
                if (user.isInheritedAccess()) {
                    users.add(user);
                }
            }
        }

        return users;
    }

    public boolean isPasswordProtected() {
        return this.getBoolean("is_password_protected");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    /**
     * A stored value of 60 is reported as 40; every other value, e.g. 30, is returned unchanged.
     */
    public long getAcdSrStatus() {
        long result = this.getLong2("acd_sr_status");
        return result == 60L ? 40L : result;
    }

    public boolean isPasswordProtectedFlag() {
        return this.getBoolean("is_password_protected");
    }

    public String getAnonymousToken() {
        return this.getString("anonymous_token");
    }

    /**
     * Each UserBinder is keyed by the user id from SessionManager's permissions rather than by
     * this board's object id. An empty sessions list gives a new empty list.
     */
    public List<UserBinder> getSessions() {
        ArrayList<String> ids = super.getStringList("sessions");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList();
        } else {
            String userId = SessionManager.getInstance().getPermissions().getUserId();
            List users = new ArrayList(ids.size());
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                users.add(new UserBinder(userId, id));
            }

            return users;
        }
    }

    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }

    public int getAssignToMeTodoCount() {
        return (int) super.getLong2("assign_to_me_todo_count");
    }

    public int getSocialType() {
        return this.getInt("social_type");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    /**
     * Sends a RETRIEVE_LIST request for this board's tags property and returns the list that the
     * response callback fills. Entries are added only when the response succeeds and holds a tags
     * array. Each BoardTag is given only its id from the response and this board's object id. The
     * list is never null, but it holds only what the callback has added when the caller reads it.
     */
    public List<BoardTag> getTags() {
        List<BoardTag> tags = new ArrayList();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.objectId);
        req.putData("property", "tags");
        this.store.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper wrapper = response.getData();
                    if (wrapper != null) {
                        List<JsonWrapper> array = wrapper.getObjectList("tags");
                        if (array != null) {
                            Iterator iterator = array.iterator();

                            while (iterator.hasNext()) {
                                JsonWrapper tag = (JsonWrapper) iterator.next();
                                BoardTag boardTag = new BoardTag();
                                boardTag.setId(tag.getString("id"));
                                boardTag.setObjectId(Board.this.objectId);
                                tags.add(boardTag);
                            }
                        }
                    }
                }

            }
        });
        return tags;
    }

    public boolean isRelation() {
        return this.getBoolean("is_relation");
    }

    public String getId2() {
        return super.getString("id");
    }

    /**
     * One new BoardUserGroup per teams id on each call; unlike getUsers, no cache is used, so the
     * instances differ between calls.
     */
    public List<BoardUserGroup> getTeams() {
        ArrayList<String> ids = this.getStringList("teams");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList();
        } else {
            List teams = new ArrayList(ids.size());
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                teams.add(new BoardUserGroup(this.objectId, id));
            }

            return teams;
        }
    }

    public boolean isSr() {
        return this.getBoolean("is_sr");
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public String getClientUuid() {
        return this.getString("client_uuid");
    }

    public long getArchiveAfter() {
        return this.getLong2("archive_after");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public boolean isTemp() {
        return this.getBoolean("istemp");
    }

    /**
     * Deleted users who are not current members, walked last to first and without repeats; see
     * getDeletedUsers.
     */
    public List<BoardUserGroup> getActiveUsers() {
        return this.getDeletedUsers(true);
    }

    public long getTotalSize() {
        return super.getLong2("total_size");
    }

    public boolean isTransaction() {
        return super.getBoolean("is_transaction");
    }

    /** The user's outbox binder ("is_outbox", as UserBinder reads "is_inbox"). */
    public boolean isOutbox() {
        return super.getBoolean("is_outbox");
    }

    /** The binder's type ("type"; 0 = a plain binder, 100 = a board). */
    public int getBinderType() {
        return this.getInt("type");
    }

    public boolean isBoardType() {
        return this.getInt("type") == 100;
    }

    public int getMembersCount() {
        return (int) super.getLong2("members_count");
    }

    /**
     * Value of the first tag whose key is vendor_recording_type, or "none" when no tag has that
     * key.
     */
    public String getVendorRecordingType() {
        List<BoardTag> tags = this.getTags();
        if (tags != null) {
            Iterator iterator = tags.iterator();

            while (iterator.hasNext()) {
                BoardTag tag = (BoardTag) iterator.next();
                if (tag != null && "vendor_recording_type".equals(tag.getKey())) {
                    return tag.getValue();
                }
            }
        }

        return "none";
    }

    public List<BoardUserGroup> getMembers() {
        return this.getUsers(false);
    }

    public boolean isChatDisabled() {
        return this.getBoolean("is_chat_disabled");
    }

    /**
     * Maps each users id to its BoardUserGroup, creating and caching one the first time an id is
     * seen, so later calls return the same instance. With skipAnonymousUser set, groups with user
     * type code 100 are left out but still cached. Example: ids [a, b] where b has code 100 give
     * [a] when skipping and [a, b] otherwise.
     */
    public List<BoardUserGroup> getUsers(boolean skipAnonymousUser) {
        ArrayList<String> ids = this.getStringList("users");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList();
        } else {
            List users = new ArrayList(ids.size());
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                BoardUserGroup user = (BoardUserGroup) this.userCache.get(id);
                if (user == null) {
                    user = new BoardUserGroup(this.objectId, id);
                    this.userCache.put(id, user);
                }

                if (!skipAnonymousUser || user.getUserTypeCode() != 100) {
                    users.add(user);
                }
            }

            return users;
        }
    }

    /**
     * Unlike getOwner, an empty self_board_user clears the cache and returns null, which is why
     * isOwner and canInviteMembers check for null.
     */
    public BoardUserGroup getSelfBoardUser() {
        String id = super.getString("self_board_user");
        if (!TextUtils.isEmpty(id)) {
            if (this.selfBoard == null || !Objects.equals(this.selfBoard.getId(), id)) {
                (this.selfBoard = new BoardUserGroup()).setId(id);
                this.selfBoard.setObjectId(this.objectId);
            }
        } else this.selfBoard = null;

        return this.selfBoard;
    }

    /**
     * Same as getSelfBoardUser for the self_member id; null when that id is empty.
     */
    public BoardUserGroup getSelfMember() {
        String id = super.getString("self_member");
        if (!TextUtils.isEmpty(id)) {
            if (this.selfMember == null || !Objects.equals(this.selfMember.getId(), id)) {
                (this.selfMember = new BoardUserGroup()).setId(id);
                this.selfMember.setObjectId(this.objectId);
            }
        } else this.selfMember = null;

        return this.selfMember;
    }

    /**
     * Starts from getActiveUsers and keeps only entries whose isDisabled() is true.
     * getDeletedUsers builds a new list on each call, so removing from it changes no cached state.
     */
    public List<BoardUserGroup> getActiveUsersAll() {
        List<BoardUserGroup> activeUsers = this.getActiveUsers();
        Iterator<BoardUserGroup> it = activeUsers.iterator();

        while (it.hasNext()) {
            if (!it.next().isDisabled()) {
                it.remove();
            }
        }

        return activeUsers;
    }

    public String getDescription() {
        return super.getString("description");
    }

    public boolean hasCover() {
        return this.getBoolean("has_cover");
    }

    public final long getDueDate() {
        return this.getLong2("due_date");
    }

    public boolean hasFile() {
        return this.getBoolean("has_file");
    }

    public final int getDueInTimeframe() {
        return this.getInt("due_in_timeframe");
    }


    /**
     * Same request pattern as getTags, for the view_tokens property; collectViewToken hands a
     * successful response to BinderInteractor.parseViewTokens.
     */
    public List<ShareSettings> getViewTokens() {
        List<ShareSettings> share = new ArrayList();
        JsonRequest e = new JsonRequest("RETRIEVE_LIST");
        e.setRequestId(UUID.randomUUID().toString());
        e.setObjectId(this.getObjectId());
        e.putData("property", "view_tokens");
        this.store.sendRequest(e, (response, requestId) -> this.collectViewToken(share, response, requestId));
        return share;
    }

    public String getOriginalBoardId() {
        return super.getString("original_board_id");
    }

    /**
     * Only types 100, 200 and 500 (isBoardType, isMeetingType, isFolderType) have workflows. Other
     * types get an empty list without the workflows field being read. Ids map to cached Workflow
     * instances in the same way as in getUsers.
     */
    public List<Workflow> getWorkflows() {
        if (!this.isBoardType() && !this.isMeetingType() && !this.isFolderType()) {
            return new ArrayList();
        } else {
            ArrayList<String> ids = super.getStringList("workflows");
            if (CollectionUtils.isEmpty(ids)) {
                return new ArrayList();
            } else {
                List workflows = new ArrayList(ids.size());
                Iterator iterator = ids.iterator();

                while (iterator.hasNext()) {
                    String id = (String) iterator.next();
                    Workflow workflow = this.workflowCache.get(id);
                    if (workflow == null) {
                        workflow = new Workflow(this.objectId, id);
                        this.workflowCache.put(id, workflow);
                    }

                    workflows.add(workflow);
                }

                return workflows;
            }
        }
    }

    /**
     * Caches created_time once it is positive. While it is zero or negative, the field is read
     * again on each call, so a value stored later is still picked up. needsFetch relies on the
     * zero case.
     */
    public long getCreatedTime() {
        if (this.createdTime <= 0L) {
            this.createdTime = this.getLong2("created_time");
        }

        return this.createdTime;
    }

    public String getWorkspaceId() {
        return this.getString("workspace_id");
    }

    /**
     * The last entry of getWorkflows, or null for other board types or when there are none;
     * isFlowBoard and getLastWorkflow build on it.
     */
    public Workflow getWorkflow() {
        if (!this.isBoardType() && !this.isMeetingType() && !this.isFolderType()) {
            return null;
        } else {
            List<Workflow> workflows = this.getWorkflows();
            return !workflows.isEmpty() ? (Workflow) workflows.get(workflows.size() - 1) : null;
        }
    }

    public String getPassword() {
        return this.getString("password");
    }

    /**
     * One new SessionRoster per rosters id on each call, built with this board's store and object
     * id.
     */
    public List<SessionRoster> getRosters() {
        ArrayList<String> ids = this.getStringList("rosters");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList();
        } else {
            List rosters = new ArrayList(ids.size());
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                rosters.add(new SessionRoster(this.store, this.objectId, id));
            }

            return rosters;
        }
    }

    /**
     * Sends QUERY_BOARD_USER for userId and returns the group that the callback put into result.
     * It returns null when the request failed, when the response had no item_id, or when nothing
     * had been added by the time the list is checked. An empty or null userId returns null without
     * a request.
     */
    public BoardUserGroup getBoardUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        } else {
            List<BoardUserGroup> result = new ArrayList(1);
            JsonRequest req = new JsonRequest("QUERY_BOARD_USER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.objectId);
            req.putData("user_id", userId);
            this.store.sendRequest(req, (response, requestId) -> this.collectItem(result, response, requestId));
            return !result.isEmpty() ? result.get(0) : null;
        }
    }

    /**
     * Walks deleted_users from last to first and skips ids whose group is among the current
     * members; with skipDuplicates it also skips ids already taken. Example: deleted_users [a, b,
     * a] with member b gives [a] when skipping duplicates and [a, a] when not.
     */
    private List<BoardUserGroup> getDeletedUsers(boolean skipDuplicates) {
        List<BoardUserGroup> filteredUsers = new ArrayList();
        ArrayList<String> ids = this.getStringList("deleted_users");
        if (!CollectionUtils.isEmpty(ids)) {
            List<BoardUserGroup> users = this.getMembers();
            Collections.reverse(ids);
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                BoardUserGroup user = new BoardUserGroup(this.objectId, id);
                if (!users.contains(user) && (!filteredUsers.contains(user) || !skipDuplicates)) {
                    filteredUsers.add(user);
                }
            }
        }

        return filteredUsers;
    }

    /**
     * Adds parsed tokens only for a successful response; a failed response leaves the list as it
     * was.
     */
    private void collectViewToken(List<ShareSettings> tokens, JsonResponse response, String request) {
        if (response.isSuccess()) {
            tokens.addAll(BinderInteractor.parseViewTokens(response, this.getObjectId()));
        }

    }

    /**
     * Adds at most one group, for the response's item_id, and only when the response succeeds with
     * a non-empty id.
     */
    private void collectItem(List<BoardUserGroup> users, JsonResponse response, String request) {
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();
            if (data != null) {
                String itemId = data.getString("item_id");
                if (!TextUtils.isEmpty(itemId)) {
                    users.add(new BoardUserGroup(this.objectId, itemId));
                }
            }
        }

    }

    /**
     * Deleted users who are not current members, with duplicates kept, filtered down to those with
     * inherited access; getOwner uses this as its fallback.
     */
    public List<BoardUserGroup> getOwnedUsers() {
        List<BoardUserGroup> ownedUsers = this.getDeletedUsers(false);
        Iterator<BoardUserGroup> it = ownedUsers.iterator();

        while (it.hasNext()) {
            BoardUserGroup user = it.next();
            if (!user.isInheritedAccess()) {
                it.remove();
            }
        }

        return ownedUsers;
    }

    /**
     * The board's owner (UserBinder.getSession: a meet's host, a conversation's owner).
     */
    public BoardUserGroup getUserGroup() {
        return getOwner();
    }

    public List<BoardUserGroup> getUserGroups(boolean skipAnonymousUser) {
        return getUsers(skipAnonymousUser);
    }

    public List<BoardUserGroup> getUserGroups() {
        return getUsers(false);
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the board's own field.
     */

    /**
     * The board is the object this entity reads, so its id is the object id.
     */
    public String getBoardId() {
        return getObjectId();
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public String getBinderId() {
        return getObjectId();
    }

    /** The user's binder of this board. */
    public UserBinder getCurrentBinder() {
        return getUserBinder();
    }

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    public UserBinder toUserBinder() {
        return getUserBoard();
    }

    public boolean isFolderTypeAlt() {
        return isFolderType();
    }

    public String getEmail() {
        return getEmailAddress();
    }

    public int getMemberCount() {
        return getMembersCount();
    }

    public List<BoardUserGroup> getTeamMembers() {
        return getTeams();
    }

    /** The board's users (each with its board-user id). */
    public List<BoardUserGroup> getUserBoardsWithId() {
        return getMembers();
    }

    /**
     * The current user's own membership of this board.
     */
    public BoardUserGroup getMyMember() {
        return getSelfBoardUser();
    }

    /**
     * False when there is no self board user.
     */
    public boolean isOwner() {
        BoardUserGroup me = getSelfBoardUser();
        return me != null && me.isOwner();
    }

    public boolean isOwnedByMe() {
        return isOwner();
    }

    /**
     * The invite right follows the self board user's canEdit; false without a self board user.
     */
    public boolean canInviteMembers() {
        BoardUserGroup me = getSelfBoardUser();
        return me != null && me.canEdit();
    }

    /**
     * The member that is the team with the given group id, or null.
     */
    public BoardUserGroup getMemberByGroupId(String groupId) {
        // Only org-type members are compared. TextUtils.equals treats two nulls as equal, so a
        // null groupId matches an org member that has no group id.
        for (BoardUserGroup member : getMembers()) {
            if (member.isOrgType() && TextUtils.equals(member.getGroupId(), groupId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * True while the board's data has not reached this device yet.
     */
    public boolean needsFetch() {
        // True exactly when getCreatedTime reads 0, so a board stays in this state until a
        // positive created time is stored.
        return getCreatedTime() == 0;
    }

    public long getRevision() {
        return super.getLong2("revision");
    }

    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    public boolean hasOfficeHours() {
        return super.getBoolean("has_office_hours");
    }

    public boolean isAcdChannel() {
        return isAcd();
    }

    public int getRoutingStatus() {
        return super.getInt("routing_status");
    }

    public boolean isClientChannel() {
        return super.getBoolean("is_client_channel");
    }

    public boolean isManagedBoard() {
        return super.getBoolean("is_managed");
    }

    public boolean isAiAssistant() {
        return super.getBoolean("is_ai_assistant");
    }

    public boolean isAiAssistantBoard() {
        return isAiAssistant();
    }

    /**
     * True whenever getWorkflow finds a last workflow, so only types 100, 200 and 500 can be flow
     * boards.
     */
    public boolean isFlowBoard() {
        return getWorkflow() != null;
    }

    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    public boolean isPublicViewEnabled() {
        return super.getBoolean("enable_public_view");
    }

    public String getWebSocketId() {
        return super.getString("web_socket_id");
    }

    public String getWebSocketPassword() {
        return super.getString("web_socket_password");
    }


    /**
     * What starts the workspace's due date (its due trigger).
     */
    public int getTriggerType() {
        return super.getInt("trigger_type");
    }


    /**
     * A board read through a user board (RecordingGroup) is itself the board.
     */
    public Board getBoard() {
        return this;
    }

    /** The meet's password; null when it has none. */
    public String getPasswordProtected() {
        return getPassword();
    }

    public String getCreatorId() {
        // Reads the user id from getOwner's result, which may be the newest owned user or an empty
        // group when no owner id is stored.
        BoardUserGroup owner = getOwner();
        return owner == null ? null : owner.getUserId();
    }

    public BoardUserGroup getBoardUserGroup() {
        return getSelfBoardUser();
    }

    public List<BoardUserGroup> getAllMembers() {
        return getMembers();
    }

    /**
     * The action of an action binder (isTransaction): the first of its "transactions"; an empty
     * Transaction of this binder while the list holds none (not completed, type 0).
     */
    public Transaction getActionConfig() {
        List<String> ids = super.getStringList("transactions");
        String id = ids != null && !ids.isEmpty() ? ids.get(0) : "";
        return Transaction.create(objectId, id);
    }

    /** The members invited who have not joined yet (= getPendingMembers()). */
    public List<BoardUserGroup> getInvitees() {
        return getPendingMembers();
    }

    /**
     * Members invited who have not joined yet.
     */
    public List<BoardUserGroup> getPendingMembers() {
        // Filters getMembers by isPending, keeping the member order and returning the cached
        // member instances.
        List<BoardUserGroup> pending = new ArrayList<>();
        for (BoardUserGroup member : getMembers()) {
            if (member.isPending()) {
                pending.add(member);
            }
        }
        return pending;
    }

    public long getTimestamp() {
        return getUpdatedTime();
    }

    public String getLocation() {
        return super.getString("location");
    }


    public List<BoardUserGroup> getDeletedMembers() {
        return getDeletedUsersWithId();
    }

    /**
     * Both this and getDeletedMembers hand on to getDeletedUsersWithId, the inherited-access
     * filter, not to the private getDeletedUsers(boolean).
     */
    public List<BoardUserGroup> getDeletedUsers() {
        return getDeletedUsersWithId();
    }

    public Workflow getLastWorkflow() {
        return getWorkflow();
    }

    public int getStatus() {
        return super.getInt("status");
    }


    public boolean isAutoAssignable() {
        return super.getBoolean("is_auto_assignable");
    }
}
