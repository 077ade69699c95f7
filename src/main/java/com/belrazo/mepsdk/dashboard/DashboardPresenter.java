/*
 * Presents a dashboard by gathering the user's relations, team and direct conversation boards,
 * meet, project and inbox binders, scheduled and live meets, channels, feeds, pending transactions
 * and a profile QR code, then pushing each of them to a DashboardView. setData must run first: it
 * creates the interactors and registers most repository listeners. attachView then stores the
 * view, triggers the first loads and registers the remaining listeners. detachView only nulls the
 * view, and destroy removes the listeners. Most callbacks write shared state: the three binder
 * buckets, ongoingMeets, relationList and projectList. Matching handle or update methods then read
 * that state and send a trimmed copy to the view, usually the first three entries plus a hidden
 * count and unread total.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.actionitem.ActionItem;
import app.actionitem.ActionItemBuckets;
import app.actionitem.AppEntry;
import app.actionitem.BinderEntry;
import app.actionitem.BinderListPresenter;
import actionitem.DashboardPresenterContract;

import app.binder.MeetInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileCallbacks;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.SRChannelListInteractorImpl;
import app.binder.Tag;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserMeetsInteractor;
import app.binder.UserRelationInteractorImpl;

import app.image.MentionMeUtil;

import app.mep.channel.ChannelRepository;

import app.chat.list.MeetActionUtils;

import app.meet.client.FeatureConfig;
import app.meet.client.MEPClientInternal;

import app.collab.AclManager;
import app.collab.ChangeListener;
import app.collab.ConversationManager;
import app.collab.GeneralSubscriptionManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.RepositoryListener;
import app.collab.SubscriptionManager;
import app.collab.TransactionManager;
import app.collab.UserDirectory;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.common.AppConfig;
import common.AppEntryUtils;
import app.common.GeneralFeedsUtil;
import app.common.TransactionUtils;

import app.events2.Payload;

import app.events.ChannelChangeListener;

import app.model.ActionStep;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Feed2;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import modules.ModuleManager;

import app.process.TransactionProcessor;

import app.feature.QrCodeFeature;

import com.google.gson.annotations.SerializedName;

import app.update.TracerManager;

import app.image.BinderUtil;
import app.image.ConnectionStatusHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance registers itself as a listener with several managers: the binder interactor, meet
 * interactor, presence manager, profile, permission manager, transaction processor and
 * collaboration transaction manager. Its override methods are therefore entry points called from
 * outside, and most of them end in a view update guarded by a null check on view.
 */
