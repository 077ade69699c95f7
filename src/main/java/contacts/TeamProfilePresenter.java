/*
 * Backs the team profile screen. setData stores the team, creates the member repository, and
 * starts a transaction listing whose callbacks are empty. attachView shows the team header,
 * fetches and sorts the members, sends at most the first ten to the view with a view-all flag and
 * the total, then loads presence for those shown. It also registers for batched presence updates,
 * which rewrite member sort orders and ask the view to redraw. detachView releases the repository
 * and the transaction interactor; destroy drops the view and the presence listener.
 */
package contacts;

import app.binder.BinderApi;
import app.binder.BizGroupInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.collab.MepCoreManager;
import app.collab.PresenceManager.PresenceUpdateListener;
import app.common.MeetUiUtil;
import app.image.UserNames;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.mvp.Presenter;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads a team and its first members for the team profile, and keeps their presence status up to date.
 */

public class TeamProfilePresenter implements Presenter<TeamMemberListView, UserTeam>, TransactionManager.ListCallback,
        PresenceUpdateListener {

    private final static String TAG = "I";

    private TeamMemberListView   view;
    private UserTeam             team;
    private BinderApi            repository;
    private List<BizGroupMember> members;
    private UserBindersInteractorImpl binderInteractor;

    /**
     * Orders user binders with compareActivities.
     */
    Comparator<UserBinder> activityComparator =
            (binder1, binder2) -> {
                return compareActivities(binder1, binder2);
            };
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
                Collections.sort(users, memberComparator);

                // Only the first 10 members are shown; the rest is reachable through "view all".
                List<BizGroupMember> showMembers;
                boolean showViewAll;
                // Example: 0 to 10 members pass the whole list without view-all. 25 members pass
                // subList(0, 10), a view backed by the sorted list, with view-all on and a total
                // of 25.
                if (users.isEmpty() || users.size() <= 10) {
                    showMembers = users;
                    showViewAll = false;
                } else {
                    showMembers = users.subList(0, 10);
                    showViewAll = true;
                }

                if (view != null) {
                    view.showMemberList(showMembers, showViewAll, users.size());
                    // The shown members are kept only while a view is attached; otherwise members
                    // keeps its earlier value.
                    members = showMembers;

                    view.hideFloatingView();
                }

                // Presence is requested only for the rows on screen, not for the whole team.
                loadPresence(showMembers);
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
     * Because && binds tighter than ||, the second and third tests are true whenever b2 is a
     * conversation. In the matched cases newer last-feed timestamps sort first. Failing those, b1
     * as a conversation or a social-type-0 relation comes first. Two binders that are neither kind
     * are ordered by timestamp, newest first.
     */
    private static int compareActivities(UserBinder b1, UserBinder b2)
    {
        if (b1.isRelation() && b1.getSocialType() != 0 && b2.isRelation() && b2.getSocialType() != 0)
        {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        } else if (b1.isConversation() && b2.isRelation() && b2.getSocialType() == 0 || b2.isConversation())
        {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        } else if (b1.isRelation() && b1.getSocialType() == 0 && b2.isRelation() && b2
                .getSocialType() == 0 || b2.isConversation())
        {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }

        if (b1.isConversation() || (b1.isRelation() && b1
                .getSocialType() == 0))
        {
            return -1;
        }

        if (!b1.isConversation() && !b1.isRelation() && !b2.isConversation() && !b2.isRelation())
        {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }

        // A b1 that is neither conversation nor relation sorts after b2; any other case left over
        // counts as equal.
        return (!b1.isConversation() && !b1.isRelation()) ? 1 : 0;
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

    /**
     * For each presence entry, the first shown member with the same user id takes the status as
     * its sort order. The view is told to redraw even when there are no members yet.
     */
    @Override public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences)
    {
        if (members != null && !members.isEmpty())
        {
            for (PresenceInteractor.PresenceData presence : presences)
            {
                for (User m : members)
                {
                    if (presence.userId.equals(m.getUserId()))
                    {
                        m.setSortOrder(presence.status);
                        break;
                    }
                }
            }
        }

        if (view != null)
        {
            // Null tells the view to redraw what it already holds, which contains the member
            // objects just updated.
            view.showMembers(null);
        }
    }

    /**
     * Transactions are requested in setData, but loaded, updated and removed results are not used
     * here.
     */
    @Override public void onTransactionsLoaded(List<UserBinder> binders)
    {

    }

    @Override public void onTransactionsUpdated(List<UserBinder> binders)
    {

    }

    @Override public void onTransactionsRemoved(List<UserBinder> binders)
    {

    }


    /**
     * Each call creates a new repository and binder interactor, and the interactor has this
     * presenter registered as its listener before it starts listing.
     */
    public void setData(UserTeam team) {
        this.team = team;
        repository = new BizGroupInteractorImpl();
        binderInteractor = new UserBindersInteractorImpl();
        binderInteractor.addListener(this);
        binderInteractor.listTransactions(true, null);
    }

    /**
     * Only group type 30 counts as large; a null team is not large.
     */
    public boolean isLargeTeam()
    {
        if (team != null && team.getGroupType() == 30)
        {
            return true;
        }

        return false;
    }

    public void loadPresence(List<BizGroupMember> members) {
        if (members != null && !members.isEmpty()) {

            MepCoreManager.getInstance().getOrgManager().updateUserPresence(members, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");

                    if (view != null) {
                        view.showMembers(members);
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
     * After this, fetchTeamList returns early because the repository is null, until setData runs
     * again.
     */
    @Override
    public void detachView() {
        if (repository != null) {
            repository.dispose();
            repository = null;
        }

        if (binderInteractor != null)
        {
            binderInteractor.release();
            binderInteractor = null;
        }
    }

    @Override
    public void destroy() {
        // Clearing the view makes late fetch and presence callbacks skip all view updates.
        view = null;

        MepCoreManager.getInstance().getOrgManager().removeBatchListener(this);
    }

    /**
     * Shows the team header before the member fetch and then registers for presence. showTeam is
     * called with whatever setData stored, which may be null.
     */
    public void attachView(TeamMemberListView view) {
        this.view = view;

        if (view != null)
        {
            view.showTeam(team);
        }

        fetchTeamList();
        // Presence registration comes after the fetch starts; destroy removes it.
        MepCoreManager.getInstance().getOrgManager().addBatchListener(this);
    }

    /**
     * Delegates the check to MeetUiUtil.isTypeEnabled with the stored team.
     */
    public boolean isTeamFeatureEnabled()
    {
        if (MeetUiUtil.isTypeEnabled(team))
        {
            return true;
        }
        return false;
    }
}
