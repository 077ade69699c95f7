/*
 * Fetches every member of one team, sorts it, and hands the whole list to a ContactsView. setData
 * must run first: it stores the team and creates the repository, and without that repository
 * attachView's fetch does nothing. attachView starts the fetch and registers for batched presence
 * updates. Those updates write each member's status into its sort order and then ask the view to
 * refresh. detachView disposes the repository, and destroy drops the view and unregisters the
 * listener.
 */
package contacts;

import app.binder.BinderApi;
import app.binder.BizGroupInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.PresenceManager.PresenceUpdateListener;
import app.image.UserNames;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserTeam;
import app.mvp.Presenter;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads all members of a team, sorted, and keeps their presence status up to date.
 */

public class TeamMemberListPresenter implements Presenter<ContactsView, UserTeam>, PresenceUpdateListener {

    private final static String TAG = "A";

    private ContactsView view;
    private UserTeam team;
    private BinderApi repository;
    private List<BizGroupMember> members;

    /**
     * Holds the ordering used after each fetch: the current user first, then group admins, then
     * plain names ignoring case.
     */
    private Comparator<BizGroupMember> memberComparator = (m1, m2) -> compareMembers(m1, m2);


    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");

        if (repository == null) {
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        repository.fetchItemsOf(team, new ResultCallback2<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> users) {
                // Sorts the fetched list in place, so the view and the members field see the same
                // ordering.
                Collections.sort(users, memberComparator);

                if (view != null) {
                    view.showTeams(users);
                    view.hideFloatingView();
                }

                // Stored even when no view is attached, so later presence updates can still find
                // these members.
                members = users;

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "errorCode = {} message ={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                }

            }
        });
    }


    /**
     * Example: the current user, admin "bob", "Alice" and "carol" sort as current user, bob,
     * Alice, carol, because admin rank beats the name and the name comparison ignores case.
     */
    private static int compareMembers(BizGroupMember m1, BizGroupMember m2) {

        boolean m1IsMe = m1.isMyself2();
        boolean m2IsMe = m2.isMyself2();
        if (m1IsMe && !m2IsMe) {
            return -1;
        } else if (!m1IsMe && m2IsMe) {
            return 1;
        }

        boolean m1IsAdmin = m1.isGroupAdmin();
        boolean m2IsAdmin = m2.isGroupAdmin();
        if (m1IsAdmin && !m2IsAdmin) {
            return -1;
        } else if (!m1IsAdmin && m2IsAdmin) {
            return 1;
        }

        return UserNames.getPlainContactName(m1).compareToIgnoreCase(UserNames.getPlainContactName(m2));
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences) {
        for (PresenceInteractor.PresenceData presence : presences) {
            // Before the first successful fetch there are no members, so the method returns at
            // once without refreshing the view.
            if (members == null) {
                Log.d(TAG, "mShowMembers  is null");
                return;
            }

            for (User m : members) {
                if (presence.userId.equals(m.getUserId())) {
                    // The presence status becomes the member's sort order. The inner loop stops at
                    // the first member with a matching id, so only that one member is updated.
                    m.setSortOrder(presence.status);
                    break;
                }
            }

        }

        // Passes null because the members were updated in place; the view has to refresh from the
        // data it already holds.
        if (view != null)
            view.showContacts(null);
    }

    /**
     * Replaces the repository on each call; setData must come before attachView, or fetchTeamList
     * returns without fetching.
     */
    public void setData(UserTeam team) {
        this.team = team;
        repository = new BizGroupInteractorImpl();
    }

    @Override
    public void detachView() {
        if (repository != null) {
            repository.dispose();
            repository = null;
        }
    }

    @Override
    public void destroy() {
        this.view = null;

        MepCoreManager.getInstance().getOrgManager().removeBatchListener(this);
    }

    /**
     * Does nothing for a null or empty list. On success it shows the list it was given; on error
     * it only logs.
     */
    public <T extends User> void loadPresence(final List<T> members) {
        if (members != null && members.size() > 0) {

            MepCoreManager.getInstance().getOrgManager().updateUserPresence(members, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");

                    if (view != null) {
                        view.showContacts(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);

                }
            });
        }
    }

    /**
     * Fetches before it registers for presence. Updates that arrive before the fetch completes are
     * dropped by the members null check.
     */
    public void attachView(ContactsView view) {
        this.view = view;

        fetchTeamList();
        MepCoreManager.getInstance().getOrgManager().addBatchListener(this);
    }
}
