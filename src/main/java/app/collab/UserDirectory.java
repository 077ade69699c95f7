/*
 * Gives one entry point to the org's people: locally cached relations and directory members,
 * server-side member queries, and team lookups. Relations and members live in separate caches that
 * a contact index joins. List and search calls either answer from those caches or go to the
 * server, depending on the profile's canUseLocalCache permission. List results arrive through
 * MemberListCallback, and release tears everything down.
 */
package app.collab;

import app.util.StringUtils;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.model.BizGroupMember;
import app.model.SimpleEntity;
import app.model.User;
import app.model.UserRelation;
import app.model.UserTeam;
import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Collection;
import java.util.List;
import api.Remote;

public final class UserDirectory {

    private final RelationCache itemStore;
    private final RelationManager syncer;
    private final ContactCache memberStore;
    private final ContactManager memberIndex;
    private final OrgMemberSearcher remoteUsers;
    private final PublicTeamRepository appStore;
    private final UserTeamRepository localAccounts;

    /**
     * memberIndex reads from both caches and syncer works on itemStore, so both caches are built
     * first. A null orgId becomes an empty string for the org-scoped searcher and team repository.
     */
    UserDirectory(Remote.ApiClient apiClient, String orgId, ConversationManager conversationManager) {
        this.itemStore = new RelationCache(apiClient);
        this.memberStore = new ContactCache(apiClient);
        this.memberIndex = new ContactManager(this.itemStore, this.memberStore);
        this.syncer = new RelationManager(conversationManager, this.itemStore);
        if (orgId == null) {
            orgId = "";
        }

        this.remoteUsers = new OrgMemberSearcher(apiClient, orgId);
        this.localAccounts = new UserTeamRepository(apiClient);
        this.appStore = new PublicTeamRepository(apiClient, orgId);
    }

    /**
     * Checks nine text fields in a fixed order with StringUtils.contains and stops at the first
     * hit. The query is passed as given, so matching rules such as case are left to StringUtils.
     */
    private static boolean matchesQuery(String query, User user) {
        if (StringUtils.contains(user.getFirstName(), query)) {
            return true;
        } else if (StringUtils.contains(user.getLastName(), query)) {
            return true;
        } else if (StringUtils.contains(user.getDisplayName(), query)) {
            return true;
        } else if (StringUtils.contains(user.getDisplayId(), query)) {
            return true;
        } else if (StringUtils.contains(user.getEmail(), query)) {
            return true;
        } else if (StringUtils.contains(user.getTitle(), query)) {
            return true;
        } else if (StringUtils.contains(user.getPhoneNumber(), query)) {
            return true;
        } else if (StringUtils.contains(user.getExtensionPhoneNumber(), query)) {
            return true;
        } else {
            return StringUtils.contains(user.getWorkPhoneNumber(), query);
        }
    }

    /**
     * Clears the team repositories and the searcher, then resets the syncer and closes the contact
     * index before emptying the two caches it reads from.
     */
    void release() {
        this.appStore.clear();
        this.localAccounts.clear();
        this.remoteUsers.release();
        this.syncer.reset();
        this.memberIndex.close();
        this.memberStore.clear();
        this.itemStore.clear();
    }

    RelationManager getSyncer() {
        return this.syncer;
    }

    public void fetchUserById(String id, ResultCallback2<BizGroupMember> callback) {
        this.remoteUsers.queryInternalTeams(id, callback);
    }

    public SimpleEntity getMember(String id) {
        return this.memberIndex.getContact(id);
    }

    public SimpleEntity getUserByEmail(String email) {
        return this.memberStore.findByKey(email);
    }

    public UserRelation getItemById(String id) {
        return this.itemStore.findByKey(id);
    }

    /** The relation (client connection) kept for the user id: getItemById. */
    public UserRelation getRelation(String userId) {
        return getItemById(userId);
    }

    public UserRelation findRelation(String userId) {
        return getRelation(userId);
    }

    /** The directory member with the id: getMember. */
    public SimpleEntity findEntity(String id) {
        return getMember(id);
    }

    public boolean isMember(User user) {
        return this.memberIndex.hasContact(user);
    }

    public void fetchMembers(MemberFilter filter, long lastUpdate, boolean paging, boolean isSearchBot, MemberListCallback callback) {
        this.remoteUsers.loadPages(filter, lastUpdate, paging, isSearchBot, callback);
    }

    /**
     * With the local-cache permission the answer is synchronous: all cached relations, plus
     * directory members when isSearchBot is set, reported once. lastUpdate and desc are used only
     * on the server path.
     */
    public void loadUsers(long lastUpdate, boolean desc, boolean isSearchBot, MemberListCallback callback) {
        if (MyProfileInteractorImpl.getInstance().getPermissions().canUseLocalCache()) {
            List<UserRelation> items = this.getAllItems();
            List<User> allContacts = new ArrayList<>(items);
            if (isSearchBot) {
                allContacts.addAll(this.getAllMembers());
            }

            if (callback != null) {
                callback.onSuccess(allContacts, false, 0L);
            }
        } else {
            this.remoteUsers.retrieveAllClients(lastUpdate, desc, isSearchBot, callback);
        }
    }

