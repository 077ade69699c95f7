/*
 * Keeps and filters the member list of one binder for a ConversationMembersView. setData must run
 * first: it stores the binder, builds a Board holding only that board id, registers on EventBus
 * and creates the ActionDispatcher; attachView then registers the listeners and starts
 * loadContent. Binder events and fetch results go to onMembersLoaded, which fills memberList and
 * pendingMembers. refreshList merges those two lists with teams, sorts the result, and sends it
 * through a filter picked by binder type to showMembers, which records displayedMembers and
 * updates the view. Presence callbacks change the sort order of the displayed members, and
 * detachView and destroy undo the registrations.
 */
package app.conversation;

import android.content.DialogInterface;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.events2.EventBus;
import app.events2.Payload;
import app.image.ActionDispatcher;
import app.image.ActionListener;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.FormFieldState;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;

import com.belrazo.util.Log;

import androidx.collection.ArraySet;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemberListPresenter implements ConversationMembersPresenter, BinderService.MemberListener, PresenceManager.PresenceUpdateListener {
    private ConversationMembersView view;
    private UserBinder binder;
    /**
     * Created in setData with only its object id; from then on it is read for the binder type,
     * workflow, active users and presence states.
     */
    private Board memberStore;
    /**
     * Reset to false in attachView and set to true by onUpToDate or onThumbnailUpdated;
     * isListEmpty uses it to choose which status to read.
     */
    private boolean loaded = false;
    /**
     * Members from the last fetch that onMembersLoaded kept as visible.
     */
    private final List<BoardUserGroup> memberList = new ArrayList<>();
    /**
     * Active users of memberStore that passed the per-type checks in onMembersLoaded, plus guests
     * on social channels.
     */
    private final List<BoardUserGroup> pendingMembers = new ArrayList<>();
    /**
     * While true, team entries in memberList and pendingMembers are skipped in refreshList, and
     * the teams list is shown in their place.
     */
    private boolean teamsEnabled = true;
    /**
     * Replaced as a whole by the fetchSubscribers result, and grown or shrunk by the
     * MemberListener callbacks.
     */
    private List<BoardUserGroup> teams = new ArrayList<>();
    /**
     * The last list given to showMembers, kept even when no view is attached; onPresenceUpdated
     * searches it by user id.
     */
    private final List<BoardUserGroup> displayedMembers = new ArrayList<>();
    private final HashMap<String, FormFieldState> presenceMap = new HashMap<>();

    /**
     * Every add, remove or update from the dispatcher triggers a full rebuild; the changed
     * entities in the list are not used.
     */
    private final ActionListener dataListener = new ActionListener() {
        @Override
        public void onUpdate(List<? extends EntityBase> list) {
            refreshList();
        }

        @Override
        public void onRemove(List<? extends EntityBase> list) {
            refreshList();
        }

        @Override
        public void onAdd(List<? extends EntityBase> list) {
            refreshList();
        }
    };
    private ActionDispatcher pagination;
    /**
     * Most sync events refetch every member. onUpToDate instead marks the list loaded, runs the
     * filtered fetch, loads teams when enabled and releases the dispatcher.
     */
    private final BinderService.BinderEventListener eventListener = new BinderService.BinderEventListener() {
        @Override
        public void onSyncStarted() {
            loadMembers();
        }

        @Override
        public void onUpToDate(boolean status) {
            loaded = true;
            // Request current members
            refreshMembers();
            if (teamsEnabled) {
                loadTeams();
            }
            // The fetches above complete asynchronously, so the release happens before their
            // results arrive.
            pagination.release();
        }

        @Override
        public void onThumbnailUpdated() {
            loaded = true;
            loadMembers();
        }

        @Override
        public void onMembersCreated(List<BoardUserGroup> createdMembers) {
            loadMembers();
        }

        @Override
        public void onItemsAdded(List<BoardUserGroup> modifiedMembers) {
            loadMembers();
        }

        @Override
        public void onItemsRemoved(List<BoardUserGroup> removedMembers) {
            loadMembers();
        }
    };
    private boolean excludeHidden = false;
    private final BinderService memberService = new BinderInteractor();
    private final PresenceManager presenceService;

    public MemberListPresenter() {
        // Registered in the constructor so that binder events reach eventListener before
        // attachView starts loading.
        memberService.setBinderCallbacks(eventListener);
        // Setup presence
        presenceService = MepCoreManager.getInstance().getOrgManager();
    }

    /**
     * The name override is switched on only while sorting, so ITEM_COMPARATOR compares items in
     * that state. Example: memberList holds 3 entries, one of them a team, pendingMembers holds 1
     * and teams holds 2; with teams enabled, 2+1+2=5 rows are sorted, and the count passed on is
     * memberList.size()=3, which still includes the skipped team.
     */
    private void refreshList() {
        List<ChatItemWrapper> combined = new ArrayList<>();
        for (BoardUserGroup member : memberList) {
            // Team are displayed independently.
            if (teamsEnabled && member.isTeam()) {
                continue;
            }
            ChatItemWrapper item = ChatItemWrapper.wrap(member);
            item.setNameOverridden(true);
            combined.add(item);
        }
        for (BoardUserGroup member : pendingMembers) {
            // Team are displayed independently.
            if (teamsEnabled && member.isTeam()) {
                continue;
            }
            ChatItemWrapper item = ChatItemWrapper.wrap(member);
            item.setNameOverridden(true);
            combined.add(item);
        }
        if (teamsEnabled) {
            for (BoardUserGroup member : teams) {
                ChatItemWrapper item = ChatItemWrapper.wrap(member);
                item.setNameOverridden(true);
                combined.add(item);
            }
        }

        Collections.sort(combined, ConversationSettingsPresenter.ITEM_COMPARATOR);
        List<BoardUserGroup> members = new ArrayList<>();
        for (ChatItemWrapper item : combined) {
            item.setNameOverridden(false);
            members.add((BoardUserGroup) item.getItem());
        }
        // Relations, conversations and inboxes go through applyFilter, user boards through
        // filterByNames, and every other type is shown unfiltered.
        if (binder.isRelation() || binder.isConversation() || binder.isInbox()) {
            applyFilter(members, memberList.size());
        } else if (binder.isUserBoard()) {
            filterByNames(members, memberList.size());
        } else {
            showMembers(members, memberList.size());
        }

    }

    /**
     * Invited or guest members are collected as hidden, and the count includes those not joined
     * plus guests in a social meet. Example: A (regular), B (invited, not joined) and C (joined
     * guest, meet not social) with relationSize 3 give hidden=[B,C] and count 1. With
     * excludeHidden set, [A] is shown with 3-1=2; otherwise [B,C] is shown with 1. An empty list
     * returns early, so the view is not updated.
     */
    private void applyFilter(List<BoardUserGroup> members, int relationSize) {
        if (members == null || members.isEmpty()) return;
        List<BoardUserGroup> hidden = new ArrayList<>();
        int hiddenMemberCount = 0;
        for (BoardUserGroup member : members) {
            if (member.isInvited() ||
                    member.isGuest()) {
                hidden.add(member);
                if (!member.isJoined() || (member.isGuest() && BinderUtil.isSocialMeet(binder))) {
                    hiddenMemberCount++;
                }
            }
        }
        members.removeAll(hidden);
        if (excludeHidden) {
            showMembers(members, relationSize - hiddenMemberCount);
        } else {
            showMembers(hidden, hiddenMemberCount);
        }
    }

    /**
     * The presence map is refilled from memberStore only while a view is attached, but
     * displayedMembers is updated either way.
     */
    private void showMembers(List<BoardUserGroup> members, int relationSize) {
        if (view != null) {
            presenceMap.clear();
            presenceMap.putAll(BinderActionUtil.getBinderUserStates(memberStore));
            view.showMembers(members, relationSize);
        }
        displayedMembers.clear();
        displayedMembers.addAll(members);
    }

    /**
     * Keeps the members whose user id is an assignee of an active workflow step. The loop stops
     * once as many members as names have been found. Example: names [u1,u2] and members
     * [u1,u3,u2,u4] give activeMembers [u1,u2], and without excludeHidden they are shown with
     * count 2. With excludeHidden set, [u3,u4] is shown instead, with relationSize minus the
     * assignees that have not joined.
     */
    private void filterByNames(List<BoardUserGroup> members, int relationSize) {
        if (members == null || members.isEmpty()) return;
        List<String> memberNames = collectMemberNames(memberStore.getWorkflow());
        List<BoardUserGroup> activeMembers = new ArrayList<>();
        int hiddenMemberCount = 0;
        for (BoardUserGroup member : members) {
            if (activeMembers.size() == memberNames.size()) {
                break;
            }
            // A member whose id occurs twice in the names list would be added twice.
            // collectMemberNames returns each id once because ArraySet drops duplicates.
            for (String userId : memberNames) {
                if (userId.equals(member.getUserId())) {
                    activeMembers.add(member);
                    if (!member.isJoined()) {
                        hiddenMemberCount++;
                    }
                }
            }
        }
        members.removeAll(activeMembers);
        if (excludeHidden) {
            showMembers(members, relationSize - hiddenMemberCount);
        } else {
            showMembers(activeMembers, memberNames.size());
        }
    }

    /**
     * A null workflow yields an empty list. Otherwise the ids are gathered across all active
     * steps, so a user assigned to several steps appears once.
     */
    private List<String> collectMemberNames(Workflow workflow) {
        if (workflow == null) return Collections.emptyList();
        ArraySet<String> memberNames = new ArraySet<>();
        for (WorkflowStep step : workflow.getActiveSteps()) {
            for (BoardUserGroup user : step.getAssignees()) {
                memberNames.add(user.getUserId());
            }
        }
        return new ArrayList<>(memberNames);
    }

    /**
     * The unfiltered fetch; results go to onMembersLoaded, and on an error the current lists stay
     * as they were.
     */
    private void loadMembers() {
        if (memberService != null) {
            memberService.fetchBinderMembers(true, new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> members) {
                    onMembersLoaded(members);
                }

                @Override
                public void onError(int code, String message) {

                }
            });
        }
    }

    private void onMembersLoaded(List<BoardUserGroup> members) {
        List<BoardUserGroup> hidden = new ArrayList<>();
        List<BoardUserGroup> visible = new ArrayList<>();
        if (members != null) {
            for (BoardUserGroup member : members) {
                // A member is visible when not inactive, and in an inbox an invited member stays
                // visible even when inactive.
                if (!member.isInactive() || (memberStore.isInbox() && member.isInvited())) {
                    visible.add(member);
                } else {
                    hidden.add(member);
                }
            }
        }
        memberList.clear();
        memberList.addAll(visible);
        pendingMembers.clear();
        final boolean isOneOnOne = memberStore.isConversation();
        final boolean isRelation = memberStore.isRelation();
        final boolean isAdmin = MyProfileInteractorImpl.getInstance().getPermissions().isAdmin();
        List<BoardUserGroup> all = memberStore.getActiveUsersAll();
        // The iterator removes each user that none of these checks keeps. Relations keep guests.
        // Other types keep invited users, and then the peer in a 1:1 conversation, guests in an
        // inbox when the current user is an admin, or workflow assignees on a board type.
        for (Iterator<BoardUserGroup> iterator = all.iterator(); iterator.hasNext(); ) {
            BoardUserGroup member = iterator.next();
            if (isRelation) {
                if (member.isGuest()) {
                    continue;
                }
            } else {
                if (member.isInvited()) {
                    continue;
                }
                if (isOneOnOne) {
                    BoardUserGroup peer = BinderUtil.getPeerMember(memberStore);
                    if (member.getUserId().equals(peer.getUserId())) {
                        continue;
                    }
                } else if (memberStore.isInbox() ? isAdmin && member.isGuest() : memberStore.isBoardType() && matchesSelection(member)) {
                    continue;
                }
            }
            iterator.remove();
        }
        pendingMembers.addAll(all);
        // Add guests on social channels
        if (BinderUtil.isSocialChannel(memberStore)) {
            for (BoardUserGroup user : memberStore.getActiveUsers()) {
                if (!pendingMembers.contains(user) && user.isGuest()) {
                    pendingMembers.add(user);
                }
            }
        }

        refreshList();
    }

    /**
     * True when the member's user id is among the workflow assignee ids; it is recomputed from the
     * workflow on each call.
     */
    private boolean matchesSelection(BoardUserGroup member) {
        if (memberStore.isBoardType()) {
            List<String> names = collectMemberNames(memberStore.getWorkflow());
            if (names != null) {
                for (String name : names) {
                    if (member.getUserId().equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The filtered variant used once sync is up to date; its results take the same path as
     * loadMembers.
     */
    private void refreshMembers() {
        if (memberService != null) {
            memberService.fetchMembersFiltered(true, new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> members) {
                    onMembersLoaded(members);
                }

                @Override
                public void onError(int code, String message) {

                }
            });
        }
    }

    /**
     * Before loading completes, the binder's own status is checked; afterwards, the self board
     * user's status is checked. The result is true only for status 0, and a missing self user
     * gives false.
     */
    private boolean isListEmpty() {
        if (loaded) {
            BoardUserGroup self = memberStore.getSelfBoardUser();
            return self != null && self.getStatus() == 0;
        }
        return binder.getStatus() == 0;
    }

    /**
     * teams is emptied at once and replaced when the callback returns. refreshList is not called
     * there, so the new teams appear on the next rebuild.
     */
    private void loadTeams() {
        teams.clear();
        memberService.fetchSubscribers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> subscriberList) {
                Log.d(TAG, "subscribeTeams teams = {}", subscriberList);
                teams = subscriberList;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Each update changes only the first displayed member whose id matches, storing the presence
     * status as its sort order. The view is then told that members changed, with null.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> updates) {
        for (PresenceInteractor.PresenceData data : updates) {
            for (User member : displayedMembers) {
                if (data.userId.equals(member.getUserId())) {
                    member.setSortOrder(data.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.onMembersChanged(null);
        }
    }

    private static final String TAG = "w";

    /**
     * binder must already be set through setData, because loadContent uses it. The member listener
     * is registered only while teams are enabled.
     */
    @Override
    public void attachView(ConversationMembersView v) {
        view = v;
        if (teamsEnabled) {
            memberService.registerMemberListener(MemberListPresenter.this);
        }
        loaded = false;
        memberService.loadContent(binder, null);
        presenceService.addBatchListener(this);
    }

    @Override
    public boolean isMemberListLoaded() {
        return loaded;
    }

    /**
     * Shows the floating view and deletes the given member, hiding the floating view on both
     * outcomes. The error dialog's retry calls this method again with the same member.
     */
    @Override
    public void setAssignee(BoardUserGroup assignee) {
        view.ensureFloatView();
        memberService.deleteBinderMember(assignee, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                view.hideFloatingView();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                view.hideFloatingView();
                view.showErrorDialog(errorCode, (dialog, which) -> retry(assignee, dialog, which));
            }

            private void retry(BoardUserGroup user, DialogInterface dialog, int which) {
                setAssignee(user);
            }

        });
    }

    @Override
    public Map<String, FormFieldState> getPresenceMap() {
        return presenceMap;
    }

    /**
     * Undoes the EventBus registration made in setData and disconnects the service. The dispatcher
     * exists only after setData.
     */
    @Override
    public void detachView() {
        EventBus.unregister(this);
        memberService.disconnect();
        if (pagination != null) {
            pagination.load();
        }
    }

    /**
     * Later callbacks check view for null, so they stop updating the UI once this runs.
     */
    @Override
    public void destroy() {
        view = null;
        // Remove presence update
        if (presenceService != null) {
            presenceService.removeBatchListener(this);
        }
    }


    @Override
    public Board getBinderQuery() {
        return memberService == null ? null : memberService.getBinderSettings();
    }

    /**
     * memberList plus teams when teams are enabled; pendingMembers are not included.
     */
    @Override
    public List<BoardUserGroup> getSelectedMembers() {
        List<BoardUserGroup> members = new ArrayList<>();
        members.addAll(memberList);
        if (teamsEnabled) {
            members.addAll(teams);
        }
        return members;
    }

    /**
     * Resets teamsEnabled to true and builds a new memberStore, so calling it again replaces the
     * board the presenter reads.
     */
    @Override
    public void setData(UserBinder data) {
        binder = data;
        memberStore = new Board();
        memberStore.setObjectId(data.getBoardId());
        teamsEnabled = true;
        EventBus.register(this);
        pagination = new ActionDispatcher(memberStore, dataListener);
    }

    @Override
    public <T extends User> void queryPresence(List<T> users) {
        presenceService.updateUserPresence(users, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.onMembersChanged(users);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * When set, the filters show the remaining members with reduced counts; otherwise they show
     * only the filtered-out group.
     */
    @Override
    public void setGuest(boolean guest) {
        this.excludeHidden = guest;
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Only payloads of type 221 trigger a refetch; all other payloads are ignored.
        if (payload.getType() == 221) {
            loadMembers();
        }
    }

    /**
     * Team changes are applied to teams and followed by a rebuild; onMembersUpdated rebuilds
     * without changing any list.
     */
    @Override
    public void onMembersAdded(List<BoardUserGroup> members) {
        teams.addAll(members);
        refreshList();
    }

    @Override
    public void onMembersUpdated(List<BoardUserGroup> members) {
        refreshList();
    }

    @Override
    public boolean canAddMembers() {
        AclManager manager = MepCoreManager.getInstance().getBoardManager();
        // Adding is refused for inactive binders, external meets, conversations other than a 1:1
        // one with a client, or when isListEmpty is false. After that come the share permission,
        // guest ownership and admin checks for relations.
        if (binder.isInactive() ||
                BinderUtil.isExternalMeet(binder) ||
                (binder.isConversation() && !BinderUtil.isMeetOwnedByMe(binder)) ||
                !isListEmpty()) {
            return false;
        }
        if (!manager.canShare()) {
            return false;
        }

        if (MyProfileInteractorImpl.getInstance().getPermissions().isGuest() && !binder.isOwner()) {
            return false;
        }
        // A relation additionally requires the current user to be an admin; other binder types
        // pass once the earlier checks succeed.
        return !binder.isRelation() || MyProfileInteractorImpl.getInstance().getPermissions().isAdmin();
    }

    /**
     * A null member is ignored. On success, when memberStore is not restricted, the settings map
     * is read, and the view shows the invite-sent message when "has_board_owner_delegate" is true.
     * On failure, the error dialog retries with the same member.
     */
    @Override
    public void removeMember(final BoardUserGroup member) {
        if (member == null) {
            return;
        }
        if (memberService != null) {
            memberService.leaveBinder(member,
                    new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            Log.i(TAG, "removeMember: completed");
                            if (memberService != null &&
                                    BinderUtil.isNotRestricted(memberStore)) {
                                memberService.fetchSettingsMap(new ResultCallback2<Map<String, Object>>() {
                                    @Override
                                    public void onResult(Map<String, Object> map) {
                                        if (map.containsKey("has_board_owner_delegate")) {
                                            boolean hasDelegate = (Boolean) map.get("has_board_owner_delegate");
                                            Log.i(TAG, "fetchOwnerCap: value={}", hasDelegate);
                                            if (view != null && hasDelegate) {
                                                view.showInviteSentMessage();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {

                                    }
                                });
                            }
                        }

                        private void retry(BoardUserGroup user) {
                            removeMember(user);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);
                            if (view != null) {
                                view.showErrorDialog(errorCode, (dialog, which) -> retry(member));
                            }
                        }
                    });
        }
    }

    @Override
    public void onMembersRemoved(List<BoardUserGroup> members) {
        teams.removeAll(members);
        refreshList();
    }
}