public class DashboardPresenter implements DashboardPresenterContract,
        app.binder.TransactionManager.ListCallback, MeetInteractor.MeetChangeListener,
        PresenceManager.PresenceUpdateListener,
        MyProfile.ProfileCallback, ChangeListener<ActionStep>,
        TransactionProcessor.ProgressListener,
        AclManager.AclListener, MyProfile.TagListener {

    /**
     * Non-null only while the periodic meet refresh is scheduled; startTimer uses that to avoid
     * starting a second timer.
     */
    private Timer refreshTimer;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * timer ticks from the Timer's background thread are handed back to that thread.
     */
    private Handler uiHandler = new Handler();

    private DashboardView view;
    private app.binder.TransactionManager transactionManager;
    private PresenceManager presenceManager;
    private MeetInteractor meetInteractor;
    private ConnectionStatusHelper connectionStatusHelper;
    private TransactionManager collabTransactionManager;
    private TransactionProcessor transactionProcessor;
    private UserDirectory userDirectory;
    private ConversationManager conversationManager;

    /**
     * After handleRelationDataChange this holds at most three entries. queryPresenceStatus,
     * onPresenceUpdated and updateEmptyState read it, and a null value means relations have not
     * been built yet.
     */
    private List<BinderEntry> relationList;

    private UserRelationInteractorImpl userRelationInteractor;
    private ChannelRepository channelRepository;
    private ProjectDataListener projectDataListener;
    private BinderDataListener binderDataListener;
    private SRChannelListInteractorImpl srChannelListInteractor;

    /**
     * Replaced by each channel list result and trimmed in place by removeInvalidProjects, so
     * deleted entries are dropped from the list the callback delivered.
     */
    private List<BinderEntity> projectList;

    /**
     * Created in attachView; registerConnectionStatus hands this field to the helper, so it is
     * null if registration happens before the view is attached.
     */
    private ResultCallback2<Integer> connectionStatusCallback;

    /**
     * Holds live meets whose status is not 20. It is final and shared by the meet callbacks,
     * refreshMeetList and refreshOngoingMeets, and handleOngoingMeetDataChange prunes it before
     * each redraw.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();

    /**
     * The three buckets hold binders by type. classifyMeets rebuilds them all, while the
     * onTransactions callbacks change them one binder at a time; the inbox check runs before meet
     * and project, so a binder lands in only one bucket per pass.
     */
    private List<UserBinder> projectBinders = new ArrayList<>();
    private List<UserBinder> meetBinders = new ArrayList<>();
    private List<UserBinder> inboxBinders = new ArrayList<>();

    /**
     * Both listeners are the same class. Any create, update or delete from the user directory or
     * from team boards rebuilds the whole relation section, while bulk loads are ignored.
     */
    private final RepositoryListener<UserRelation> relationListener = new RelationDataListener<>();
    private final RepositoryListener<UserBinder> binderListener = new RelationDataListener<>();

    /**
     * Sort order for the meet and project buckets; see compareMeets for the rules.
     */
    private final Comparator<UserBinder> meetComparator = (left, right) -> compareMeets(left, right);

    private static final String TAG = "DashboardPresenter";

    /**
     * Key looked up among the profile tags by findQrCodeEntry; the first tag with this key
     * supplies the QR code value.
     */
    private static final String TAGKEY_QR_CODE_URL = "qrcode_url";

    /**
     * Forwards channel repository changes straight to the view. It is attached in setData and
     * attached again when the org or profile is refreshed with groups enabled.
     */
    ChannelChangeListener<BinderEntity> entityListener = new ChannelChangeListener<BinderEntity>() {
        @Override
        public void onChannelsAdded(List<BinderEntity> list) {
            if (view != null) {
                view.onChannelsAdded(list);
            }
        }

        @Override
        public void onChannelsDeleted(List<BinderEntity> list) {
            if (view != null) {
                view.onChannelsRemoved(list);
            }
        }

        @Override
        public void onChannelsUpdated(List<BinderEntity> list) {
            if (view != null) {
                view.showChannels(list);
            }
        }
    };

    /**
     * Registered on the file repository. A creation rebuilds the full project list with parent
     * links through refreshProjectList, while updates and deletes only call onChannelsAdded with
     * null.
     */
    ChangeListener<UserBinder> projectChangeListener = new ChangeListener<UserBinder>() {
        @Override
        public void onItemsUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.onChannelsAdded(null);
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> collection) {
            refreshProjectList();
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.onChannelsAdded(null);
            }
        }
    };

    /**
     * Registered on the meeting repository when meetings are enabled. Creations reload the whole
     * calendar from the repository; updates and deletes pass only the changed items.
     */
    ChangeListener<UserBinder> meetingChangeListener = new ChangeListener<UserBinder>() {
        @Override
        public void onItemsUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.onMeetingsAdded(collection);
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> collection) {
            refreshCalendarList();
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.onMeetingsRemovedAll(collection);
            }
        }
    };

    /**
     * Shared by both channel calls in loadChannels, so every result from the subscription or the
     * one-off retrieval replaces projectList and recomputes the empty state. An error only clears
     * the loading flag.
     */
    private ResultCallback2<List<BinderEntity>> channelListCallback = new ResultCallback2<List<BinderEntity>>() {
        @Override
        public void onResult(List<BinderEntity> data) {
            projectList = data;
            updateEmptyState();
        }

        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.setLoading(false);
            }
        }
    };

    /**
     * Delegates to the shared profile callback helper, passing this presenter so the helper can
     * act on it.
     */
    @Override
    public void onMeetRoomUpdated(Board meetRoom) {
        MyProfileCallbacks.onMeetRoomUpdated(this, meetRoom);
    }

    /**
     * Registered on the comment repository twice in setData: once as a feed listener and once as a
     * change listener. Feeds are turned into AppEntry lists for the channel-info views.
     */
    private class ProjectDataListener implements
            ChangeListener<UserBinder>,
            SubscriptionManager.FeedListener {

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {

        }

        @Override
        public void onFeedsAdded(List<Feed2> list) {
            if (view != null) {
                view.showFeedEntries(list);
            }
        }

        /**
         * Each removed feed is converted and sorted on its own, and the results are joined in feed
         * order. Null or empty conversions are skipped, and an empty combined list is still sent
         * to the view.
         */
        @Override
        public void onFeedsRemoved(List<Feed2> feeds) {
            if (feeds != null) {
                List<AppEntry> data = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<AppEntry> entries = AppEntryUtils.toAppEntries(feed);
                    AppEntryUtils.sortAppEntries(entries);
                    if (entries != null && !entries.isEmpty()) {
                        data.addAll(entries);
                    }
                }

                if (view != null) {
                    view.showChannelInfo(data);
                }

            }
        }

        /**
         * Same conversion as onFeedsRemoved but without the per-feed sort, and the result goes to
         * showChannelInfos instead of showChannelInfo.
         */
        @Override
        public void onFeedsUpdated(List<Feed2> feeds) {
            if (feeds != null) {
                List<AppEntry> data = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<AppEntry> entries = AppEntryUtils.toAppEntries(feed);
                    if (entries != null && !entries.isEmpty()) {
                        data.addAll(entries);
                    }
                }

                if (view != null) {
                    view.showChannelInfos(data);
                }
            }
        }

        /**
         * Each new binder gets its own feed fetch. Results reach the view one binder at a time as
         * they arrive, and fetch errors are ignored.
         */
        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            if (items != null) {
                for (UserBinder binder : items) {
                    AppEntryUtils.fetchFeedsFor(binder, new ResultCallback2<List<AppEntry>>() {

                        @Override
                        public void onError(int errorCode, String message) {

                        }

                        @Override
                        public void onResult(List<AppEntry> data) {
                            if (view != null) {
                                view.showChannelInfo(data);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Deleted binders are passed on unchanged to onMeetingsCleared.
         */
        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.onMeetingsCleared(items);
            }
        }
    }

    /**
     * Registered on the notification manager as both a feed listener and a change listener. Feeds
     * are turned into ActionItem lists through GeneralFeedsUtil.
     */
    private class BinderDataListener implements
            ChangeListener<UserBinder>,
            GeneralSubscriptionManager.FeedChangeListener
    {
        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {

        }

        @Override
        public void onFeedsAdded(List<Feed2> list) {
            if (view != null) {
                view.showFeedEntriesAll(list);
            }
        }

        /**
         * Joins the items from every removed feed, skipping null or empty conversions, and sends
         * the whole list through showFeedItemsAll.
         */
        @Override
        public void onFeedsRemoved(List<Feed2> feeds) {
            if (feeds != null) {
                List<ActionItem> data = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<ActionItem> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        data.addAll(items);
                    }
                }
                if (view != null) {
                    view.showFeedItemsAll(data);
                }
            }
        }

        /**
         * Uses the same conversion as onFeedsRemoved, but the combined list goes to
         * onUserFeedsStale.
         */
        @Override
        public void onFeedsUpdated(List<Feed2> feeds) {
            if (feeds != null) {
                List<ActionItem> data = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<ActionItem> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        data.addAll(items);
                    }
                }

                if (view != null) {
                    view.onUserFeedsStale(data);
                }
            }
        }

        /**
         * Fetches feeds separately for each created binder; each successful result is shown as it
         * arrives, and errors are dropped.
         */
        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            if (items != null) {
                for (UserBinder binder : items) {
                    GeneralFeedsUtil.fetchFeedsFor(binder, new ResultCallback2<List<ActionItem>>() {
                        @Override
                        public void onError(int errorCode, String message) {

                        }

                        @Override
                        public void onResult(List<ActionItem> data) {
                            if (view != null) {
                                view.showFeedItemsAll(data);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Deleted binders are forwarded to onMeetingsAddedAll as they are.
         */
        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.onMeetingsAddedAll(items);
            }
        }
    }

    /**
     * Type-agnostic repository listener: the items are ignored and only the fact of a change
     * matters.
     */
    private class RelationDataListener<T> implements
            RepositoryListener<T> {

        @Override
        public void onItemsUpdated(Collection<T> items) {
            handleRelationDataChange();
        }

        /**
         * Initial bulk loads do not rebuild the relation section; only later creates, updates and
         * deletes do.
         */
        @Override
        public void onItemsLoaded(Collection<T> items) {

        }

        @Override
        public void onItemsCreated(Collection<T> items) {
            handleRelationDataChange();
        }

        @Override
        public void onItemsDeleted(Collection<T> items) {
            handleRelationDataChange();
        }

    }

    /**
     * Removes, in place, every meet whose scheduled start is 0 and returns the same list object. A
     * null or empty list comes back untouched. Example: starts [0, 5000, 0] leave one meet, the
     * one with start 5000.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }

        Log.d(TAG, "filterInstantMeet meets:" + meets.size());

        Iterator<UserBinder> iterator = meets.iterator();
        while (iterator.hasNext()) {
            UserBinder meet = iterator.next();
            if (meet.getScheduledStartTime() == 0) {
                iterator.remove();
                Log.d(TAG, "filterInstantMeet remove instant meet: " + meet);
            }
        }

        Log.d(TAG, "filterInstantMeet meets:" + meets.size());

        return meets;
    }

    /**
     * Removes, in place, meets that are expired or scheduled outside a window from one day before
     * now to four months after now. The caller's list is changed and also returned.
     */
    private List<UserBinder> filterMeetOutOfTimeRange(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }

        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());

        Calendar cal = Calendar.getInstance();

        // Example: if now is 10 March 12:00, start becomes 9 March 12:00. Adding one day brings
        // the calendar back to now, and four more months make end 10 July 12:00.
        cal.add(Calendar.DATE, -1);
        long start = cal.getTimeInMillis();

        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 4);
        long end = cal.getTimeInMillis();

        Iterator<UserBinder> iterator = meets.iterator();
        while (iterator.hasNext()) {
            UserBinder meet = iterator.next();
            if ((meet.getScheduledStartTime() > end || meet.getScheduledStartTime() < start) ||
                    (BinderUtil.isMeetExpired(meet))) {
                iterator.remove();
                Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + meet);
            }
        }

        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());

        return meets;
    }

    /**
     * Works on the list object from the last channel result, so deleted projects disappear from
     * that list for every later reader.
     */
    private void removeInvalidProjects() {
        if (projectList != null) {
            Iterator<BinderEntity> iterator = projectList.iterator();
            while (iterator.hasNext()) {
                BinderEntity e = iterator.next();
                if (e.isDeleted()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Rebuilds the relation section. Every relation and team board becomes a BinderEntry, each is
     * sorted into a shown or a hidden group, the list is trimmed to three and sent with a hidden
     * count and unread total, and presence is then queried for the shown entries.
     */
    private void handleRelationDataChange() {
        Log.i(TAG, "handleRelationDataChange");
        // userDirectory is only set in setData(), so any change that arrives before it returns
        // without doing anything.
        if (userDirectory == null) {
            return;
        }

        if (relationList == null) {
            relationList = new ArrayList<>();
        }
        relationList.clear();
        List<BinderEntry> userList = new ArrayList<>();

        // Direct boards matched to a relation's owned board are removed from this collection, so
        // the second loop sees only direct boards that no relation owns.
        List<UserRelation> allUsers = userDirectory.getAllItems();
        Collection<UserBinder> otherPass = conversationManager.getDirectBoards();

        if (allUsers != null) {
            for (UserRelation relation : allUsers) {
                BinderEntry binderEntry = new BinderEntry();
                binderEntry.setUser(relation);
                // An owned board wins over a group board; only owned boards are removed from the
                // leftover direct boards.
                UserBinder binder = conversationManager.getOwnedBoard(relation.getUserId());
                if (binder != null) {
                    binderEntry.setBinder(binder);
                    otherPass.remove(binder);
                } else {
                    binder = conversationManager.findGroupBoard(relation.getUserId());
                    if (binder != null) {
                        binderEntry.setBinder(binder);
                    }
                }
                // Blocked relations go to the hidden group only if they have a board. Unblocked
                // ones are shown when their board is missing or not hidden, because isActiveBinder
                // accepts null.
                if (relation.isBlocked()) {
                    if (binderEntry.getBinder() != null) {
                        userList.add(binderEntry);
                    }
                } else {
                    if (isActiveBinder(binderEntry.getBinder())) {
                        relationList.add(binderEntry);
                    }
                }
            }

            // Leftover direct boards are never shown directly; they only add to the hidden count.
            // They are skipped entirely if hidden, or if inactive while the inactive-relation-chat
            // flag is on.
            for (UserBinder binder: otherPass) {
                if (FeatureConfig.isInactiveRelationChatHiddenFlagValue() && binder.isInactive()) {
                    continue;
                }

                if (!isActiveBinder(binder)) {
                    continue;
                }
                BinderEntry binderEntry = new BinderEntry();
                binderEntry.setBinder(binder);
                userList.add(binderEntry);
            }
        }

        // Team boards whose session user is a known relation without an owned board are skipped.
        // The rest go to the hidden group when sending is blocked, and to the shown list
        // otherwise.
        for (UserBinder binder : conversationManager.getTeamBoards()) {
            User user = MepCoreManager.getInstance().getSessionInfo().getRelationByUserId(
                    binder.getSession().getUserId());
            if (user != null && conversationManager.getOwnedBoard(user.getUserId()) == null) {
                continue;
            }

            if (!isActiveBinder(binder)) {
                continue;
            }
            BinderEntry binderEntry = new BinderEntry();
            binderEntry.setBinder(binder);
            if (BinderUtil.isMeetSendBlocked(binder)) {
                userList.add(binderEntry);
            } else {
                relationList.add(binderEntry);
            }
        }

        // Sorting happens before the cut to three, so the shown entries are the first three in
        // sort order.
        BinderListPresenter.sortEntries(relationList);

        // Example: 5 sorted entries with unread 0,1,2,3,4 and 2 hidden-group entries give 7 as the
        // unread total from indexes 3 and 4, and 5-3+2 = 4 as the hidden count.
        int hiddenUserSize = 0;
        int unreadCountHiddenUser = 0;
        if (relationList.size() > 3) {
            for (int i = 3; i < relationList.size(); i++) {
                UserBinder binder = relationList.get(i).getBinder();
                if (binder != null) {
                    unreadCountHiddenUser += binder.getFeedUnreadCount();
                }
            }
            hiddenUserSize = relationList.size() - 3 + userList.size();
            // The first three entries are copied into a new list, so the next call does not
            // change the list already given to the view.
            relationList = new ArrayList<>(relationList.subList(0, 3));
        } else {
            hiddenUserSize = userList.size();
        }

        // The empty state is recomputed only once a channel result has set projectList, since it
        // depends on both lists.
        if (view != null) {
            view.onItemsPaged(relationList, hiddenUserSize, unreadCountHiddenUser);
            if (projectList != null) {
                updateEmptyState();
            }
        }

        // Presence is queried even with no view attached; queryPresenceStatus uses the trimmed
        // list built above.
        queryPresenceStatus();
    }

    /**
     * Sends at most one inbox binder. With the inbox disabled an empty list is sent, and on equal
     * creation times the first binder in the bucket wins.
     */
    private void handleInboxDataChange() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            List<UserBinder> showExpiredMeets = new ArrayList<>();

            if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isInboxEnabled()) {
                if (inboxBinders.isEmpty()) {
                    // add a placeholder
                    showExpiredMeets.add(new UserBinder());
                } else if (inboxBinders.size() > 1) {
                    // only show the earliest one
                    UserBinder earliestMeet = inboxBinders.get(0);
                    for (UserBinder expiredMeet: inboxBinders) {
                        if (expiredMeet.getCreatedTime() < earliestMeet.getCreatedTime()) {
                            earliestMeet = expiredMeet;
                        }
                    }
                    showExpiredMeets.add(earliestMeet);
                } else {
                    showExpiredMeets.addAll(inboxBinders);
                }
            }

            view.onMeetingsHidden(showExpiredMeets);
        }
    }

    /**
     * Redraws meets, inbox, projects and ongoing meets in that order from the current buckets and
     * ongoingMeets, without fetching anything.
     */
    private void refreshAllData() {
        updateMeetList();
        handleInboxDataChange();
        handleProjectDataChange();
        handleOngoingMeetDataChange();
    }

    /**
     * Sorts the project bucket in place, then shows the first three. Example: five binders with
     * unread 1,2,3,4,5 show the first three and report count 2 and unread 9. With three or fewer,
     * the bucket itself is passed with zeros.
     */
    private void handleProjectDataChange() {
        Log.i(TAG, "handleProjectDataChange");
        sortMeets(projectBinders);
        int projectBuckets = projectBinders.size();
        int projectCount = 0;
        int projectUnreadCount = 0;
        if (projectBuckets <= 3) {
            projectCount = 0;
            projectUnreadCount = 0;
            if (view != null) {
                view.onMeetingsPaged(projectBinders, projectCount, projectUnreadCount);
            }
        } else {
            List<UserBinder> showProjectMeets = new ArrayList<>();
            for (int i = 0; i < projectBinders.size(); i++) {
                UserBinder binder = projectBinders.get(i);
                if (i >= 3) {
                    projectCount += 1;
                    projectUnreadCount += binder.getFeedUnreadCount();
                } else {
                    showProjectMeets.add(binder);
                }
            }

            if (view != null) {
                view.onMeetingsPaged(showProjectMeets, projectCount, projectUnreadCount);
            }
        }
    }

    /**
     * Unlike the project bucket, the meet bucket is not sorted while no view is attached; sorting
     * waits for the next call with a view.
     */
    private void updateMeetList() {
        if (view == null) {
            return;
        }

        sortMeets(meetBinders);
        List<UserBinder> showRecentMeets = new ArrayList<>(3);
        int otherMeetUnreadCount = 0;
        for (int i = 0; i < meetBinders.size(); i++) {
            UserBinder meet = meetBinders.get(i);
            if (i >= 3) {
                otherMeetUnreadCount += meet.getFeedUnreadCount();
            } else {
                showRecentMeets.add(meet);
            }
        }

        // The second argument only says whether more than three meets exist; the third sums the
        // unread counts of meets past the first three.
        view.onItemsPage(showRecentMeets, meetBinders.size() > 3, otherMeetUnreadCount);
    }

    /**
     * Each binder carries the sorting flag only while Collections.sort runs with meetComparator;
     * it is cleared on all of them afterwards.
     */
    private void sortMeets(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            binder.setSorting(true);
        }
        Collections.sort(binders, meetComparator);
        for (UserBinder binder : binders) {
            binder.setSorting(false);
        }
    }

    /**
     * A missing board counts as active, so entries without a board are not filtered out by
     * callers.
     */
    private boolean isActiveBinder(UserBinder binder) {
        if (binder == null) {
            return true;
        }
        return !binder.isHidden();
    }

    /**
     * Keeps ongoingMeets in step with an update batch: a tracked meet is dropped once it is not
     * live or has status 20, and an untracked meet is added once it is live with another status.
     * Membership uses contains, so it follows UserBinder equality.
     */
    private void updateOngoingMeets(List<UserBinder> meets) {
        for (UserBinder meet : meets) {
            if (ongoingMeets.contains(meet)) {
                if (!meet.isMeetLive() || meet.getMeetStatus() == 20) {
                    ongoingMeets.remove(meet);
                }
            } else {
                if (meet.isMeetLive() && meet.getMeetStatus() != 20) {
                    ongoingMeets.add(meet);
                }
            }
        }
    }

    /**
     * Collects one user per shown relation entry, the relation itself when present and otherwise
     * the board's session user, and asks the presence manager to refresh them. Its only caller
     * runs after setData has set presenceManager.
     */
    private void queryPresenceStatus() {
        if (relationList == null) {
            return;
        }

        List<User> users = new ArrayList<>();
        for (BinderEntry entry : relationList) {
            if (entry.getUser() != null) {
                users.add(entry.getUser());
            } else if (entry.getBinder() != null) {
                users.add(entry.getBinder().getSession());
            }
        }

        // Only success refreshes the view; a failure is logged and the view stays as it was.
        presenceManager.updateUserPresence(users, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void data) {
                Log.d(TAG, "query presence status successfully.");

                if (view != null) {
                    view.onRefreshDone();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}",
                        errorCode, message);
            }
        });
    }

    /**
     * Only entries that carry a relation take part; board-only entries are left out of the
     * presence sort-order update.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        if (data == null || data.isEmpty() || relationList == null) {
            Log.e(TAG, "onPresentitiesUpdated data or mYourTeamDataList is null or empty");
            return;
        }

        Log.i(TAG, "PresenceData: " + data);
        List<User> list = new ArrayList<>();
        for (BinderEntry entry : relationList) {
            UserRelation user = entry.getUser();
            if (user != null) {
                list.add(user);
            }
        }
        if (updatePresenceData(data, list)) {
            if (view != null) {
                Log.i(TAG, "updateRelationData");
                view.onRefreshDone();
            }
        }
    }

    /**
     * For each presence record, the first user with the same id gets its sort order set to the
     * record's index and is removed from the working list, so a later record cannot match it
     * again. Example: records [(u1,2),(u1,5)] with list [u1] leave u1 at 2. The caller passes a
     * fresh list, so relationList is not changed.
     */
    private static boolean updatePresenceData(Collection<PresenceInteractor.PresenceData> data, List<User> list) {
        boolean updated = false;
        for (PresenceInteractor.PresenceData presenceData : data) {
            for (Iterator<User> iterator = list.iterator(); iterator.hasNext(); ) {
                User user = iterator.next();

                // Users with a null or empty id cannot match any record and are skipped with a
                // log.
                if (user == null || user.getUserId() == null || TextUtils.isEmpty(user.getUserId())) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }

                if (presenceData.userId.equals(user.getUserId())) {
                    user.setSortOrder(presenceData.index);
                    iterator.remove();
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Shows progress and asks LiveMeetManager to start the scheduled meet. On success it sets the
     * meet flags, shows the returned message and hides progress; on error it only hides progress.
     */
    private void startInstantMeet(UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startScheduledMeet(userBinder, null, new LiveMeetManager.StartCallback() {
            @Override
            public void onStarted(String msgToFinish) {
                LiveMeetManager.getInstance().setMeetFlags(true, false);
                if (view != null) {
                    view.showMessage(msgToFinish);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }

            }
        });
    }

    /**
     * Requires setData to have run, because collabTransactionManager and transactionProcessor are
     * used here without a null check. Relations are rebuilt first so the view has them
     * immediately, then binder and meet subscriptions, listeners and the other loads follow.
     */
    @Override
    public void attachView(DashboardView dashboardView) {
        Log.i(TAG, "onViewCreate");
        view = dashboardView;

        handleRelationDataChange();

        if (transactionManager != null) {
            transactionManager.subscribe(false, new ResultCallback2<Collection<UserBinder>>() {
                @Override
                public void onError(int errorCode, String message) {

                }

                @Override
                public void onResult(Collection<UserBinder> data) {
                    // The subscription result is copied into a new ArrayList because classifyMeets
                    // takes a List, and the delivered collection may be a different collection
                    // type.
                    List<UserBinder> meets = new ArrayList<>(data);
                    classifyMeets(meets);
                }
            });
        }

        // load v-meets
        if (meetInteractor != null) {
            meetInteractor.subscribeAllMeets(null);
        }

        connectionStatusCallback = new ResultCallback2<Integer>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onResult(Integer status) {
                Log.i(TAG, "Connection status changed to {}", status);
                if (view != null) {
                    view.showError(status);
                }
            }
        };

        MyProfileInteractorImpl.getInstance().addProfileCallback(this);

        MepCoreManager.getInstance().getPermissionManager().addPermissionListener(this);

        if (presenceManager != null) {
            presenceManager.addBatchListener(this);
        }
        // Registers this presenter for transaction changes and immediately loads the current
        // transactions, so the view starts with data even before the first change event.
        collabTransactionManager.addListener(this);
        loadUserBinders();

        if (transactionProcessor != null) {
            transactionProcessor.addListener(this);
        }

        updateProcessingInfo();

        AppEntryUtils.refreshOrgView(view);

        // While the profile is upgrading, the group, project, channel and calendar loads are
        // skipped here; onOrgUpToDate and onProfileRefreshed perform similar loads later.
        if (MyProfileInteractorImpl.getInstance().getUpgradeState() != MyProfile.UpgradeState.UPGRADING) {
            loadGroupList();
            refreshProjectList();

            if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isMeetingEnabled()) {
                loadChannels();
                MepCoreManager.getInstance().getMeetingRepository().addListener(meetingChangeListener);
                refreshCalendarList();
            }
        }

        refreshQrScanner();

        MyProfileInteractorImpl.getInstance().addTagListener(this);

        updateFeedGroups();
    }

    /**
     * Listeners stay registered after the view is detached. Every callback checks view for null,
     * and destroy() is what unregisters them.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Creates the interactors and registers most listeners. It must precede attachView. The
     * channel-list interactor exists only if meetings are enabled at this moment, so loadChannels
     * does nothing otherwise.
     */
    @Override
    public void setData(Void config) {
        Log.i(TAG, "initialize");
        transactionManager = new UserBindersInteractorImpl();
        transactionManager.addListener(this);

        presenceManager = MepCoreManager.getInstance().getPresenceManager();

        meetInteractor = new UserMeetsInteractor();
        meetInteractor.setMeetListener(this);

        connectionStatusHelper = new ConnectionStatusHelper();

        collabTransactionManager = MepCoreManager.getInstance().getTransactionManager();

        transactionProcessor = TransactionProcessor.getInstance();

        userDirectory = MepCoreManager.getInstance().getUserDirectory();
        // Relation changes can arrive as soon as this listener is registered;
        // handleRelationDataChange then runs with whatever view is attached, possibly none.
        userDirectory.addItemListener(relationListener);

        conversationManager = MepCoreManager.getInstance().getConversationManager();
        conversationManager.addTeamListener(binderListener);

        userRelationInteractor = new UserRelationInteractorImpl();
        userRelationInteractor.init(TracerManager.getTracer(), null);

        channelRepository = new ChannelRepository();
        channelRepository.setOnChangedListener(entityListener);

        MepCoreManager.getInstance().getFileRepository().addListener(projectChangeListener);

        projectDataListener = new ProjectDataListener();
        // The cast has no runtime effect; it only fixes the parameter type the compiler uses when
        // it resolves addListener. The same object is also registered as a change listener on the
        // next line.
        MepCoreManager.getInstance().getCommentRepository().addListener((SubscriptionManager.FeedListener) projectDataListener);
        MepCoreManager.getInstance().getCommentRepository().addChangeListener(projectDataListener);

        binderDataListener = new BinderDataListener();
        MepCoreManager.getInstance().getNotificationManager().addListener((GeneralSubscriptionManager.FeedChangeListener) binderDataListener);
        MepCoreManager.getInstance().getNotificationManager().addChangeListener(binderDataListener);

        if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isMeetingEnabled()) {
            srChannelListInteractor = new SRChannelListInteractorImpl();
        }
    }

    /**
     * Does nothing if a timer already exists. Otherwise it schedules refreshMeetList to run at
     * once and then every 300000 ms (five minutes), always posted through uiHandler.
     */
    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        } else {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(() -> refreshMeetList());
            }
        };
        refreshTimer.scheduleAtFixedRate(timerTask, 0L, 300000L);
    }

    /**
     * Must follow startTimer, since refreshTimer is used without a null check. Nulling the field
     * lets a later startTimer create a fresh Timer, because a cancelled Timer cannot be scheduled
     * again.
     */
    @Override
    public void stopTimer() {
        Log.i(TAG, "stopTimer");
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Undoes the registrations made in setData and attachView and releases the interactors. The
     * view field is left as it is; detachView clears it.
     */
    @Override
    public void destroy() {
        Log.i(TAG, "cleanup");
        if (transactionManager != null) {
            transactionManager.release();
            transactionManager = null;
        }

        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        if (connectionStatusHelper != null) {
            connectionStatusHelper.cleanup();
            connectionStatusHelper = null;
        }

        if (presenceManager != null) {
            presenceManager.removeBatchListener(this);
        }

        if (collabTransactionManager != null) {
            collabTransactionManager.removeListener(this);
        }

        if (transactionProcessor != null) {
            transactionProcessor.removeListener(this);
        }

        if (userDirectory != null) {
            // The conversation manager is unregistered inside this check because setData assigns
            // it right after the user directory.
            userDirectory.removeItemListener(relationListener);
            conversationManager.removeTeamListener(binderListener);
        }

        if (userRelationInteractor != null) {
            userRelationInteractor.reset();
            userRelationInteractor = null;
        }

        if (channelRepository != null) {
            channelRepository.release();
        }

        if (srChannelListInteractor != null) {
            srChannelListInteractor.close();
        }
        MepCoreManager.getInstance().getFileRepository().removeListener(projectChangeListener);
        MyProfileInteractorImpl.getInstance().removeProfileCallback(this);

        MepCoreManager.getInstance().getPermissionManager().removePermissionListener(this);
        MepCoreManager.getInstance().getCommentRepository().removeListener((SubscriptionManager.FeedListener) projectDataListener);
        MepCoreManager.getInstance().getCommentRepository().removeChangeListener(projectDataListener);

        MepCoreManager.getInstance().getNotificationManager().removeListener((GeneralSubscriptionManager.FeedChangeListener) binderDataListener);
        MepCoreManager.getInstance().getNotificationManager().removeChangeListener(binderDataListener);

        MepCoreManager.getInstance().getMeetingRepository().removeListener(meetingChangeListener);

        MyProfileInteractorImpl.getInstance().removeTagListener(this);
    }

    /**
     * Links each channel to the file-repository binder whose board id equals the channel's binder
     * value, comparing every pair. The channel list is then sent to the view, even when nothing
     * matched. Example: binder board "b1" and a channel with binder "b1" make that binder the
     * channel's parent.
     */
    private void refreshProjectList() {
        if (channelRepository == null) {
            return;
        }

        List<UserBinder> feeds = MepCoreManager.getInstance().getFileRepository().getItems();
        List<BinderEntity> apps = channelRepository.getChannels();

        if (feeds != null && apps.size() > 0) {
            for (UserBinder feed: feeds) {
                for (BinderEntity app: apps) {
                    if (Objects.equals(feed.getBoardId(), app.getBinder())) {
                        app.setParent(feed);
                    }
                }
            }
        }

        if (view != null) {
            view.onChannelsUpdated(apps);
        }
    }

    /**
     * Subscribes for updates and also requests a one-off retrieval for the same org; both deliver
     * to channelListCallback, so whichever result arrives last decides projectList.
     */
    private void loadChannels() {
        if (srChannelListInteractor != null) {
            srChannelListInteractor.subscribeChannels(MyProfileInteractorImpl.getInstance().getOrgId(), channelListCallback);
            srChannelListInteractor.retrieveChannels3(MyProfileInteractorImpl.getInstance().getOrgId(), channelListCallback);
        }
    }

    /**
     * Fetches every general feed and sends the resulting items to the view in one call; errors are
     * only logged.
     */
    private void loadGroupList() {
        GeneralFeedsUtil.fetchAllFeeds(new ResultCallback2<List<ActionItem>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onResult(List<ActionItem> data) {
                if (view != null) {
                    view.showFeedItemsAll(data);
                }
            }
        });
    }

    /**
     * Always sends the repository's full current meeting list rather than a delta.
     */
    private void refreshCalendarList() {
        List<UserBinder> calendars = MepCoreManager.getInstance().getMeetingRepository().getItems();

        if (view != null) {
            view.onMeetingsChanged(calendars);
        }
    }

    @Override
    public void updateFeedGroups() {
        if (view != null) {
            view.showFeedGroups(AppConfig.getSortedSections());
        }
    }

    /**
     * A live meet is handed to deleteMeet instead of being started. A non-live meet is started
     * only when no meet is already in progress; a null meet or one without meet data is rejected
     * with a warning.
     */
    @Override
    public void startScheduledMeet(UserBinder meet) {
        if (meet == null || !meet.hasMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (meet.isMeetLive()) {
            deleteMeet(meet);
            return;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.i(TAG, "startScheduledMeet: peer={}", BinderUtil.getSinglePeerMember(meet));
        startInstantMeet(meet);
    }

    /**
     * Calls joinMeet with the meet's session key and a true flag, then hides progress on both
     * success and error. The method shows no progress itself; it hides any that a caller showed.
     */
    public void deleteMeet(UserBinder meet) {
        MEPClientInternal.joinMeet(null, meet.getMeetSessionKey(), null, true, new ResultCallback2<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onResult(Void data) {
                if (view != null) {
                    view.hideProgress();
                }

            }
        });
    }

    /**
     * The view is passed in two argument positions because it fills two roles the helper expects.
     */
    @Override
    public void startAudioCall(UserBinder meet, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        MeetActionUtils.handleStartAudioCall(meet, relation, view, view, userRelationInteractor);
    }

    /**
     * Dismisses every ongoing meet and redraws once, after the last callback. The counter is
     * set to the number of meets before any dismiss, so a callback that completes early cannot
     * bring it to zero while later meets have not been dispatched yet.
     */
    @Override
    public void refreshOngoingMeets() {
        if (view != null) {
            view.showProgress();
        }

        if (!ongoingMeets.isEmpty()) {
            AtomicInteger meetsLeft = new AtomicInteger(ongoingMeets.size());
            // The loop walks a copy, so callbacks that change ongoingMeets while dismissals are
            // being issued cannot break the iteration.
            for (UserBinder meet : new ArrayList<>(ongoingMeets)) {
                meetInteractor.dismissMeet(meet, new ResultCallback2<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        // Each callback decrements exactly once, so the last of N callbacks brings
                        // the count to zero and triggers the single redraw.
                        if (meetsLeft.decrementAndGet() <= 0) {
                            dismissProgress();
                            handleOngoingMeetDataChange();
                        }
                    }

                    @Override
                    public void onResult(Void data) {
                        if (meetsLeft.decrementAndGet() <= 0) {
                            dismissProgress();
                            handleOngoingMeetDataChange();
                        }
                    }
                });
            }
        } else {
            // With no ongoing meets there is nothing to wait for, so progress is hidden and the
            // section redrawn at once.
            dismissProgress();
            handleOngoingMeetDataChange();
        }
    }

    private void dismissProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Prunes ongoingMeets in place, then hands the list itself to the view. A meet stays only if
     * it has meet data, is live, has a non-empty meet id and an end time below its start time.
     * Example: start 1000, end 0 stays; end 2000 is removed.
     */
    private void handleOngoingMeetDataChange() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        Iterator<UserBinder> iterator = ongoingMeets.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (binder.hasMeet() && binder.isMeetLive() && !TextUtils.isEmpty(binder.getMeetId())
                    && binder.getMeetEndTime() < binder.getMeetStartTime()) {
                if (binder.isRecurringMeet()) {
                    Board board = binder.getBoard();
                    // A recurring meet also stays only while the board id matches the binder id;
                    // if the board is null it is kept.
                    if (board != null && !binder.getId().equals(board.getId())) {
                        iterator.remove();
                    }
                }
            } else {
                iterator.remove();
            }
        }

        if (view != null) {
            view.setOngoingMeetData(ongoingMeets);
        }
    }

    /**
     * A null or empty result redraws from the existing buckets without clearing them. Hidden
     * binders are dropped, the inbox check is made first, and binders of none of the three types
     * are ignored.
     */
    private void classifyMeets(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            refreshAllData();
            return;
        }

        // All three buckets are cleared here, so calling this twice does not list the same
        // binders twice.
        projectBinders.clear();
        meetBinders.clear();
        inboxBinders.clear();

        for (UserBinder binder : meets) {
            if (binder.isHidden()) {
                continue;
            }
            if (binder.isInboxBinder()) {
                inboxBinders.add(binder);
            } else if (binder.isMeetBinder()) {
                meetBinders.add(binder);
            } else if (binder.isProjectBinder()) {
                projectBinders.add(binder);
            }
        }

        refreshAllData();
    }

    @Override
    public void processPending() {
        if (transactionProcessor != null) {
            transactionProcessor.processPending();
        }
    }

    /**
     * Appends new binders without a duplicate or hidden check and redraws only the buckets that
     * received something.
     */
    @Override
    public void onTransactionsLoaded(List<UserBinder> boards) {
        Log.i(TAG, "onUserBindersCreated: " + boards);
        boolean projectFlag = false;
        boolean meetFlag = false;
        boolean inboxFlag = false;

        for (UserBinder board : boards) {
            if (board.isInboxBinder()) {
                inboxBinders.add(board);
                inboxFlag = true;
            } else if (board.isMeetBinder()) {
                meetBinders.add(board);
                meetFlag = true;
            } else if (board.isProjectBinder()) {
                projectBinders.add(board);
                projectFlag = true;
            }
        }

        if (meetFlag) {
            updateMeetList();
        }
        if (inboxFlag) {
            handleInboxDataChange();
        }
        if (projectFlag) {
            handleProjectDataChange();
        }
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> boards) {
        Log.i(TAG, "onUserBindersDeleted: " + boards);
        boolean projectFlag = false;
        boolean meetFlag = false;
        boolean inboxFlag = false;
        for (UserBinder meet : boards) {
            // remove returns true only when the binder was present, and the or-assignment keeps
            // each flag true once any binder matched.
            inboxFlag |= inboxBinders.remove(meet);
            meetFlag |= meetBinders.remove(meet);
            projectFlag |= projectBinders.remove(meet);
        }

        if (meetFlag) {
            updateMeetList();
        }
        if (inboxFlag) {
            handleInboxDataChange();
        }
        if (projectFlag) {
            handleProjectDataChange();
        }
    }

    /**
     * Inbox binders are added if absent but never removed here. Meet and project binders are added
     * or removed according to their hidden state. A relation binder triggers a full relation
     * rebuild. The event with code 220 is posted for every batch, whether or not a bucket changed.
     */
    @Override
    public void onTransactionsUpdated(List<UserBinder> boards) {
        Log.i(TAG, "onUserBindersUpdated: " + boards);
        boolean relationFlag = false;
        boolean meetFlag = false;
        boolean inboxFlag = false;
        boolean projectFlag = false;

        for (UserBinder meet : boards) {
            if (meet.isInboxBinder()) {
                // move to Inbox Bucket if not yet
                if (!inboxBinders.contains(meet)) {
                    inboxBinders.add(meet);
                }
                inboxFlag = true;
            } else if (meet.isRelationBinder()) {
                relationFlag = true;
            } else if (meet.isMeetBinder()) {
                // move to Meet Bucket
                toggleBinderInList(meet, meetBinders);
                meetFlag = true;
            } else if (meet.isProjectBinder()) {
                // move to Project Bucket
                toggleBinderInList(meet, projectBinders);
                projectFlag = true;
            }
        }

        if (relationFlag) {
            handleRelationDataChange();
        }
        if (meetFlag) {
            updateMeetList();
        }
        if (inboxFlag) {
            handleInboxDataChange();
        }
        if (projectFlag) {
            handleProjectDataChange();
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(boards, 220));
    }

    /**
     * Adds a visible binder that is missing and removes a hidden one that is present; in the other
     * two cases the list is left as it is. Example: a hidden binder already in the list is
     * removed.
     */
    private void toggleBinderInList(UserBinder binder, List<UserBinder> binderList) {
        boolean hidden = binder.isHidden();
        boolean exist = binderList.contains(binder);

        if (exist && hidden) {
            binderList.remove(binder);
        } else if (!exist && !hidden) {
            binderList.add(binder);
        }
    }

    /**
     * Uses a window from two days before now to four months after now, one day wider at the start
     * than the window used by onMeetsUpdated and filterMeetOutOfTimeRange. Query errors are
     * ignored.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -2);
        long start = cal.getTimeInMillis();

        cal.add(Calendar.DATE, 2);
        cal.add(Calendar.MONTH, 4);

        long end = cal.getTimeInMillis();

        if (meetInteractor != null) {
            meetInteractor.queryMeets(start, end, new ResultCallback2<Collection<UserBinder>>() {
                @Override
                public void onError(int errorCode, String message) {

                }

                @Override
                public void onResult(Collection<UserBinder> data) {
                    // Every result rebuilds ongoingMeets from scratch, so live meets that left the
                    // query window stop being tracked.
                    ongoingMeets.clear();
                    List<UserBinder> meets = new ArrayList<>(data);
                    addOngoingMeets(meets);
                    handleOngoingMeetDataChange();

                    if (view != null) {
                        // Expired meets have already been removed by addOngoingMeets; instant
                        // meets are removed here before the list is shown.
                        view.onMeetingsShown(filterInstantMeets(meets));
                    }
                }
            });
        }
    }

    /**
     * A live meet is added to ongoingMeets even when it is also expired, in which case it is still
     * removed from the list that will be shown.
     */
    private void addOngoingMeets(List<UserBinder> meets) {
        if (meets != null) {
            Iterator<UserBinder> iterator = meets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.isMeetLive() && binder.getMeetStatus() != 20) {
                    ongoingMeets.add(binder);
                }

                // filter out some expired meets for dashboard
                if (BinderUtil.isMeetExpired(binder)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Changes the given list: expired or out-of-window meets are moved into outOfRange and sent
     * through onMeetingsUpdated, the same call used for deletions, while the rest are appended.
     * Both sends require a view and a non-null list.
     */
    @Override
    public void onMeetsUpdated(List<UserBinder> meets) {
        Log.i(TAG, "onMeetsUpdated: " + meets);

        // update ongoing meets
        updateOngoingMeets(meets);
        handleOngoingMeetDataChange();

        // handle out of range and updated meets
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -1);
        long start = cal.getTimeInMillis();

        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 4);

        long end = cal.getTimeInMillis();

        if (view != null && meets != null) {
            List<UserBinder> outOfRange = new ArrayList<>();
            Iterator<UserBinder> iterator = meets.iterator();
            while (iterator.hasNext() ) {
                UserBinder binder = iterator.next();
                if (BinderUtil.isMeetExpired(binder)
                        ||binder.getScheduledStartTime() > end
                        || binder.getScheduledStartTime() < start) {
                    outOfRange.add(binder);
                    iterator.remove();
                }
            }

            if (outOfRange.size() > 0) {
                view.onMeetingsUpdated(outOfRange);
            }

            if (meets.size() > 0) {
                view.onMeetingsAppended(meets);
            }
        }
    }

    /**
     * Live meets with a status other than 20 are added without a duplicate check. The created list
     * is then filtered in place, first dropping instant meets and then those outside the window,
     * before it is shown.
     */
    @Override
    public void onMeetsCreated(List<UserBinder> meets) {
        Log.i(TAG, "onMeetsCreated: " + meets);
        for (UserBinder binder : meets) {
            if (binder.isMeetLive() && binder.getMeetStatus() != 20) {
                ongoingMeets.add(binder);
            }
        }
        handleOngoingMeetDataChange();

        if (view != null) {
            view.onMeetingsFiltered(filterMeetOutOfTimeRange(filterInstantMeets(meets)));
        }
    }

    /**
     * Removes each deleted meet from ongoingMeets before redrawing; the view receives the deleted
     * list through onMeetingsUpdated.
     */
    @Override
    public void onMeetsDeleted(List<UserBinder> list) {
        Log.i(TAG, "onMeetsDeleted: " + list);
        for (UserBinder binder : list) {
            ongoingMeets.remove(binder);
        }

        handleOngoingMeetDataChange();

        if (view != null) {
            view.onMeetingsUpdated(list);
        }
    }

    /**
     * Any action-step change reloads every transaction from the collaboration manager instead of
     * applying the delta.
     */
    @Override
    public void onItemsUpdated(Collection<ActionStep> actionSteps) {
        loadUserBinders();
    }

    @Override
    public void onItemsCreated(Collection<ActionStep> actionSteps) {
        loadUserBinders();
    }

    @Override
    public void onItemsDeleted(Collection<ActionStep> actionSteps) {
        loadUserBinders();
    }

    /**
     * Any tag change re-reads the profile tags, because the QR code comes from the first tag with
     * the QR key.
     */
    @Override
    public void onTagAdded(Tag tag) {
        refreshQrScanner();
    }

    @Override
    public void onTagUpdated(Tag tag) {
        refreshQrScanner();
    }

    @Override
    public void onTagRemoved(Tag tag) {
        refreshQrScanner();
    }

    /**
     * Refreshes the org-dependent sections. With groups enabled the channel listener is attached
     * again and projects are rebuilt; otherwise channels are cleared with null. channelRepository
     * is used without a null check, so setData must have run.
     */
    @Override
    public void onOrgUpToDate() {
        MEPClientInternal.ProfileListener profileListener = MEPClientInternal.getProfileListener();
        if (profileListener != null) {
            profileListener.onProfileReloaded();
        }
        MentionMeUtil.clearCache();
        AppEntryUtils.refreshOrgView(view);
        handleRelationDataChange();
        updateMeetList();
        handleInboxDataChange();
        if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isGroupEnabled()) {
            channelRepository.setOnChangedListener(entityListener);
            refreshProjectList();
        } else {
            if (view != null) {
                view.onChannelsUpdated(null);
            }
        }
        // Loading is set to true before the channel requests; channelListCallback later replaces
        // it through updateEmptyState or clears it on error.
        if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isMeetingEnabled()) {
            if (view != null) {
                view.setLoading(true);
            }
            loadChannels();
            MepCoreManager.getInstance().getMeetingRepository().addListener(meetingChangeListener);
            refreshCalendarList();
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    /**
     * Sets the current user id from the tracer and posts an event with code 253 before reloading
     * groups, projects and meeting data. Unlike onOrgUpToDate, nothing is cleared when a feature
     * is disabled.
     */
    @Override
    public void onProfileRefreshed() {
        MepCoreManager.getInstance().getUserManager().getCurrentProfile().setCurrentUserId(
                TracerManager.getTracer().getUserId());
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(253));

        loadGroupList();
        if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isGroupEnabled()) {
            channelRepository.setOnChangedListener(entityListener);
            refreshProjectList();
        }
        if (MepCoreManager.getInstance().getUserManager().getCurrentProfile().isMeetingEnabled()) {
            loadChannels();
            MepCoreManager.getInstance().getMeetingRepository().addListener(meetingChangeListener);
            refreshCalendarList();
        }
    }

    /**
     * Gson field mapping: each SerializedName gives the JSON key. The class is a non-static inner
     * class, so each instance is tied to a presenter instance.
     */
    public class MenuItemData {
        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;
        @SerializedName("is_customized")
        public boolean isCustomized;
        @SerializedName("mobile_order_number")
        public int mobileOrderNumber;
    }

    public void loadUserBinders() {
        // The manager returns a raw List, which is copied into a new ArrayList before being
        // grouped into action-item buckets for the view.
        List entities = collabTransactionManager.getItems();
        ActionItemBuckets items = TransactionUtils.toActionItemBuckets(new ArrayList<>(entities));

        if (view != null) {
            view.showTransactions(items);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // QR Scanner module for Dashboard page
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void refreshQrScanner() {
        // Shows a QR code for the first QR tag. If the scanner module is missing and an install
        // manager exists, it requests installation and returns; onInstallStateUpdated calls it
        // again. With no install manager and no module, the view is left unchanged.
        Tag tag = findQrCodeEntry();
        if (tag != null) {
            QrCodeFeature qrScanner = ModuleManager.getModule(QrCodeFeature.class);
            if (ModuleManager.getInstallManager() != null && qrScanner == null) {
                ModuleManager.getInstallManager().installModule(
                        "QRScanner", this::onInstallStateUpdated);
                return;
            }
            if (view != null && qrScanner != null) {
                view.setUserAvatar(qrScanner.generateQrCode(tag.getValue(), 600), true);
            }
        } else {
            if (view != null) {
                view.setUserAvatar(null, false);
            }
        }
    }

    /**
     * Only the INSTALLED state retries the QR refresh; every other state is just logged.
     */
    private void onInstallStateUpdated(ModuleManager.InstallStatus state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}",
                "QRScanner", state);
        if (state == ModuleManager.InstallStatus.INSTALLED) {
            // load from QR Scanner SDK
            refreshQrScanner();
        }
    }

    private static Tag findQrCodeEntry() {
        MyProfile profile = MyProfileInteractorImpl.getInstance();

        // get the first QR code entry
        Tag qrCode = null;
        // Stops at the first matching key, so later tags with the same key are ignored.
        for (Tag tag : profile.getTags()) {
            if (TAGKEY_QR_CODE_URL.equals(tag.getKey())) {
                qrCode = tag;
                break;
            }
        }
        return qrCode;
    }

    /**
     * These profile lifecycle callbacks delegate to the shared helper with this presenter as the
     * target.
     */
    @Override
    public void onUserLoading() {
        MyProfileCallbacks.onUserLoading(this);
    }

    @Override
    public void onUserLoadCompleted() {
        MyProfileCallbacks.onUserLoadCompleted(this);
    }

    @Override
    public void onUserUpgrading() {
        MyProfileCallbacks.onUserUpgrading(this);
    }

    @Override
    public void onUserUpgradeCompleted() {
        MyProfileCallbacks.onUserUpgradeCompleted(this);
    }

    @Override
    public void onEmailVerified() {
        MyProfileCallbacks.onEmailVerified(this);
    }

    /**
     * Deleted projects are removed from projectList first. The result is passed to setLoading as
     * the flag value.
     */
    private void updateEmptyState() {

        removeInvalidProjects();
        boolean hasDataForShow;
        // With relations shown, only a non-hidden project counts. Example: two hidden projects
        // give false.
        if (relationList != null && relationList.size() != 0) {
            // with relations, only a visible project counts
            hasDataForShow = false;
            if (projectList != null) {
                for (BinderEntity project : projectList) {
                    if (!project.isHidden()) {
                        hasDataForShow = true;
                        break;
                    }
                }
            }
        } else {
            // With no relations, any remaining project counts, hidden or not; a null or empty list
            // gives false.
            hasDataForShow = projectList != null && projectList.size() > 0;
        }

        if (view != null) {
            view.setLoading(hasDataForShow);
        }
    }

    @Override
    public void onUserOrgUpdated() {
        Log.d(TAG, "onUserOrgUpdated");
        AppEntryUtils.refreshOrgView(view);
    }

    /**
     * countStatuses returns total, success and error in that order. When every item has finished,
     * zeros are sent; 0,0,0 also counts as finished. Example: 5,3,1 is sent as is, while 4,3,1
     * becomes 0,0,0.
     */
    private void updateProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        int[] info = transactionProcessor.countStatuses();
        int total = info[0];
        int success = info[1];
        int error = info[2];
        if (total == success + error) {
            if (view != null) {
                view.onCountsChanged(0, 0, 0);
            }
            return;
        }

        if (view != null) {
            view.onCountsChanged(total, success, error);
        }
    }

    @Override
    public void onProgress(int total, int success, int error) {
        Log.d(TAG, "onProcessResult");
        // Posts to the main looper so the view is updated on the main thread. Unlike
        // updateProcessingInfo, the counts are sent as is even when every item has finished.
        new Handler(Looper.getMainLooper()).post(() -> notifyProcessing(total, success, error));
    }

    private void notifyProcessing(int total, int success, int error) {
        if (view != null) {
            view.onCountsChanged(total, success, error);
        }
    }

    /**
     * Permission changes only ask the view to refresh its inbox; no presenter state changes.
     */
    @Override
    public void onChanged() {
        if (view != null) {
            view.refreshInbox();
        }
    }

    /**
     * Passes the callback created in attachView, so registration is meaningful only after the view
     * is attached.
     */
    @Override
    public void registerConnectionStatus() {
        Log.d(TAG, "registerConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.registerConnectionStatusCallback(connectionStatusCallback);
        }
    }

    /**
     * Uses the same cleanup call as destroy; the helper object is kept, so
     * registerConnectionStatus can be called again.
     */
    @Override
    public void unregisterConnectionStatus() {
        Log.d(TAG, "unregisterConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.cleanup();
        }

    }

    /**
     * Active binders sort before inactive ones. Within each group a later actual start comes
     * first. Example: active a at 200 and active b at 100 give -1, so a is listed first.
     */
    private static int compareMeets(UserBinder a, UserBinder b) {
        boolean aEnd = a.isInactive();
        boolean bEnd = b.isInactive();
        if (aEnd && !bEnd) {
            return 1; // inactive binders go to bottom
        } else if (!aEnd && bEnd) {
            return -1;
        }

        long aActual = BinderUtil.getMeetActualStart(a);
        long bActual = BinderUtil.getMeetActualStart(b);

        // Compares with < and > instead of subtracting, so large start values cannot overflow into
        // a wrong int result.
        if (aActual < bActual) {
            return 1; /* earlier ones go to bottom */
        } else if (aActual > bActual) {
            return -1;
        }
        return 0;
    }

}
