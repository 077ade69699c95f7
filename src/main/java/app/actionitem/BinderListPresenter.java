/*
 * Builds the rows shown by an attached view, each pairing a user relation with the binder found
 * for it, or holding a binder alone. reload gathers relations from the chat manager, then direct
 * boards not already paired, then team boards. It filters them all by the restricted flag, sorts
 * them and passes the shared entries list to the view. Relation, direct and team board changes
 * each trigger a full reload, while presence updates only change user sort order and ask the view
 * to refresh. initialize must run before attachView, queryPresence or startCall, and cleanup
 * removes the listeners that initialize and attachView added.
 */
package app.actionitem;

import app.binder.MeetInteractor2;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.chat.list.MeetActionUtils;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.RepositoryListener;
import app.collab.UserDirectory;
import app.image.BinderUtil;
import app.meet.client.FeatureConfig;
import app.model.EntityBase;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.update.TracerManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BinderListPresenter implements BinderPresenter, RepositoryListener<UserBinder>, PresenceManager.PresenceUpdateListener {

    private static final String TAG = "C0";
    /**
     * Null while detached; every callback that touches the view checks it first.
     */
    private Attachment view;
    private PresenceManager binderManager;
    private ConversationManager binderService;
    private UserDirectory relationService;
    /**
     * Created on the first reload and then cleared and refilled in place, so the same list object
     * is passed to the view on every reload.
     */
    private List<BinderEntry> entries;
    /**
     * Read only by passesFilter, where true keeps only restricted binders and false hides them.
     */
    private boolean restricted = false;
    private MeetInteractor2 presenceService;
    private UserRelationInteractorImpl queryTask;

    /**
     * Any relation change rebuilds the whole list; the initial load is ignored.
     */
    private final RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {
        }

        @Override
        public void onItemsCreated(Collection<UserRelation> items) {
            reload();
        }

        @Override
        public void onItemsUpdated(Collection<UserRelation> items) {
            reload();
        }

        @Override
        public void onItemsDeleted(Collection<UserRelation> items) {
            reload();
        }
    };
    /**
     * Team board changes rebuild the list the same way relation changes do.
     */
    private final RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            reload();
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            reload();
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            reload();
        }
    };

    @Override
    public void initialize(Void key) {
        // The presence manager is only fetched here; its listener is added in attachView, so
        // presence updates start once a view exists.
        binderManager = MepCoreManager.getInstance().getOrgManager();
        relationService = MepCoreManager.getInstance().getChatManager();
        relationService.addItemListener(relationListener);
        binderService = MepCoreManager.getInstance().getActivityManager();
        // The presenter receives direct board changes through its own onItems methods.
        binderService.addDirectListener(this);
        binderService.addTeamListener(binderListener);
        queryTask = new UserRelationInteractorImpl();
        queryTask.init(TracerManager.getTracer(), null);
    }

    @Override
    public void cleanup() {
        // Each null check lets cleanup run even when initialize never did, and nulling the two
        // tasks makes a second cleanup skip them.
        if (relationService != null) {
            relationService.removeItemListener(relationListener);
        }
        if (binderService != null) {
            binderService.removeDirectListener(this);
            binderService.removeTeamListener(binderListener);
        }
        if (binderManager != null) {
            binderManager.removeBatchListener(this);
        }
        if (presenceService != null) {
            presenceService.reset();
            presenceService = null;
        }
        if (queryTask != null) {
            queryTask.reset();
            queryTask = null;
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(Attachment view) {
        this.view = view;
        // Fills the view at once from current data before any presence update can arrive.
        reload();
        if (binderManager != null) {
            binderManager.addBatchListener(this);
        }
    }

    private void reload() {
        Log.i(TAG, "handleRelationDataChange");
        // Before initialize there is nothing to read, so the entries stay as they were and the
        // view is not updated.
        if (relationService == null) return;
        if (entries == null) {
            entries = new ArrayList();
        }
        entries.clear();
        List<UserRelation> relations = relationService.getAllItems();
        // Direct boards are copied into a new list before addEntries walks them.
        List<UserBinder> directActivities = new ArrayList(binderService.getDirectBoards());
        // The order of steps decides which row claims a binder first: relation rows, then unpaired
        // direct boards, then team boards; sorting reorders them afterwards.
        if (relations != null) addEntries(relations, directActivities);
        collectBinders();
        sortEntries(entries);
        Attachment view = this.view;
        if (view != null) view.showEntries(entries);
    }

    private void addEntries(List<UserRelation> relations, List<UserBinder> unreadActivities) {
        Set<UserBinder> addedActivitiesSet = new HashSet<>();

        for (UserRelation userRelation : relations) {
            UserBinder activity = findBinder(userRelation);
            // A relation with no owned or group binder is kept unless it is pending, so a pending
            // relation appears only once a binder exists.
            if (activity == null && userRelation.isPending()) {
                continue;
            }

            // passesFilter(null) is true only when not restricted, so binder-less relations are
            // dropped in restricted mode.
            if (!passesFilter(activity)) {
                continue;
            }

            BinderEntry entry = new BinderEntry();
            entry.setUser(userRelation);

            // A binder already claimed by an earlier relation is not attached again; two relations
            // resolving to the same group board give one row with the board and one row with the
            // user alone.
            if (activity != null && !addedActivitiesSet.contains(activity)) {
                entry.setBinder(activity);
                addedActivitiesSet.add(activity);
            }

            entries.add(entry);
        }

        for (UserBinder activity : unreadActivities) {
            // If the binder is already added to the entry list with user relation, skip it here.
            if (addedActivitiesSet.contains(activity)) {
                continue;
            }
            // skip inactive binders while the feature flag is on
            if (FeatureConfig.isInactiveRelationChatHiddenFlagValue() && activity.isInactive()) {
                continue;
            }
            // filter out the Binder
            if (!passesFilter(activity)) {
                continue;
            }

            BinderEntry entry = new BinderEntry();
            entry.setBinder(activity);
            entries.add(entry);
            // Recording the binder here also keeps a board listed twice among the direct boards
            // from being added twice.
            addedActivitiesSet.add(activity);
        }
    }

    private void collectBinders() {
        Collection<UserBinder> teamActivities = binderService.getTeamBoards();
        for (UserBinder activity : teamActivities) {
            // The owner is the relation matching the board session's user id; when none matches,
            // owner is null and the board is kept.
            User owner = MepCoreManager.getInstance().getSessionInfo().getRelationByUserId(activity.getSession().getUserId());
            if (owner != null && binderService.getOwnedBoard(owner.getUserId()) == null) {
                continue; // skip team Binder whose owner has no own Binder
            }

            if (!passesFilter(activity)) {
                continue;
            }

            BinderEntry entry = new BinderEntry();
            entry.setBinder(activity);
            entries.add(entry);
        }
    }

    /**
     * Restricted mode keeps only non-null restricted binders; normal mode keeps null binders and
     * unrestricted ones, so a restricted binder passes only when restricted is true.
     */
    private boolean passesFilter(UserBinder binder) {
        if (restricted) {
            return binder != null && binder.isRestricted();
        } else {
            return binder == null || !binder.isRestricted();
        }
    }

    /**
     * Marks every binder as sorting for the length of the sort and clears the mark afterwards;
     * entries without a binder are skipped both times.
     */
    public static void sortEntries(List<BinderEntry> list) {
        for (BinderEntry entry : list) {
            UserBinder binder = entry.getBinder();
            if (binder != null) {
                binder.setSorting(true);
            }
        }

        Collections.sort(list, BINDER_ORDER);

        for (BinderEntry entry : list) {
            UserBinder binder = entry.getBinder();
            if (binder != null) {
                binder.setSorting(false);
            }
        }
    }

    private static final Comparator<BinderEntry> BINDER_ORDER = new Comparator<BinderEntry>() {
        @Override
        public int compare(BinderEntry e1, BinderEntry e2) {
            long t1;
            long t2;
            // Entries whose binder is meet-send-blocked sink below all others; when both are
            // blocked the comparison falls through to time.
            if (e1.getBinder() != null && BinderUtil.isMeetSendBlocked(e1.getBinder())) {
                if (e2.getBinder() == null || !BinderUtil.isMeetSendBlocked(e2.getBinder())) {
                    return 1;
                }
            } else if (e2.getBinder() != null && BinderUtil.isMeetSendBlocked(e2.getBinder())) {
                return -1;
            }

            t1 = timeOf(e1);
            t2 = timeOf(e2);
            // Later times come first: t1 = 200 and t2 = 100 return -1, placing e1 ahead.
            if (t1 < t2) {
                return 1;
            } else if (t1 > t2) {
                return -1;
            }
            // compare relation order only when both entries have a user relation
            UserRelation ur1 = e1.getUser();
            UserRelation ur2 = e2.getUser();
            // Returning 0 keeps the entries in their current relative order, since
            // Collections.sort is stable.
            if (ur1 == null || ur2 == null) return 0;
            long cid1 = ur1.getSequence();
            long cid2 = ur2.getSequence();
            // Equal times fall back to ascending relation sequence, for example 3 before 7.
            if (cid1 > cid2) {
                return 1;
            } else if (cid1 < cid2) {
                return -1;
            }
            return 0;
        }

        // Uses the binder's actual meet start when there is a binder, otherwise the relation's
        // created time, and 0 for an entry holding neither.
        public long timeOf(BinderEntry e) {
            UserBinder binder = e.getBinder();
            User user = e.getUser();
            return binder != null ? BinderUtil.getMeetActualStart(binder) : user != null ? user.getCreatedTime() : 0;
        }
    };

    private UserBinder findBinder(UserRelation userRelation) {
        // An owned board for the user wins; the group board lookup runs only when there is none.
        UserBinder binder = binderService.getOwnedBoard(userRelation.getUserId());
        if (binder == null) {
            // Ok, not found in own activities, try finding in group ones as well
            binder = binderService.findGroupBoard(userRelation.getUserId());
        }
        return binder;
    }

    /**
     * Sums the binder unread counts over the entries from the last reload; 0 before the first
     * reload or when no entry holds a binder.
     */
    public int getUnreadCount() {
        int count = 0;
        if (entries != null && !entries.isEmpty()) {
            for (BinderEntry binderEntry : entries) {
                UserBinder binder = binderEntry.getBinder();
                if (binder != null) {
                    count += binder.getUnreadCount();
                }
            }
        }
        return count;
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> collection) {
        Log.i(TAG, "PresenceData: " + collection);
        if (collection == null || collection.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }
        if (entries == null) {
            return;
        }
        // Working list of the relations currently shown; binder-only entries add nothing.
        List<User> users = new ArrayList<>();
        for (BinderEntry entry : entries) {
            UserRelation relation = entry.getUser();
            if (relation != null) {
                users.add(relation);
            }
        }

        // Every user matching a presence item is updated and then removed, so when several items
        // share one user id only the first is applied.
        for (PresenceInteractor.PresenceData p : collection) {
            Iterator<User> iterator = users.iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                if (p.userId.equals(user.getUserId())) {
                    // The status becomes the user's sort order; the list is not re-sorted here,
                    // only the view is told to refresh.
                    user.setSortOrder(p.status);
                    iterator.remove();
                }
            }
        }

        if (view != null) {
            view.refreshPresence();
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> items) {
    }

    /**
     * Direct board changes rebuild the list; the initial load above is ignored.
     */
    @Override
    public void onItemsCreated(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersCreated: " + items);
        reload();
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersUpdated: " + items);
        reload();
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersDeleted: " + items);
        reload();
    }

    public boolean hasEntries() {
        return entries != null && !entries.isEmpty();
    }

    @Override
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public void queryPresence(List<BinderEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        List<User> users = new ArrayList<>();
        for (BinderEntry e : entries) {
            User user = e.getUser();
            users.add(user);
        }
        ResultCallback2<Void> callback2 = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshPresence();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        };
        binderManager.updateUserPresence(users, callback2);
    }

    @Override
    public void startCall(UserBinder binder, UserRelation user) {
        MeetActionUtils.handleStartAudioCall(binder, user, view, view, queryTask);
    }
}
