/*
 * Drives a contacts and teams browser. It loads internal, external and team contacts from a user
 * directory, pages through them and searches them, keeps a presence-aware cache, and pushes
 * results to a TeamBrowseView. setData must run first to create the interactors and register on
 * the event bus; attachView then adds the presence listener, and detachView and destroy undo both.
 * All loads share the paging state (nextStartSequence, loadedSequence, hasMore) and the scope and
 * keyword of the latest request. Asynchronous callbacks compare against that state to drop stale
 * or search-mode replies, and repository callbacks keep contactsById in step with additions,
 * deactivations and deletions.
 */
package contacts;

import app.util.StringUtils;

import android.os.Bundle;
import android.text.TextUtils;

import app.events2.EventBus;
import app.events2.Payload;

import com.belrazo.util.Log;

import app.model.BizGroupMember;
import app.model.SimpleEntity;
import app.model.User;
import app.model.UserRelation;
import app.model.UserTeam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.binder.BinderApi;
import app.binder.BizGroupInteractorImpl;
import app.binder.ChannelInteractor;
import app.binder.ContactsInteractor;
import app.binder.ContactsInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.UserTeamsInteractorImpl;

import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.RepositoryListener;
import app.collab.UserDirectory;

import app.update.TracerManager;

import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses supply onTeamsLoaded and searchAvailableClients; the paging, filtering and event
 * handling here are shared by all of them.
 */