    public void searchUsers(MemberFilter filter, MemberListCallback callback) {
        this.remoteUsers.getFilteredMembers(filter, callback);
    }

    /**
     * Copies the cache's items, so the caller's list is independent of later cache changes.
     */
    public List<UserRelation> getAllItems() {
        Collection<UserRelation> items = this.itemStore.getItems();
        return new ArrayList<>(items);
    }

    public List<SimpleEntity> getAllMembers() {
        return new ArrayList<>(this.memberIndex.getContacts());
    }

    /**
     * Wraps fetchUsersByIds with a one-id list: an empty or null result gives onResult(null),
     * otherwise the first member is returned. The callback is called without a null check, so it
     * must be non-null.
     */
    public void fetchUser(final String userId, final ResultCallback2<BizGroupMember> callback) {
        this.fetchUsersByIds(Collections.singletonList(userId), new ResultCallback2<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> users) {
                if (CollectionUtils.isEmpty(users)) {
                    callback.onResult(null);
                } else {
                    BizGroupMember user = users.get(0);
                    callback.onResult(user);
                }

            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onError(errorCode, error);
            }
        });
    }

    /**
     * The local path searches relations, adds directory members only when isDse is set, then keeps
     * the entries that pass filter. lastUpdate, desc, dseBot and restrictDirectory reach only the
     * server search. Example: the query matches 3 relations and 2 members, isDse is false, and the
     * filter passes 2 of the 3, so the callback gets those 2.
     */
    public void searchUsersPaged(String query, MemberFilter filter, long lastUpdate, boolean desc, boolean dseBot, boolean restrictDirectory, boolean isDse, MemberListCallback callback) {
        if (MyProfileInteractorImpl.getInstance().getPermissions().canUseLocalCache()) {
            List<UserRelation> items = this.getItemsMatching(query);
            List allContacts = new ArrayList(items);
            if (isDse) {
                allContacts.addAll(this.getMembersMatching(query));
            }

            if (filter != null) {
                List<User> filteredList = new ArrayList<>(allContacts.size());
                Iterator iterator = allContacts.iterator();

                while (iterator.hasNext()) {
                    User user = (User) iterator.next();
                    if (filter.test(user)) {
                        filteredList.add(user);
                    }
                }

                allContacts = filteredList;
            }

            if (callback != null) {
                callback.onSuccess(allContacts, false, 0L);
            }
        } else {
            this.remoteUsers.search(query, filter, lastUpdate, desc, dseBot, restrictDirectory, isDse, callback);
        }

    }

    public void fetchUsersByIds(List<String> ids, ResultCallback2<List<BizGroupMember>> callback) {
        this.remoteUsers.searchByUserIds(ids, callback);
    }

    /**
     * Looks each id up in the team repository in list order and skips ids it does not hold, so the
     * result can be shorter than the input.
     */
    public List<UserTeam> getAppsByIds(List<String> orgUserIds) {
        List<UserTeam> apps = new ArrayList<>(orgUserIds.size());
        Iterator iterator = orgUserIds.iterator();

        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            UserTeam client = appStore.getTeam(id);
            if (client != null) {
                apps.add(client);
            }
        }

        return apps;
    }

    /**
     * Builds a new list of the directory members for which matchesQuery holds; the index's own
     * list is only iterated.
     */
    public List<SimpleEntity> getMembersMatching(String query) {
        List<SimpleEntity> allMembers = this.memberIndex.getContacts();
        List<SimpleEntity> filteredMembers = new ArrayList<>(allMembers.size());
        Iterator iterator = allMembers.iterator();

        while (iterator.hasNext()) {
            SimpleEntity member = (SimpleEntity) iterator.next();
            if (matchesQuery(query, member)) {
                filteredMembers.add(member);
            }
        }

        return filteredMembers;
    }

    /**
     * Works on a copy from getAllItems, so the matching runs over a snapshot of the relation
     * cache.
     */
    public List<UserRelation> getItemsMatching(String query) {
        List<UserRelation> items = this.getAllItems();
        List<UserRelation> filteredItems = new ArrayList<>(items.size());
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            UserRelation item = (UserRelation) iterator.next();
            if (matchesQuery(query, item)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * Relation listeners attach to the relation cache, while member listeners attach to the
     * contact index.
     */
    public void addItemListener(RepositoryListener<UserRelation> listener) {
        this.itemStore.addListener(listener);
    }

    public void addMemberListener(RepositoryListener<SimpleEntity> listener) {
        this.memberIndex.addListener(listener);
    }

    public void removeItemListener(RepositoryListener<UserRelation> listener) {
        this.itemStore.removeListener(listener);
    }

    /**
     * The local-cache paths in this class report hasNext false and count 0, delivering everything
     * in one call.
     */
    public interface MemberListCallback {

        void onSuccess(List<User> users, boolean hasNext, long count);

        void onError(int errorCode, String error);
    }

    /**
     * Applied to each candidate in searchUsersPaged's local path; returning true keeps the user.
     */
    public interface MemberFilter {

        boolean test(User user);
    }

}
