/*
 * Wraps one binder for the chat timeline and works out its display values from meet, the binder
 * data kept by MeetItem. Title, time text, last active time, unread count, pinned flag and due
 * timestamp are each computed on first access and reused after that. Client and team queries all
 * read one JSON object, which is parsed once from meet's clients-and-teams string. Member lookups
 * use an id-keyed map built on the first call to getMemberList. dueInfo is the only cached value
 * that this class replaces later, and it is recomputed through updateDueInfo.
 */
package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import app.chat.list.ChatDueInfo;
import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.WorkflowUtil;
import app.model.BoardUserGroup;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWrapper extends MeetItem {
    /**
     * Parsed form of meet.getClientsAndTeams(), filled by getJson. It is an empty object when the
     * source string is null or is not valid JSON.
     */
    private JSONObject json;
    private List<BoardUserGroup> allMembers;
    private List<BoardUserGroup> members;
    /**
     * Null until getMemberList first runs. When two groups share an id, the later put replaces the
     * earlier one.
     */
    private ArrayMap<String, BoardUserGroup> membersByKey;
    private String title;
    private String subtitle;

    /**
     * The boxed fields below use null to mean "not computed yet". Each getter fills its field on
     * first call and returns the stored value after that.
     */
    private Long lastUpdated = null;
    /**
     * Holds meet.isFavorite() for isPinned.
     */
    private Boolean closed = null;
    /**
     * Holds meet.getFeedUnreadCount() for getUnreadCount.
     */
    private Integer memberCount = null;
    private Integer pendingCount = null;
    private Long timestamp = null;

    /**
     * Starts from a ChatDueInfo built with 0L, so on a user board the first updateDueInfo call
     * recomputes unless now falls on that same day.
     */
    private ChatDueInfo dueInfo = new ChatDueInfo(0L);
    /**
     * Its contents are replaced by setMatchedMembers and copied out by getPendingMembers. The list
     * object itself never changes.
     */
    private final List<BoardUserGroup> pendingMembers = new ArrayList<>();

    ChatWrapper(UserBinder binder) {
        super(binder);
    }

    /**
     * When refresh is false, title and subtitle stay null until messageText or timeText fills
     * them.
     */
    static ChatWrapper create(UserBinder binder, boolean refresh) {
        ChatWrapper chat = new ChatWrapper(binder);
        if (refresh) chat.refreshTitle();
        return chat;
    }

    /**
     * Returning an empty object instead of null lets callers use optJSONArray, which then yields
     * null. Each query then returns its empty or false result instead of throwing.
     */
    private JSONObject getJson() {
        if (json == null) {
            if (meet.getClientsAndTeams() == null) {
                json = new JSONObject();
            } else {
                try {
                    json = new JSONObject(meet.getClientsAndTeams());
                } catch (JSONException e) {
                    json = new JSONObject();
                }
            }
        }
        return json;
    }

    /**
     * Copies the elements, so later changes to the argument list do not reach pendingMembers. A
     * null argument throws from addAll.
     */
    public void setMatchedMembers(List<BoardUserGroup> members) {
        pendingMembers.clear();
        pendingMembers.addAll(members);
    }

    @Override
    void refreshTitle() {
        // Calls super first, then fills only unset values: title is refilled only when null, while
        // subtitle is also refilled when it is empty.
        super.refreshTitle();

        if (title == null) {
            title = ActivityTextFormatter.getLastActivityText(meet);
        }
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = DateFormatUtils.formatDateTime(lastActiveTime(), true, true);
        }
    }

    public BoardUserGroup getMemberById(String id) {
        // Called only for its side effect of building membersByKey. The copy it returns is
        // discarded.
        getMemberList(); // for init
        return membersByKey.get(id);
    }

    /**
     * Builds a map from client id to team ids. For example,
     * [{"id":"c1","teams":["t1","t2"]},{"id":"c2","is_deleted":true}] gives {c1:[t1,t2]}. c2 is
     * dropped unless it is also disabled and the binder is a group or meeting type, in which case
     * it maps to an empty set. Entries with no id are skipped.
     */
    public Map<String, Set<String>> getClientTeamMap() {
        JSONArray clients = getJson().optJSONArray("clients");
        if (clients == null) return Collections.emptyMap();

        Map<String, Set<String>> map = new ArrayMap<>();

        for (int i = 0; i < clients.length(); i++) {
            JSONObject obj = clients.optJSONObject(i);
            if (obj == null) continue;

            String cid = obj.optString("id", "");
            if (cid.isEmpty()) continue;

            boolean deleted = obj.optBoolean("is_deleted", false);
            boolean disabled = obj.optBoolean("is_disabled", false);
            if (deleted) {
                // support client is disabled
                if (!disabled || !BinderUtil.isGroupOrMeetingType(meet)) continue;

            }

            // A client id that appears more than once merges its teams into one set instead of
            // replacing it.
            Set<String> teams = map.get(cid);
            if (teams == null) {
                teams = new ArraySet<>();
                map.put(cid, teams);
            }

            JSONArray teamArr = obj.optJSONArray("teams");
            if (teamArr != null) {
                for (int j = 0; j < teamArr.length(); j++) {
                    // Team ids that are missing or empty are skipped, so a client can map to an
                    // empty set.
                    String tid = teamArr.optString(j, "");
                    if (tid.isEmpty()) continue;

                    teams.add(tid);
                }
            }
        }

        return map;
    }

    /**
     * The map is built only once, so later changes to the binder's groups or members are not seen.
     * Each call returns a new list that the caller may change. Its order follows the map, not the
     * binder.
     */
    public List<BoardUserGroup> getMemberList() {
        if (membersByKey == null) {
            membersByKey = new ArrayMap<>();
            // Board user groups are added only for group or meeting binders, and only entries
            // whose isValid() is true are kept.
            if (BinderUtil.isGroupOrMeetingType(meet)) {
                List<BoardUserGroup> ugs = meet.getBoardBinder().getUserGroups();
                for (BoardUserGroup group : ugs) {
                    if (!group.isValid()) continue;
                    membersByKey.put(group.getId(), group);
                }
            }
            // Members are put after the board user groups, so a member with the same id as a group
            // replaces that group.
            for (BoardUserGroup group : getMembers()) {
                if (!group.isValid()) continue;
                membersByKey.put(group.getId(), group);
            }
        }

        return new ArrayList<>(membersByKey.values());
    }

    /**
     * Uses the same lazy fill as refreshTitle, formatting lastActiveTime() as a date and time.
     */
    final String timeText() {
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = DateFormatUtils.formatDateTime(lastActiveTime(), true, true);
        }

        return subtitle;
    }

    final String messageText() {
        if (title == null) {
            title = ActivityTextFormatter.getLastActivityText(meet);
        }

        return title;
    }

    /**
     * Caches the binder's first list and returns that same object on every call; it is not copied.
     */
    public List<BoardUserGroup> getMembers() {
        if (members == null) {
            this.members = meet.getBoardBinder().getMembers();
        }

        return this.members;
    }

    public List<BoardUserGroup> getPendingMembers() {
        return new ArrayList<>(pendingMembers);
    }

    public ChatDueInfo getFilterState() {
        return dueInfo;
    }

    /**
     * Keeps array order and skips entries that are not objects or that have an empty id.
     */
    public List<String> getTeamIds() {
        JSONArray teams = getJson().optJSONArray("teams");
        if (teams == null) return Collections.emptyList();

        List<String> list = new ArrayList<>(teams.length());
        for (int i = 0; i < teams.length(); i++) {
            JSONObject obj = teams.optJSONObject(i);
            if (obj == null) continue;
            String tid = obj.optString("id");
            if (TextUtils.isEmpty(tid)) continue;
            list.add(tid);
        }
        return list;
    }

    /**
     * Returns null when there is no teams array or no match, and "" when the matching entry has no
     * name. teamId must not be null.
     */
    public String getTeamName(String teamId) {
        JSONArray teams = getJson().optJSONArray("teams");
        if (teams == null) return null;

        for (int i = 0; i < teams.length(); i++) {
            JSONObject obj = teams.optJSONObject(i);
            if (obj == null) continue;
            if (teamId.equals(obj.optString("id"))) return obj.optString("name", "");
        }
        return null;
    }

    @Deprecated
    public List<BoardUserGroup> getAllMembers() {
        if (allMembers == null) {
            this.allMembers = meet.getBoardBinder().getAllMembers();
        }

        return this.allMembers;
    }

    /**
     * Members of the conversation that are clients, in the order the binder lists the clients.
     * A client the binder cannot resolve is left out.
     */
    public List<BoardUserGroup> getCyneZa() {
        List<BoardUserGroup> clients = new ArrayList<>();
        for (String clientId : getClientTeamMap().keySet()) {
            // getMemberById builds the member map on first use. A client id with no entry in it is
            // skipped.
            BoardUserGroup member = getMemberById(clientId);
            if (member != null) {
                clients.add(member);
            }
        }
        return clients;
    }

    /**
     * A conversation counts as a client conversation when it has at least one client member.
     */
    public boolean isClient() {
        // Because it uses getClientTeamMap, deleted clients count only when they are kept there,
        // that is, when disabled on a group or meeting binder.
        return !getClientTeamMap().isEmpty();
    }

    public List<BoardUserGroup> getTeams() {
        return meet.getBoardBinder().getTeams();
    }

    /**
     * Workspaces are user boards; only they have due, action and completion states.
     */
    public boolean isWorkspace() {
        return meet.isUserBoard();
    }

    public boolean matchesBinder(UserBinder binder) {
        return binder != null && TextUtils.equals(binder.getBoardId(), meet.getBoardId());
    }

    @Override
    public String toString() {
        return "ChatWrapper[id=" + meet.getBoardId() + ", name=" + getName() + ", isConversation=" + meet.isConversation() + "]";
    }

    /**
     * Takes the first positive value among the feed timestamp, then the binder timestamp, then
     * meet.getUpdatedTime(). For example, feed 0 and binder 1700 give 1700. The updated time is
     * stored even when it is not positive, and the result is never recomputed.
     */
    final long lastActiveTime() {
        if (lastUpdated == null) {
            long timestamp = meet.getLastFeedTimestamp();
            if (timestamp > 0) {
                lastUpdated = timestamp;
            } else {
                timestamp = meet.getBoardBinder().getTimestamp();
                if (timestamp > 0) {
                    lastUpdated = timestamp;
                } else {
                    lastUpdated = meet.getUpdatedTime();
                }
            }
        }

        return lastUpdated;
    }

    final int getUnreadCount() {
        if (memberCount == null) {
            memberCount = meet.getFeedUnreadCount();
        }

        return memberCount;
    }

    /**
     * Returns -1 when meet has no workflow and otherwise the workflow's due date. The result is
     * cached after the first call.
     */
    public long getTimestamp() {
        if (timestamp == null) {
            if (meet.getWorkflow() == null) {
                timestamp = -1L;
            } else {
                timestamp = WorkflowUtil.getFlowDueDate(meet.getWorkflow());
            }
        }

        return timestamp;
    }

    final boolean isPinned() {
        if (closed == null) {
            closed = meet.isFavorite();
        }

        return closed;
    }

    /**
     * The first team entry with a matching id decides the result. A missing is_invite_by_team flag
     * reads as false, and teamId must not be null.
     */
    public boolean isInvitedByTeam(String teamId) {
        JSONArray array = getJson().optJSONArray("teams");
        if (array == null) return false;

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            if (teamId.equals(obj.optString("id"))) return obj.optBoolean("is_invite_by_team");
        }

        return false;
    }

    /**
     * Non-user boards keep the dueInfo they were created with.
     */
    public void updateDueInfo(long now) {
        // Recompute only when the day has changed since the last computation.
        if (meet.isUserBoard() && DateFormatUtils.daysBetween(dueInfo.getNow(), now) != 0) {
            // When the recompute runs, the new ChatDueInfo replaces the old one, which becomes the
            // baseline day for the next comparison.
            dueInfo = ChatDueInfo.fromChat(this, now);
        }
    }
}