public abstract class ContactsPresenter implements TeamDetailsView, ContactsInteractor.ContactsListener,
        PresenceManager.PresenceUpdateListener, RepositoryListener<UserRelation>, BinderApi.ItemListener {
    protected static final String TAG = "f";
    protected TeamBrowseView view;

    /**
     * Scope of the most recent load or search. includeRelations and includeCollaborators read it,
     * so it must be assigned before they are called. Asynchronous replies compare against it to
     * detect a newer request.
     */
    protected ContactScope contactType;
    /**
     * Keyword of the latest search. It is compared with the keyword captured in a TeamEntry
     * callback, so a reply to an older search is dropped.
     */
    String keyword;
    /**
     * Internal contacts from the last non-empty first page, grown by loadNextPage.
     * onPresenceUpdated scans it together with contactsById.
     */
    private List<User> cachedContacts = new ArrayList();
    /**
     * Start sequence the directory returned for the next page; 0 means start from the top.
     */
    private long nextStartSequence = 0L;
    /**
     * Start sequence already requested. Each next-page method copies nextStartSequence here before
     * it sends a request, so a repeated call for the same page is refused until a reply moves
     * nextStartSequence.
     */
    private long loadedSequence = 0L;
    /**
     * Whether the directory reported more pages; every next-page method skips its request while
     * this is false.
     */
    private boolean hasMore = true;
    protected boolean isSearchMode;
    /**
     * External contacts by id, created and cleared by fetchRelationList. It stays null until then,
     * and the UserRelation event handlers check for that before using it.
     */
    private Map<String, User> contactsById;

    /**
     * When false, users for whom isMyself2 is true are filtered out of loaded lists and rejected
     * by RelationFilter.
     */
    protected boolean includeClients = false;
    private boolean includeInactive = false;

    private ContactsInteractor presenceSubscriber;

    /**
     * Created in setData, then disposed and set to null in detachView. Team fetching and the bus
     * event lookup do nothing while it is null.
     */
    private BinderApi contactSearcher;
    protected PresenceManager presenceManager;
    protected UserDirectory contactDataSource;
    protected ChannelInteractor teamLoader;

    /**
     * Set by search and fetchRelationContacts for the EXTERNAL scope. While it is true, the
     * repository event handlers leave the view alone, and the list comes from
     * searchAvailableClients instead.
     */
    private boolean availableClientsOnly = false;

    /**
     * User ids that limit which guests pass RelationFilter; a null or empty list lets all guests
     * through.
     */
    private List<String> filterIds;

    /**
     * Filter used for internal scopes. Inactive users pass only with includeInactive, and
     * isMyself2 users only with includeClients. With includeRelation, guests pass only if they are
     * listed in a non-empty filterIds, and every other user passes. Without includeRelation, only
     * users for whom isUnknownType is true pass. Example with includeRelation true and filterIds
     * ["u1"]: active guest u1 passes, active guest u2 fails, and an active non-guest passes.
     */
    private class RelationFilter implements UserDirectory.MemberFilter {
        final boolean includeRelation;

        RelationFilter(boolean includeRelation) {
            this.includeRelation = includeRelation;
        }

        @Override
        public boolean test(User m) {
            if (m.isInactive() && !includeInactive) {
                return false;
            } else if (m.isMyself2() && !includeClients) {
                return false;
            }
            if (includeRelation) {
                if (m.isGuest() && filterIds != null && !filterIds.isEmpty()) {
                    if (filterIds.contains(m.getUserId())) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            return m.isUnknownType();
        }
    }

    // Loads the teams from the organization and listens for their changes
    private void fetchTeamListFromOrg() {
        Log.d(TAG, "fetchTeamListFormOrg");
        // Runs only after setData has created contactSearcher. The presenter registers as its item
        // listener before the fetch, so later team events reach it.
        if (contactSearcher != null) {
            contactSearcher.addItemListener(this);
            contactSearcher.fetchAllItems(new ResultCallback2<Collection<UserTeam>>() {
                @Override
                public void onResult(Collection<UserTeam> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    splitTeams(teams);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePublicTeam errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Removes teams for which isAcdTeam or isSrTeam is true from the given collection itself, so
     * that collection must support Iterator.remove. The rest are split by group type: 10 goes to
     * the first list, 20 to the second, and any other type to neither. Example: types [10, 20, 30]
     * give one team in each list, and the type-30 team stays in the collection but is not passed
     * on.
     */
    private void splitTeams(Collection<UserTeam> teams) {
        List<UserTeam> publicTeams = new ArrayList<>();
        List<UserTeam> privateTeams = new ArrayList<>();
        Iterator<UserTeam> it = teams.iterator();
        while (it.hasNext()) {
            final UserTeam team = it.next();
            if (team.isAcdTeam() || team.isSrTeam()) {
                it.remove();
                continue;
            }
            if (team.getGroupType() == 10) {
                publicTeams.add(team);
            } else if (team.getGroupType() == 20) {
                privateTeams.add(team);
            }
        }
        onTeamsLoaded(publicTeams, privateTeams);
    }

    // Loads the teams of the current user
    private void fetchTeamListFromUser() {
        Log.d(TAG, "fetchTeamListFormUser");
        // The loader is created once and kept across calls; detachView only clears it and does not
        // discard it.
        if (teamLoader == null) {
            teamLoader = new UserTeamsInteractorImpl();
            teamLoader.addListener(null);
        }
        teamLoader.loadBoards(new ResultCallback2<Collection<UserTeam>>() {
            @Override
            public void onResult(Collection<UserTeam> teams) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teams);
                splitTeams(teams);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, message);
            }
        });
    }


    /**
     * Filter for the EXTERNAL keyword search. It drops inactive users unless includeInactive is
     * set and applies no other rule.
     */
    private class AvailableClientFilter implements UserDirectory.MemberFilter {
        @Override
        public boolean test(User contact) {
            return !contact.isInactive() || includeInactive;
        }
    }

    /**
     * Receives the result of splitTeams: group type 10 teams first, group type 20 teams second.
     */
    abstract void onTeamsLoaded(List<UserTeam> teams, List<UserTeam> result);

    /**
     * Collaborator event listener that mirrors the UserRelation handlers below. It applies the
     * same rules to contactsById and to the view.
     */
    RepositoryListener<SimpleEntity> collaboratorListener = new RepositoryListener<SimpleEntity>() {
        // Skips inactive entities and records the rest in contactsById when the map exists. They
        // are appended to the view only while an EXTERNAL list is shown that is neither a search
        // nor the available-clients list.
        private void handleCreated(Collection<SimpleEntity> items) {
            Log.d(TAG, "Collaborators 2 onCreated: {}", items);
            List<SimpleEntity> updates = new ArrayList<>();
            if (items != null) {
                for (SimpleEntity t : items) {
                    if (t.isInactive()) {
                        continue;
                    }
                    updates.add(t);
                    if (contactsById != null) {
                        contactsById.put(t.getId(), t);
                    }
                }
            }
            if (view != null && contactType == ContactScope.EXTERNAL && !isSearchMode && !availableClientsOnly) {
                view.showItemsPage(updates, true);
            }
        }

        @Override
        public void onItemsLoaded(Collection<SimpleEntity> item) {
        }

        // A known entity that became inactive is removed from the map and the view unless
        // includeInactive is set. An active entity not yet known is added. A known active entity
        // causes no view change. contactsById must already exist here.
        @Override
        public void onItemsUpdated(Collection<SimpleEntity> items) {
            Log.d(TAG, "Collaborators onUpdated: {}", items);
            List<SimpleEntity> updates = new ArrayList<>();
            List<SimpleEntity> removes = new ArrayList<>();
            if (items != null) {
                for (SimpleEntity t : items) {
                    if (t.isInactive()) {
                        if (!includeInactive && contactsById.containsKey(t.getId())) {
                            removes.add(t);
                            contactsById.remove(t.getId());
                        }
                        continue;
                    }
                    if (!contactsById.containsKey(t.getId())) {
                        updates.add(t);
                        contactsById.put(t.getId(), t);
                    }
                }
            }
            if (view != null && contactType == ContactScope.EXTERNAL && !isSearchMode && !availableClientsOnly) {
                view.showFilteredItems(removes);
                view.showItemsPage(updates, true);
            }
        }

        @Override
        public void onItemsCreated(Collection<SimpleEntity> items) {
            Log.d(TAG, "Collaborators onCreated: {}", items);
            // Creation events are handled at once, in the same order as updates and deletions.
            handleCreated(items);
        }

        @Override
        public void onItemsDeleted(Collection<SimpleEntity> items) {
            Log.d(TAG, "Collaborators onDeleted: {}", items);
            if (items != null) {
                Iterator<SimpleEntity> iterator = items.iterator();
                while (iterator.hasNext()) {
                    SimpleEntity t = iterator.next();
                    if (contactsById != null) {
                        contactsById.remove(t.getId());
                    }
                }
            }
            // Removals reach the view even outside the EXTERNAL scope or in search mode; only the
            // available-clients list is left as it is.
            if (view != null && !availableClientsOnly) {
                List<SimpleEntity> removedMembers = new ArrayList<>(items);
                view.showFilteredItems(removedMembers);
            }
        }
    };

    /**
     * Releases what setData created and unregisters from the event bus. destroy separately drops
     * the view and the presence listener.
     */
    @Override
    public void detachView() {
        if (contactsById != null) {
            contactsById.clear();
        }
        // The subscriber is cleaned up and set to null, so a later setData creates a new one.
        if (presenceSubscriber != null) {
            presenceSubscriber.cleanup();
            presenceSubscriber = null;
        }
        if (contactSearcher != null) {
            contactSearcher.dispose();
            contactSearcher = null;
        }
        if (contactDataSource != null) {
            contactDataSource.removeItemListener(this);
        }
        if (teamLoader != null) {
            teamLoader.clear();
        }
        EventBus.unregister(this);
    }

    @Override
    public void destroy() {
        // Clearing the view makes every pending callback skip its view updates, because each one
        // checks view for null first.
        view = null;
        if (presenceManager != null) {
            presenceManager.removeBatchListener(this);
        }
    }

    /**
     * Must run before any load or search. While contactDataSource is null, search and
     * fetchRelationContacts do nothing and fetchContacts shows a null list. Registering on the
     * event bus here is what lets onSubscribeEvent receive events.
     */
    @Override
    public void setData(Void data) {
        EventBus.register(this);
        presenceSubscriber = new ContactsInteractorImpl();
        presenceSubscriber.setup(TracerManager.getTracer(), this);
        contactSearcher = new BizGroupInteractorImpl();
        contactDataSource = MepCoreManager.getInstance().getChatManager();
        presenceManager = MepCoreManager.getInstance().getOrgManager();
    }

    /**
     * Implemented by subclasses for the available-clients variant of the EXTERNAL list. keyword is
     * null when the call comes from fetchRelationContacts.
     */
    abstract void searchAvailableClients(String keyword, boolean excludeBots);

    /**
     * Resets paging to the first page and picks the directory query by scope. EXTERNAL either
     * hands off to searchAvailableClients or searches guests plus relations, adding collaborators
     * unless the current user has collaborator conversations disabled. Any other scope searches
     * members through RelationFilter and adds relations and collaborators only for ALL.
     * contactType and keyword are set first, because includeRelations and the reply check in
     * KeywordSearchCallback read them.
     */
    @Override
    public void search(String keyword, boolean force, boolean excludeBots, ContactScope type, boolean availableClients) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + type + " availableClients = " + availableClients);
        contactType = type;
        this.keyword = keyword;

        if (contactDataSource != null) {
            nextStartSequence = 0L;
            loadedSequence = 0L;
            if (type == ContactScope.EXTERNAL) {
                availableClientsOnly = availableClients;
                if (view != null) {
                    view.ensureFloatView();
                }
                if (availableClientsOnly) {
                    searchAvailableClients(keyword, excludeBots);
                } else {
                    UserDirectory.MemberFilter filter = new AvailableClientFilter();
                    boolean includeGuest = true;
                    boolean includeMember = false;
                    boolean includeRelation = true;
                    boolean includeCollaborator = !MepCoreManager.getInstance().getUserManager().getCurrentUser().isCollaboratorConversationDisabled();
                    searchContacts(type, keyword, filter, includeGuest, includeMember, includeRelation, includeCollaborator, force, excludeBots);
                }
            } else {
                boolean includeGuest = false;
                boolean includeMember = true;
                boolean includeRelation = includeRelations();
                boolean includeCollaborator = includeCollaborators();
                UserDirectory.MemberFilter filter = new RelationFilter(includeRelation);
                searchContacts(type, keyword, filter, includeGuest, includeMember, includeRelation, includeCollaborator, force, excludeBots);
            }
        }
    }

    /**
     * True only for the ALL scope, and only when the current user has not disabled collaborator
     * conversations.
     */
    private boolean includeCollaborators() {
        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().isCollaboratorConversationDisabled()) {
            return false;
        }
        return includeRelations();
    }

    private boolean includeRelations() {
        return contactType == ContactScope.ALL;
    }

    /**
     * The callback receives the presenter's current keyword and scope as a snapshot, alongside the
     * requested ones, and drops the reply if either has changed by then. excludeBots becomes the
     * callback's applyDirectly value and force becomes its flag.
     */
    private void searchContacts(ContactScope type, String keyword, UserDirectory.MemberFilter filter,
                                boolean includeGuest, boolean includeMember, boolean includeRelation, boolean includeCollaborator, boolean force, boolean excludeBots) {
        if (view != null) {
            view.ensureFloatView();
        }
        contactDataSource.searchUsersPaged(keyword, filter,
                nextStartSequence, includeGuest, includeMember, includeRelation, includeCollaborator,
                new KeywordSearchCallback(this, this.keyword, this.contactType, type, keyword, excludeBots, force));
    }

    /**
     * Loads one page of external users from start, drops group members through removeHiddenClients
     * when refresh is set, then filters the rest and caches them. A reply that arrives in search
     * mode is ignored entirely: paging does not advance and callback is not called. Kept users go
     * into contactsById, so fetchRelationList must already have created that map.
     */
    private void retrieveClientsPage(long start, boolean refresh, ResultCallback2<List<User>> callback) {
        boolean includeClient = !MepCoreManager.getInstance().getUserManager().getCurrentUser().isCollaboratorConversationDisabled();
        contactDataSource.loadUsers(start, true, includeClient, new UserDirectory.MemberListCallback() {
            @Override
            public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
                removeHiddenClients(users, refresh, new ResultCallback2<List<User>>() {
                    @Override
                    public void onResult(List<User> results) {
                        if (view != null) {
                            view.hideFloatingView();
                        }
                        if (isSearchMode) {
                            Log.d(TAG, "retrieveAllClientsBySequence : mIsSearchModel" + isSearchMode);
                            return;
                        }
                        // Filtering works on the result list itself, so the list handed to
                        // callback holds only the kept users.
                        Iterator<User> iterator = results.iterator();
                        while (iterator.hasNext()) {
                            User c = iterator.next();
                            if (!includeInactive && c.isInactive()) {
                                iterator.remove();
                            } else if (!includeClients && c.isMyself2()) {
                                iterator.remove();
                            } else {
                                contactsById.put(c.getId(), c);
                            }
                        }
                        // The callback parameter shadows the field, so the field is reached
                        // through the outer instance.
                        ContactsPresenter.this.nextStartSequence = nextStartSequence;
                        ContactsPresenter.this.hasMore = hasNext;
                        if (view != null) {
                            view.setRefreshing(hasMore);
                        }
                        if (callback != null) {
                            callback.onResult(results);
                        }
                    }
                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideFloatingView();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    // When refresh is set, drops users that have an active group membership
    private <T extends User> void removeHiddenClients(List<T> users, boolean refresh, ResultCallback2<List<T>> callback) {
        // Users with an empty userId never enter the map, so they are dropped from a refreshed
        // result. The result follows map order, not input order, and a repeated userId keeps only
        // its last user. Example: A(u1), B(u2) and C(no id); if u1 comes back as an active member,
        // the result is [B].
        if (refresh) {
            final Map<String, T> userWithIds = new HashMap<>();
            for (T u : users) {
                String userId = u.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    userWithIds.put(userId, u);
                }
            }
            contactDataSource.fetchUsersByIds(new ArrayList<>(userWithIds.keySet()), new ResultCallback2<List<BizGroupMember>>() {
                @Override
                public void onResult(List<BizGroupMember> result) {
                    for (BizGroupMember u : result) {
                        if (u.isActive()) {
                            userWithIds.remove(u.getUserId());
                        }
                    }
                    if (callback != null) {
                        callback.onResult(new ArrayList<>(userWithIds.values()));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onResult(users);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(users);
            }
        }
    }

    /**
     * Starts the external list from scratch: contactsById is created if needed and cleared, and
     * paging restarts at sequence 0.
     */
    public void fetchRelationList(boolean refresh, ResultCallback2<List<User>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (contactDataSource != null) {
            if (view != null) {
                view.ensureFloatView();
            }
            if (contactsById == null) {
                contactsById = new HashMap<>();
            }
            contactsById.clear();
            loadedSequence = 0L;
            this.retrieveClientsPage(0L, refresh, callback);
        }
    }

    /**
     * When excludeBots is false, the bots are fetched and appended once, and the method then
     * calls itself with excludeBots set to true to show the list. The contacts list must be mutable.
     */
    protected void showContacts(List<User> contacts, boolean excludeBots) {
        Log.d(TAG, "setListItems: {}", contacts);
        if (!excludeBots) {
            MyProfileInteractorImpl.getInstance().fetchTeams(true, new ResultCallback2<List<BizGroupMember>>() {
                @Override
                public void onResult(List<BizGroupMember> teams) {
                    // Teams are appended after the contacts; the error path shows the contacts
                    // alone.
                    contacts.addAll(teams);
                    showContacts(contacts, true);
                }

                @Override
                public void onError(int errorCode, String message) {
                    showContacts(contacts, true);
                }
            });
        } else {
            if (view != null) {
                view.hideFloatingView();
                view.setListItems(contacts);
            }
        }
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        if (isSearchMode) {
            if (view != null) {
                view.notifyPresenceUpdatedForSearchResult(data);
            }
        } else {
            List<User> values = new ArrayList<>();
            if (contactsById != null) {
                values.addAll(contactsById.values());
            }

            if (cachedContacts != null) {
                values.addAll(cachedContacts);
            }

            for (PresenceInteractor.PresenceData presence : data) {
                Iterator<User> iterator = values.iterator();
                while (iterator.hasNext()) {
                    User user = iterator.next();
                    if (presence.userId.equals(user.getUserId())) {
                        user.setSortOrder(presence.status);
                        iterator.remove();
                    }
                }
            }

            if (view != null) {
                view.notifyPresenceUpdated(null);
            }
        }
    }

    /**
     * True when the keyword occurs, as judged by StringUtils.contains, in any of nine fields:
     * names, display id, email, title or one of three phone numbers.
     */
    protected static boolean matchesKeyword(String keyword, User entity) {
        if (StringUtils.contains(entity.getFirstName(), keyword)
                || StringUtils.contains(entity.getLastName(), keyword)
                || StringUtils.contains(entity.getDisplayName(), keyword)
                || StringUtils.contains(entity.getDisplayId(), keyword)
                || StringUtils.contains(entity.getEmail(), keyword)
                || StringUtils.contains(entity.getTitle(), keyword)
                || StringUtils.contains(entity.getPhoneNumber(), keyword)
                || StringUtils.contains(entity.getExtensionPhoneNumber(), keyword)
                || StringUtils.contains(entity.getWorkPhoneNumber(), keyword)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Case-insensitive comparison of keys computed in advance.
     */
    private static int compareByName(SortableContact<?> contact1, SortableContact<?> contact2) {
        return contact1.sortKey.compareToIgnoreCase(contact2.sortKey);
    }

    /**
     * Builds each sort key once rather than on every comparison, sorts the wrappers and returns a
     * new list; the input collection is left untouched. Collections.sort is stable, so contacts
     * with equal keys keep their input order.
     */
    protected static <T extends User> List<T> sortByName(Collection<T> contacts) {
        List<SortableContact<T>> converts = new ArrayList<>(contacts.size());
        for (T c : contacts) {
            converts.add(new SortableContact<>(c));
        }
        Collections.sort(converts, (contact1, contact2) -> {
            return compareByName(contact1, contact2);
        });
        List<T> origins = new ArrayList<>(contacts.size());
        for (SortableContact<T> c : converts) {
            origins.add(c.contact);
        }
        return origins;
    }

    /**
     * Pairs a contact with its name key, computed in advance for sortByName.
     */
    public static class SortableContact<T extends User> {
        String sortKey;
        T contact;

        SortableContact(T contact) {
            this.contact = contact;
            this.sortKey = buildSortKey(contact);
        }

        /**
         * Prefers "first last", then the first name alone, then getName, then the email. Otherwise
         * it returns an empty string, which sorts ahead of any non-empty key. Example: first "Ann"
         * and last "Lee" give "Ann Lee"; no first name and a name of "Bo" give "Bo".
         */
        public static String buildSortKey(User user) {
            String name = user.getFirstName();
            if (!TextUtils.isEmpty(name)) {
                String lastName = user.getLastName();
                if (TextUtils.isEmpty(lastName)) {
                    return name;
                } else {
                    return name + " " + lastName;
                }
            } else {
                name = user.getName();
                 if (!TextUtils.isEmpty(name)) {
                    return name;
                } else {
                    String email = user.getEmail();
                    return TextUtils.isEmpty(email) ? "" : email;
                }
            }
        }
    }

    @Override
    public void fetchRelationContacts(boolean refresh, boolean excludeBots, boolean availableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", availableClients);
        if (contactDataSource == null) {
            return;
        }
        contactType = ContactScope.EXTERNAL;
        availableClientsOnly = availableClients;
        if (view != null) {
            view.ensureFloatView();
        }
        if (availableClientsOnly) {
            searchAvailableClients(null, excludeBots);
        } else {
            fetchRelationList(refresh, new ResultCallback2<List<User>>() {
                @Override
                public void onResult(List<User> users) {
                    if (contactType == ContactScope.EXTERNAL) {
                        User self = MyProfileInteractorImpl.getInstance().getPermissions();
                        if (includeClients && self.isGuest()) {
                            users.add(self);
                        }
                        List<User> results = self.isGuest() ? sortByName(users) : users;
                        showContacts(results, excludeBots);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideFloatingView();
                        // A failure shows an empty list rather than leaving the previous one on
                        // screen.
                        view.setListItems(new ArrayList<User>());
                    }
                }
            });
        }
    }

    /**
     * Replaces the whole list with this page, records the next start sequence and updates the
     * refresh indicator from hasMore.
     */
    final void applyPage(List<User> users, long nextStartSequence, boolean hasMore, String keyword, boolean force) {
        if (view != null) {
            view.hideFloatingView();
            view.setListItems(users);
        }
        this.nextStartSequence = nextStartSequence;
        this.hasMore = hasMore;
        if (view != null) {
            view.setRefreshing(hasMore);
        }
    }

    @Override
    public void attachView(TeamBrowseView view) {
        this.view = view;
        if (presenceManager != null) {
            presenceManager.addBatchListener(this);
        }
    }

    @Override
    public void setIncludeInactive(boolean includeInactive) {
        this.includeInactive = includeInactive;
    }

    @Override
    public void fetchTeamList() {
        // Uses the current user's own teams when that user is of unknown type, is not an org admin
        // and canUseBridge is false; otherwise it loads the organization's teams.
        User user = MyProfileInteractorImpl.getInstance().getPermissions();
        AclManager mgr = MepCoreManager.getInstance().getBoardManager();
        if (user.isUnknownType() && !user.isOrgAdmin() && !mgr.canUseBridge()) {
            fetchTeamListFromUser();
        } else {
            fetchTeamListFromOrg();
        }
    }

    @Override
    public void loadNextPage(boolean searchMode) {
        if (hasMore && loadedSequence != nextStartSequence) {
            Log.d(TAG, "loadNextPage: start");
            loadedSequence = nextStartSequence;
            boolean includeRelation = includeRelations();
            boolean includeCollaborator = includeCollaborators();
            Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
            contactDataSource.fetchMembers(new RelationFilter(includeRelation), nextStartSequence, includeRelation, includeCollaborator, new UserDirectory.MemberListCallback() {
                @Override
                public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
                    Log.d(TAG, "loadNextPage: users = " + users.size()
                            + " hasNext = " + hasNext
                            + " nextStartSequence = " + nextStartSequence);

                    if (isSearchMode) {
                        Log.d(TAG, "loadNextPage : mIsSearchModel" + isSearchMode);
                        return;
                    }
                    List<User> result = new ArrayList<>();
                    if (!users.isEmpty()) {
                        // Pages are appended to cachedContacts so that presence updates cover them
                        // as well.
                        cachedContacts.addAll(users);
                        if (view != null) {
                            Log.i(TAG, "loadNextPage notifyContactsAdded");
                            view.showItemsPage(users, false);
                        }
                        result.addAll(users);
                    }
                    ContactsPresenter.this.nextStartSequence = nextStartSequence;
                    ContactsPresenter.this.hasMore = hasNext;
                    if (view != null) {
                        view.setRefreshing(hasMore);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }

    @Override
    public void fetchContacts(ContactScope type, boolean refresh, boolean excludeBots) {
        Log.d(TAG, "fetchContacts ContactType = {}", type);
        if (contactDataSource == null) {
            view.setListItems(null);
            return;
        }
        this.contactType = type;
        nextStartSequence = 0L;
        loadedSequence = 0L;
        boolean includeRelation = includeRelations();
        boolean includeCollaborator = includeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        if (view != null) {
            view.ensureFloatView();
        }
        Log.d(TAG, "fetchAllContacts: start");

        // Filled by the searchUsers reply and read by the fetchMembers reply to skip a redundant
        // redraw.
        List<User> cacheUsers = new ArrayList<>();
        contactDataSource.searchUsers(new RelationFilter(includeRelation), new UserDirectory.MemberListCallback() {
            @Override
            public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "retrieveCache: users = " + users.size()
                        + " hasNext = " + hasNext
                        + " nextStartSequence = " + nextStartSequence);

                if (isSearchMode) {
                    Log.d(TAG, "retrieveCache : mIsSearchModel" + isSearchMode);
                    if (view != null) {
                        view.hideFloatingView();
                    }
                    return;
                }
                if (!users.isEmpty()) {
                    cacheUsers.addAll(users);
                    Log.d(TAG, "retrieveCache: users = " + users.size());
                    // An empty reply leaves the previous cachedContacts in place.
                    cachedContacts = users;
                }
                ContactsPresenter.this.nextStartSequence = nextStartSequence;
                ContactsPresenter.this.hasMore = hasNext;
                if (view != null) {
                    view.setRefreshing(hasMore);
                }
                showContacts(users, excludeBots);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });

        contactDataSource.fetchMembers(new RelationFilter(includeRelation), 0L, includeRelation, includeCollaborator, new UserDirectory.MemberListCallback() {
            @Override
            public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadFirstPage: users = " + users.size()
                        + " hasNext = " + hasNext
                        + " nextStartSequence = " + nextStartSequence);
                if (view != null) {
                    view.hideFloatingView();
                }
                if (isSearchMode) {
                    Log.d(TAG, "loadFirstPage : mIsSearchModel" + isSearchMode);
                    return;
                }
                // Compared with List.equals, so the page is redrawn unless it holds equal users in
                // the same order.
                if (cacheUsers == null || cacheUsers.isEmpty() || cacheUsers.size() != users.size() || !users.equals(cacheUsers)) {
                    if (!users.isEmpty()) {
                        cachedContacts = users;
                    }
                    ContactsPresenter.this.nextStartSequence = nextStartSequence;
                    ContactsPresenter.this.hasMore = hasNext;
                    if (view != null) {
                        view.setRefreshing(hasMore);
                    }
                    showContacts(users, excludeBots);
                } else {
                    Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void setFilterIds(List<String> ids) {
        this.filterIds = ids;
    }

    /**
     * Handles one event type from the bus, to which the presenter registers in setData. When the
     * email flag is set, the key string is looked up by id, otherwise by name, and a member that
     * is found is added to the view. Nothing happens until setData has created contactSearcher.
     */
    @Subscribe
    public void onSubscribeEvent(Payload irisEvent) {
        if (irisEvent.getType() == 205) {
            Bundle args = irisEvent.getExtras();
            if (args != null) {
                String arg = args.getString("extra_arg_contacts_key");
                if (contactSearcher != null) {
                    ResultCallback2<BizGroupMember> addListener = new ResultCallback2<BizGroupMember>() {
                        @Override
                        public void onResult(BizGroupMember member) {
                            if (view != null) {
                                view.showItem(member);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.d(TAG, "errorCode=" + errorCode + ",message=" + message);
                        }
                    };
                    boolean isEmail = args.getBoolean("extra_arg_is_email");
                    if (isEmail) {
                        contactSearcher.fetchItemById(arg, addListener);
                    } else {
                        contactSearcher.fetchItemByName(arg, addListener);
                    }
                }
            }
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserRelation> items) {
    }

    /**
     * Adds active relations to contactsById and appends them to the view while an EXTERNAL list is
     * shown that is neither a search nor the available-clients list. Inactive relations are
     * skipped here, not removed.
     */
    @Override
    public void onItemsCreated(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onCreated: {}", items);
        List<UserRelation> created = new ArrayList<>();
        if (items != null) {
            for (UserRelation t : items) {
                if (t.isInactive()) {
                    continue;
                }
                created.add(t);
                if (contactsById != null) {
                    contactsById.put(t.getId(), t);
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL && !isSearchMode && !availableClientsOnly) {
            view.showItemsPage(created, true);
        }
    }

    @Override
    public void onItemsUpdated(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onUpdated: {}", items);
        List<UserRelation> removes = new ArrayList<>();
        List<UserRelation> updates = new ArrayList<>();
        if (items != null && contactsById != null) {
            for (UserRelation t : items) {
                if (t.isInactive()) {
                    // Events arriving before fetchRelationList has created contactsById are
                    // skipped.
                    if (!includeInactive && contactsById.containsKey(t.getId())) {
                        removes.add(t);
                        contactsById.remove(t.getId());
                    }
                    continue;
                }
                if (!contactsById.containsKey(t.getId())) {
                    updates.add(t);
                    contactsById.put(t.getId(), t);
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL && !isSearchMode && !availableClientsOnly) {
            view.showFilteredItems(removes);
            view.showItemsPage(updates, true);
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onDeleted: {}", items);
        if (items != null) {
            Iterator<UserRelation> iterator = items.iterator();
            while (iterator.hasNext()) {
                UserRelation t = iterator.next();
                if (contactsById != null) {
                    contactsById.remove(t.getId());
                }
            }
        }
        if (view != null && !availableClientsOnly) {
            List<UserRelation> removedRelations = new ArrayList<>(items);
            view.showFilteredItems(removedRelations);
        }
    }

    @Override
    public void setSearchMode(boolean searchMode) {
        this.isSearchMode = searchMode;
    }

    @Override
    public <T extends User> void loadPresence(List<T> users) {
        if (users != null && !users.isEmpty()) {
            final int QUERY_BATCH_SIZE = 500;
            int end;
            for (int begin = 0, size = users.size(); begin < size; begin = end) {
                end = Math.min(size, begin + QUERY_BATCH_SIZE);
                List<T> items = users.subList(begin, end);
                Log.d(TAG, "query presence pagination, {} - {}...", begin, end);
                final int from = begin;
                final int to = end;
                presenceManager.updateUserPresence(items, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        Log.d(TAG, "query presence pagination, {} - {} success", from, to);
                        if (view != null) {
                            view.notifyPresenceUpdated(users);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}", from, to, errorCode, message);
                    }
                });
            }
        }
    }

    @Override
    public void setIncludeClients(boolean includeClients) {
        this.includeClients = includeClients;
    }

    @Override
    public void onItemsAdded(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);

    }

    @Override
    public void onItemsUpdated2(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    @Override
    public void onItemsRemoved(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        // Marks each removed team as loaded; the add and update callbacks only log.
        for (UserTeam team : teams) {
            team.setLoaded(true);
        }
    }

    @Override
    public void loadClientsNextPage(boolean availableClients) {
        // Same duplicate-page guard as loadNextPage. The availableClients argument becomes
        // retrieveClientsPage's refresh flag.
        if (hasMore && loadedSequence != nextStartSequence) {
            Log.d(TAG, "loadClientsNextPage: start");
            loadedSequence = nextStartSequence;
            // loadedSequence was just set equal to nextStartSequence, so the page requested is the
            // one after the last reply. Each accepted page is appended to the view with
            // includeClients passed along.
            retrieveClientsPage(loadedSequence, availableClients, new ResultCallback2<List<User>>() {
                @Override
                public void onResult(List<User> results) {
                    if (view != null) {
                        Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                        view.showItemsPage(results, includeClients);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveAllClientsBySequence errorCode={},message={}", errorCode, message);
                }
            });
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }

    @Override
    public void loadSearchNextPage(String keyword, boolean force) {
        if (hasMore && loadedSequence != nextStartSequence) {
            Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
            loadedSequence = nextStartSequence;
            this.keyword = keyword;
            boolean includeClient = false;
            boolean includeMember = true;
            boolean includeRelation = includeRelations();
            boolean includeCollaborator = includeCollaborators();
            UserDirectory.MemberFilter filter = null;

            // The flags computed above are overwritten for EXTERNAL.
            if (contactType == ContactScope.EXTERNAL) {
                includeClient = true;
                includeMember = false;
                includeRelation = true;
                includeCollaborator = !MepCoreManager.getInstance().getUserManager().getCurrentUser().isCollaboratorConversationDisabled();
            } else {
                filter = new RelationFilter(includeRelation);
            }
            Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
            // The snapshot is taken after this.keyword is updated, so it matches the keyword of
            // this request.
            contactDataSource.searchUsersPaged(keyword, filter, nextStartSequence, includeClient, includeMember, includeRelation, includeCollaborator, new TeamEntry(this.keyword, this.contactType) {
                @Override
                public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
                    Log.d(TAG, "loadSearchNextPage: users = " + users.size()
                            + " hasNext = " + hasNext
                            + " nextStartSequence = " + nextStartSequence);
                    if (!isSearchMode) {
                        Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + isSearchMode);
                        if (view != null) {
                            view.hideFloatingView();
                        }
                        return;
                    }
                    if (!TextUtils.equals(ContactsPresenter.this.keyword, name) || ContactsPresenter.this.contactType != team) {
                        Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactsPresenter.this.keyword + " mCurrentType = " + ContactsPresenter.this.contactType);
                        if (view != null) {
                            view.hideFloatingView();
                        }
                        return;
                    }
                    if (!users.isEmpty()) {
                        if (view != null) {
                            view.showItemsPage(users, contactType == ContactScope.EXTERNAL && includeClients);
                        }
                    }
                    ContactsPresenter.this.nextStartSequence = nextStartSequence;
                    ContactsPresenter.this.hasMore = hasNext;
                    if (view != null) {
                        view.setRefreshing(hasMore);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "search errorCode={},message={}", errorCode, message);
                }
            });
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }
}
