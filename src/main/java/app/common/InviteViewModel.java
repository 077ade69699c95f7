/*
 * Holds an invite selection for a ViewModel, split into six maps. Board users and teams that came
 * with the initial list are kept apart from entries chosen later, and Google and local contacts
 * have their own maps. setInitialMembers replaces the state, addMember and removeMember edit it,
 * and getMembers turns it into parcelables. fetchAllUsers2 merges the maps into one id-keyed map,
 * expands selected teams through TeamManager and sets totalCount, which only that fetch updates.
 * Many public methods just forward to these.
 */
package app.common;

import android.app.Application;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;

import app.binder.MyProfile;
import app.binder.ResultCallback2;
import app.collab.TeamManager;
import app.feed.model.ContactInfo;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserTeam;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import contacts.PeopleItem;

import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteViewModel extends AndroidViewModel {

    /**
     * Non-org board users from the initial list, keyed by user id. Entries leave through
     * removeUser, or through removeTeam when their only team is removed.
     */
    private final Map<String, BoardUserGroup> defaultUsers = new HashMap<>();

    /**
     * Plain users from the initial list and users added later, keyed by user id; adding the same
     * id again replaces the entry.
     */
    private final Map<String, User> selectedUsers = new HashMap<>();

    /**
     * Keyed by email, so a contact with an equal email replaces the earlier one.
     */
    private final Map<String, GoogleContact> googleContacts = new HashMap<>();

    /**
     * Keyed by phone number, so an equal number replaces the earlier contact.
     */
    private final Map<String, LocalContact> localContacts = new HashMap<>();

    /**
     * Teams whose object id matches neither currentUserId nor currentBinderId; all other teams go
     * to selectedTeams.
     */
    private final Map<String, UserTeam> defaultTeams = new HashMap<>();

    /**
     * Teams added later plus initial teams that failed isOtherTeam; only these are expanded into
     * members when counting.
     */
    private final Map<String, UserTeam> selectedTeams = new HashMap<>();

    private final MyProfile session;

    private final TeamManager contactsService;

    /**
     * Written only by fetchAllUsers2 and zeroed by clearAll, so it reflects the last completed
     * fetch, not edits made since.
     */
    private int totalCount;

    /**
     * Both ids are compared with team object ids in isOtherTeam.
     */
    private final String currentBinderId, currentUserId;

    public InviteViewModel(Application application, MyProfile session, TeamManager contactsService) {
        super(application);
        this.session = session;
        this.contactsService = contactsService;
        this.currentBinderId = session.getAvatarUrl();
        this.currentUserId = session.getPermissions().getUserId();
    }

    /**
     * A non-org board user is removed from defaultUsers only; any other user is removed from
     * selectedUsers.
     */
    private void removeUser(final User user) {
        if (user instanceof BoardUserGroup) {
            final BoardUserGroup bu = (BoardUserGroup) user;
            if (!bu.isOrgType()) {
                defaultUsers.remove(user.getUserId());
                return;
            }
        }
        selectedUsers.remove(user.getUserId());
    }

    private void addSelectedTeam(final UserTeam team) {
        selectedTeams.put(team.getGroupId(), team);
    }

    private void addGoogleContact(final GoogleContact contact) {
        googleContacts.put(contact.getEmail(), contact);
    }

    private void addLocalContact(final LocalContact contact) {
        localContacts.put(contact.getPhoneNum(), contact);
    }

    private void addSelectedUser(final User user) {
        selectedUsers.put(user.getUserId(), user);
    }

    /**
     * Starts from the entry count and subtracts each User whose isCustomerUser is true; contacts
     * and other non-User entries always count. Five entries with two customer users give 3.
     */
    private int countUsers(final Collection<Object> users) {
        int count = users.size();
        for (final Object obj : users) {
            if (obj instanceof User && (((User) obj).isCustomerUser())) {
                count--;
            }
        }
        return count;
    }

    /**
     * Resets all six maps and the count; it runs before seeding and when the ViewModel is cleared.
     */
    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();
        selectedUsers.clear();
        selectedTeams.clear();
        googleContacts.clear();
        localContacts.clear();
        totalCount = 0;
    }

    /**
     * Compares the team's object id, not the group id the maps use as key, with the two ids
     * captured at construction.
     */
    private boolean isOtherTeam(final UserTeam team) {
        final String teamId = team.getObjectId();
        return !teamId.equals(currentUserId) && !teamId.equals(currentBinderId);
    }

    private void removeTeam(final UserTeam team) {
        final String teamId = team.getGroupId();
        if (defaultTeams.containsKey(teamId)) {
            defaultTeams.remove(teamId);
            // Iterates over a copy because entries are removed from defaultUsers inside the loop.
            // A user is dropped only when its team list holds exactly this one team, so users in
            // several teams stay.
            for (final BoardUserGroup bu : new ArrayList<>(defaultUsers.values())) {
                List<String> teams = bu.getTeams();
                if (teams != null && teams.size() == 1 && teamId.equals(teams.get(0))) {
                    defaultUsers.remove(bu.getUserId());
                }
            }
        } else {
            // Removing a selected team leaves all user entries as they are.
            selectedTeams.remove(teamId);
        }
    }

    private void removeGoogleContact(final GoogleContact contact) {
        googleContacts.remove(contact.getEmail());
    }

    private void removeLocalContact(final LocalContact contact) {
        localContacts.remove(contact.getPhoneNum());
    }

    /**
     * Replaces the whole state: clearAll runs first, then each member is filed by type, then each
     * team from the teams argument. Members of any other type are ignored.
     */
    public void setInitialMembers(Collection<?> members, Collection<UserTeam> teams) {
        clearAll();
        if (members != null && members.size() > 0) {
            for (Object obj : members) {
                Object o = obj;
                // Only ContactInfo is unwrapped here; addMember also unwraps PeopleItem.
                if (obj instanceof ContactInfo) {
                    o = ((ContactInfo) obj).getItem();
                }
                if (o instanceof User) {
                    final User u = (User) o;
                    if (u instanceof BoardUserGroup) {
                        final BoardUserGroup bu = (BoardUserGroup) o;
                        // An org-type board user stands for its membership team and is filed by
                        // isOtherTeam, like the teams argument.
                        if (bu.isOrgType()) {
                            final UserTeam team = bu.getMembership();
                            final String teamId = team.getGroupId();
                            if (isOtherTeam(team)) {
                                defaultTeams.put(teamId, team);
                            } else {
                                selectedTeams.put(teamId, team);
                            }
                        } else {
                            final String id = bu.getUserId();
                            // Moving a board user into defaultUsers removes a plain user with the
                            // same id that came earlier. A plain user with that id that comes
                            // later is still added to selectedUsers.
                            selectedUsers.remove(id);
                            defaultUsers.put(id, bu);
                        }
                    } else {
                        // Disabled plain users are left out of the initial selection.
                        if (!u.isDisabled()) {
                            selectedUsers.put(u.getUserId(), u);
                        }
                    }
                } else if (o instanceof UserTeam) {
                    final UserTeam team = (UserTeam) o;
                    final String teamId = team.getGroupId();
                    if (isOtherTeam(team)) {
                        defaultTeams.put(teamId, team);
                    } else {
                        selectedTeams.put(teamId, team);
                    }
                } else if (o instanceof GoogleContact) {
                    final GoogleContact contact = (GoogleContact) o;
                    googleContacts.put(contact.getEmail(), contact);
                } else if (o instanceof LocalContact) {
                    final LocalContact contact = (LocalContact) o;
                    localContacts.put(contact.getPhoneNum(), contact);
                }
            }
        }
        // Teams from this argument are filed after the members, so for a group id present in both,
        // this argument's object is kept.
        if (teams != null) {
            for (final UserTeam team : teams) {
                final String teamId = team.getGroupId();
                if (isOtherTeam(team)) {
                    defaultTeams.put(teamId, team);
                } else {
                    selectedTeams.put(teamId, team);
                }
            }
        }
        Log.v("MembersCountViewModel", "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), defaultTeams.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());
    }

    /**
     * After unwrapping ContactInfo or PeopleItem, the item is filed as a newly selected entry.
     * Unlike setInitialMembers, it never writes defaultUsers or defaultTeams and does not skip
     * disabled users. Items of unknown types are ignored.
     */
    public void addMember(Object item) {
        if (item instanceof ContactInfo) {
            item = ((ContactInfo) item).getItem();
        } else if (item instanceof PeopleItem) {
            item = ((PeopleItem) item).getItem();
        }
        if (item instanceof User) {
            if (item instanceof BoardUserGroup) {
                final BoardUserGroup bu = (BoardUserGroup) item;
                if (bu.isOrgType()) {
                    addSelectedTeam(bu.getMembership());
                } else {
                    addSelectedUser(bu);
                }
            } else {
                addSelectedUser((User) item);
            }
        } else if (item instanceof UserTeam) {
            addSelectedTeam((UserTeam) item);
        } else if (item instanceof GoogleContact) {
            addGoogleContact((GoogleContact) item);
        } else if (item instanceof LocalContact) {
            addLocalContact((LocalContact) item);
        }
    }

    /**
     * A null or empty list does nothing; each element goes through addMember in order.
     */
    public void addMembers(List<?> list) {
        if (list != null && list.size() > 0) {
            for (Object obj : list) {
                addMember(obj);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops all selections when the ViewModel is discarded.
        clearAll();
    }

    public void fetchAllUsers2(final ResultCallback2<Map<String, Object>> callback) {
        Log.v("MembersCountViewModel", "fetchAllUsers()");
        // The merge order decides which entry wins on equal keys: default users, then selected
        // users, then Google contacts by email, then local contacts by phone number. All four
        // share one map.
        final Map<String, Object> all = new HashMap<>(defaultUsers);
        all.putAll(selectedUsers);
        all.putAll(googleContacts);
        all.putAll(localContacts);
        Log.v("MembersCountViewModel", "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());
        // Only selectedTeams are expanded; defaultTeams add no members to the count.
        if (!selectedTeams.isEmpty()) {
            contactsService.fetchTeamsMembers2(selectedTeams.values(), new ResultCallback2<Map<String, User>>() {
                @Override
                public void onResult(Map<String, User> teamMembers) {
                    // Enabled team members are added by user id, replacing any entry with the same
                    // id. Example: 2 default users, 1 selected user, 1 Google contact and a
                    // selected team of 3 that includes the selected user give 6 entries. If one of
                    // them is a customer user, totalCount is 5.
                    for (final User u : teamMembers.values()) {
                        if (!u.isDisabled()) {
                            all.put(u.getUserId(), u);
                        }
                    }

                    totalCount = countUsers(all.values());
                    Log.d("MembersCountViewModel", "Total users num={}", totalCount);
                    if (callback != null) {
                        callback.onResult(all);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // On failure only a log line is written; the callback is not called and
                    // totalCount keeps its previous value.
                    Log.e("MembersCountViewModel", "fetchTeamsMembers errorCode={},message={}", errCode, errMsg);
                }
            });
        } else {
            // With no selected teams, the count is set and the callback runs before this method
            // returns.
            totalCount = countUsers(all.values());
            Log.d("MembersCountViewModel", "Total users num={}", totalCount);
            if (callback != null) {
                callback.onResult(all);
            }
        }
    }

    /**
     * Builds a new list on every call, grouped as default users, selected users, default teams,
     * selected teams, Google contacts and local contacts. Order within a group follows HashMap
     * iteration and is not fixed. Board users become BinderMemberVO, other users UserObjectVO and
     * teams UserTeamVO, while contacts are wrapped as they are.
     */
    public Collection<Parcelable> getMembers() {
        final Collection<Parcelable> members = new ArrayList<>();
        BinderMemberVO binderMemberVO;
        UserObjectVO userObjectVO;
        UserTeamVO userObjectVO2;
        for (final BoardUserGroup bu : defaultUsers.values()) {
            binderMemberVO = BinderMemberVO.from(bu);
            members.add(ParcelUtils.wrap(binderMemberVO));
        }
        for (final User u : selectedUsers.values()) {
            userObjectVO = UserObjectVO.from(u);
            members.add(ParcelUtils.wrap(userObjectVO));
        }
        for (final UserTeam team : defaultTeams.values()) {
            userObjectVO2 = UserTeamVO.from(team);
            members.add(ParcelUtils.wrap(userObjectVO2));
        }
        for (final UserTeam team : selectedTeams.values()) {
            userObjectVO2 = UserTeamVO.from(team);
            members.add(ParcelUtils.wrap(userObjectVO2));
        }
        for (final GoogleContact contact : googleContacts.values()) {
            members.add(ParcelUtils.wrap(contact));
        }
        for (final LocalContact contact : localContacts.values()) {
            members.add(ParcelUtils.wrap(contact));
        }
        return members;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Uses the same unwrapping and type dispatch as addMember; removeUser and removeTeam decide
     * which map loses the entry.
     */
    public void removeMember(Object item) {
        if (item instanceof ContactInfo) {
            item = ((ContactInfo) item).getItem();
        } else if (item instanceof PeopleItem) {
            item = ((PeopleItem) item).getItem();
        }
        if (item instanceof User) {
            if (item instanceof BoardUserGroup) {
                final BoardUserGroup bu = (BoardUserGroup) item;
                if (bu.isOrgType()) {
                    removeTeam(bu.getMembership());
                } else {
                    removeUser(bu);
                }
            } else {
                removeUser((User) item);
            }
        } else if (item instanceof UserTeam) {
            removeTeam((UserTeam) item);
        } else if (item instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) item);
        } else if (item instanceof LocalContact) {
            removeLocalContact((LocalContact) item);
        }
    }


    /**
     * Returns the same value as getTotalCount, as do getSelectedCount and getInviteeCount.
     */
    public int getMemberCount() {
        return getTotalCount();
    }

    public int getSelectedCount() {
        return getTotalCount();
    }

    public int getInviteeCount() {
        return getTotalCount();
    }

    public Collection<Parcelable> getInvitees() {
        return getMembers();
    }

    /**
     * addContact, addContacts and addInvitees forward to addMember or addMembers, and
     * removeContact and removeInvitee forward to removeMember.
     */
    public void addContact(Object item) {
        addMember(item);
    }

    public void addContacts(List<?> list) {
        addMembers(list);
    }

    public void addInvitees(List<?> list) {
        addMembers(list);
    }

    public void removeContact(Object item) {
        removeMember(item);
    }

    public void removeInvitee(Object item) {
        removeMember(item);
    }

    /**
     * setContacts, initContacts and init do the same: each replaces the state through
     * setInitialMembers.
     */
    public void setMembers(Collection<?> members, Collection<UserTeam> teams) {
        setInitialMembers(members, teams);
    }

    public void setContacts(Collection<?> members, Collection<UserTeam> teams) {
        setInitialMembers(members, teams);
    }

    public void initContacts(Collection<?> members, Collection<UserTeam> teams) {
        setInitialMembers(members, teams);
    }

    public void init(Collection<?> members, Collection<UserTeam> teams) {
        setInitialMembers(members, teams);
    }

    /** Counts everyone again (teams expanded to their members); the callback gets them by id. */
    public void fetchAllUsers(ResultCallback2<Map<String, Object>> callback) {
        fetchAllUsers2(callback);
    }

    /**
     * refresh, update and updateMembers do the same: each re-runs fetchAllUsers2.
     */
    public void refreshCount(ResultCallback2<Map<String, Object>> callback) {
        fetchAllUsers2(callback);
    }

    public void refresh(ResultCallback2<Map<String, Object>> callback) {
        fetchAllUsers2(callback);
    }

    public void update(ResultCallback2<Map<String, Object>> callback) {
        fetchAllUsers2(callback);
    }

    public void updateMembers(ResultCallback2<Map<String, Object>> callback) {
        fetchAllUsers2(callback);
    }
}
