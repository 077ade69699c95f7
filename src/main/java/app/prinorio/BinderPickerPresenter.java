/*
 * Builds the list of binders a user can pick. It listens to the active-binder repository, copies
 * and filters each batch, optionally appends binders matched from flow channels, sorts the result
 * and pushes it to the view. The shared binders list is the one state that every callback changes,
 * and search results from the TimelineSearchController arrive through onUsersLoaded and are
 * appended to it. Calls are expected in order: setData assigns the repository and loader,
 * loadBinders sets the filter fields, attachView shows the spinner and registers the listener, and
 * detachView unregisters it and drops the loader. Picking a binder posts a Payload on the default
 * EventBus.
 */
package app.prinorio;

import android.os.Bundle;
import android.text.TextUtils;

import app.binder.ChannelListInteractor;
import app.binder.ChannelListInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.chat.list.LoadCallback;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.RepositoryListener;
import app.events2.Payload;
import app.image.BinderUtil;
import app.model.BinderEntity;
import app.model.UserBinder;
import app.mvp.BasePresenter;

import com.belrazo.mepsdk.timeline.TimelineSearchController;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class BinderPickerPresenter extends BasePresenter<BinderPickerView, Void> implements
        PrinoRioPresenter, LoadCallback {

    private static final String logTag = "g";
    private ConversationManager binderSource;
    private ChannelListInteractor conversationLoader;
    private TimelineSearchController searchController;
    /**
     * Shared by the repository callbacks and the search results. It is sorted in place and handed
     * to the view as it is.
     */
    private List<UserBinder> binders = new ArrayList<>();
    /**
     * Filter settings from loadBinders; they affect only batches filtered after that call.
     */
    private boolean keepCurrent = false;
    private String currentBinderId = "";
    private boolean showFlow = true;
    private int boardType = 0;

    /**
     * A binder qualifies only if it is non-null, editable according to BinderUtil, and not
     * socially suspended.
     */
    public static boolean isValidBinder(UserBinder binder) {
        return binder != null
                && BinderUtil.canEditBinder(binder)
                && !binder.isSocialSuspended();
    }

    private RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {
        }

        // Replaces the whole list. When flow is off or not permitted, or the board type is 115 or
        // 180, the list is shown at once. Otherwise the view is refreshed only after the channel
        // lookup returns, whether it succeeds or fails.
        @Override
        public void onItemsLoaded(Collection<UserBinder> onLoaded) {
            binders.clear();
            binders.addAll(filterBinders(onLoaded));
            boolean isFlowEnabled = MepCoreManager.getInstance().getUserManager().getCurrentOrg().isFlowEnabled();
            if (!isFlowEnabled || !MyProfileInteractorImpl.getInstance().getPermissions().isFlowAllowed() || boardType == 115 || boardType == 180) {
                refreshView();
                return;
            }
            // conversationLoader is null when flow was not allowed at setData time, or after
            // detachView. In that case the loaded binders are shown without flow binders.
            if (conversationLoader != null) {
                conversationLoader.retrieveChannels2(new ResultCallback2<List<BinderEntity>>() {

                    @Override
                    public void onResult(List<BinderEntity> channels) {
                        List<UserBinder> allBinders = MepCoreManager.getInstance().getFileRepository().getBinders();
                        List<UserBinder> flowBinders = new ArrayList<>();
                        if (channels != null && allBinders != null) {
                            // A binder counts as a flow binder when its board id equals a
                            // channel's binder id and it has no ACD leave message. The matches go
                            // through the same filters before they are appended.
                            for (BinderEntity be : channels) {
                                for (UserBinder binder : allBinders) {
                                    if (Objects.equals(be.getBinder(), binder.getBoardId())) {
                                        if (!binder.hasAcdLeaveMessage()) {
                                            flowBinders.add(binder);
                                        }
                                    }
                                }
                            }
                            binders.addAll(filterBinders(flowBinders));
                        }
                        refreshView();
                    }

                    @Override
                    public void onError(int error, String message) {
                        refreshView();
                    }
                });
            } else {
                refreshView();
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> created) {
            binders.addAll(filterBinders(created));
            refreshView();
        }

        // Removal relies on equals of the removed items. The remaining list is not re-sorted, and
        // nothing changes while no view is attached.
        @Override
        public void onItemsDeleted(Collection<UserBinder> removed) {
            if (view != null) {
                binders.removeAll(removed);
                view.setShowMore(binderSource.isActiveLoaded());
                ((BinderPickerView) view).setListItems(binders);
            }
        }
    };

    private Comparator<UserBinder> binderComparator = (r1, r2) -> compareBinders(r1, r2);

    /**
     * Calls back with a new list: the given boards followed by the matches from flow channels, or
     * a plain copy of the boards if the channel lookup fails. With no conversationLoader the
     * callback is never invoked.
     */
    private void appendFlowBinders(List<UserBinder> boards, ResultCallback2<List<UserBinder>> callback) {
        if (conversationLoader != null) {
            conversationLoader.retrieveChannels2(new ResultCallback2<List<BinderEntity>>() {

                @Override
                public void onResult(List<BinderEntity> channels) {
                    List<UserBinder> allBinders = MepCoreManager.getInstance().getFileRepository().getBinders();
                    List<UserBinder> boardList = mergeFlowBinders(boards, channels, allBinders);
                    if (callback != null) {
                        callback.onResult(boardList);
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (callback != null) {
                        callback.onResult(new ArrayList<>(boards));
                    }
                }
            });
        }
    }

    private boolean isFlowAvailable() {
        boolean isFlowEnabled = MepCoreManager.getInstance().getUserManager().getCurrentOrg().isFlowEnabled();
        return isFlowEnabled && MyProfileInteractorImpl.getInstance().getPermissions().isFlowAllowed();
    }

    private boolean isCurrentBinder(UserBinder binder) {
        if (TextUtils.isEmpty(currentBinderId)) {
            return false;
        }
        return TextUtils.equals(currentBinderId, binder.getBoardId());
    }

    /**
     * Orders the current binder first, then the newest activity, then names ignoring case;
     * activity is the last feed time when positive, else the updated time. Example: b1 with feed 0
     * and updated 500 against b2 with feed 300 compares 500 with 300, so b1 sorts first. Names
     * that are null compare as equal.
     */
    private int compareBinders(UserBinder b1, UserBinder b2) {
        if (this.isCurrentBinder(b1)) {
            return this.isCurrentBinder(b2) ? 0 : -1;
        }
        if (this.isCurrentBinder(b2)) {
            return 1;
        }
        long d1 = b1.getLastFeedTimestamp() > 0 ? b1.getLastFeedTimestamp() : b1.getUpdatedTime();
        long d2 = b2.getLastFeedTimestamp() > 0 ? b2.getLastFeedTimestamp() : b2.getUpdatedTime();
        if (d1 > d2) {
            return -1;
        } else if (d1 < d2) {
            return 1;
        } else {
            String name1 = BinderUtil.getMeetDisplayName(b1);
            String name2 = BinderUtil.getMeetDisplayName(b2);
            if (name1 == null || name2 == null) {
                return 0;
            }
            return name1.compareToIgnoreCase(name2);
        }
    }

    /**
     * Unlike the onItemsLoaded path, these matches skip the leave-message check and filterBinders.
     * A binder that matches several channels is added once per match.
     */
    private List<UserBinder> mergeFlowBinders(List<UserBinder> boards, List<BinderEntity> channels, List<UserBinder> allBinders) {
        List<UserBinder> result = new ArrayList<>(boards);
        if (channels != null && allBinders != null) {
            for (BinderEntity be : channels) {
                for (UserBinder binder : allBinders) {
                    if (Objects.equals(be.getBinder(), binder.getBoardId())) {
                        result.add(binder);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes only the first binder with that id; a null collection or an empty id only logs.
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String binderId) {
        if (binders == null || TextUtils.isEmpty(binderId)) {
            Log.w(logTag, "removeCurrentBinder: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (!TextUtils.isEmpty(binderId) && TextUtils.equals(binder.getBoardId(), binderId)) {
                it.remove();
                break;
            }
        }
    }

    public static void removeFlowBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(logTag, "removeFlowConversationBinders: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.isUserBoard()) {
                it.remove();
            }
        }
    }

    public static void removeHiddenBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(logTag, "removeFlowConversationBinders: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.isInbox() || binder.isTeamBoard()) {
                it.remove();
            }
        }
    }

    /**
     * Works on a copy, so the caller's collection is untouched. First it drops the current binder
     * unless keepCurrent is set, then binders rejected by removeReadOnlyBinders for boardType,
     * then user boards when showFlow is false, and last inbox and team boards.
     */
    private List<UserBinder> filterBinders(Collection<UserBinder> binders) {
        List<UserBinder> filtered = new ArrayList<>();
        if (binders != null) {
            filtered.addAll(binders);
            if (!keepCurrent) {
                this.removeCurrentBinder(filtered, this.currentBinderId);
            }
            this.removeReadOnlyBinders(filtered, this.boardType);
            if (!this.showFlow) {
                this.removeFlowBinders(filtered);
            }
            this.removeHiddenBinders(filtered);
        }
        return filtered;
    }

    /**
     * Invalid binders, and binders with an owner member in a group, are removed for every type.
     * For types 124, 125 and 247, social meets are removed as well.
     */
    public static void removeReadOnlyBinders(Collection<UserBinder> binders, int type) {
        if (binders == null) {
            Log.w(logTag, "removeReadOnlyBinders: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (!isValidBinder(binder) || BinderUtil.hasOwnerMemberInGroup(binder)) {
                it.remove();
            } else {
                if ((type == 124 || type == 247 || type == 125) && BinderUtil.isSocialMeet(binder)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Does nothing without a view. Otherwise it hides the spinner that attachView showed, sorts
     * the shared list in place and passes it to the view.
     */
    private void refreshView() {
        if (view != null) {
            view.hideFloatingView();
            view.setShowMore(binderSource.isActiveLoaded());
            Collections.sort(binders, binderComparator);
            ((BinderPickerView) view).setListItems(binders);
        }
    }

    /**
     * Without flow, the callback receives the repository's active-board list itself rather than a
     * copy.
     */
    @Override
    public void onBindersLoaded(ResultCallback2<List<UserBinder>> callback) {
        List<UserBinder> boards = binderSource.getActiveBoards();
        boolean isFlowAvailable = isFlowAvailable();
        if (isFlowAvailable) {
            appendFlowBinders(boards, callback);
        } else {
            if (callback != null) {
                callback.onResult(boards);
            }
        }
    }

    /**
     * Search results are appended to what is already listed. search empties the list before
     * starting, so a fresh search shows only its own results. Show-more follows whether the search
     * controller is still searching.
     */
    @Override
    public void onUsersLoaded(Collection<? extends UserBinder> users) {
        List<UserBinder> filtered = new ArrayList<>();
        filtered.addAll(users);
        binders.addAll(filterBinders(filtered));
        Collections.sort(binders, binderComparator);
        if (view != null) {
            view.hideFloatingView();
            view.setShowMore(searchController.isSearching());
            ((BinderPickerView) view).setListItems(binders);
        }
    }

    /**
     * Must run before attachView, since attachView, onSearchCleared and refreshView all use
     * binderSource. The flow loader is created only when flow is enabled for the org and allowed
     * for the user at this moment.
     */
    @Override
    public void setData(Void data) {
        binderSource = MepCoreManager.getInstance().getActivityManager();
        searchController = new TimelineSearchController(this);
        boolean isFlowEnabled = MepCoreManager.getInstance().getUserManager().getCurrentOrg().isFlowEnabled();
        if (isFlowEnabled && MyProfileInteractorImpl.getInstance().getPermissions().isFlowAllowed()) {
            conversationLoader = new ChannelListInteractorImpl();
            conversationLoader.bind(MyProfileInteractorImpl.getInstance().getAvatarUrl(), null);
        }
    }

    @Override
    public void attachView(BinderPickerView binderPickerView) {
        super.attachView(binderPickerView);
        // The spinner stays until refreshView or onUsersLoaded hides it after the first results.
        view.ensureFloatView();
        onSearchCleared();
    }

    @Override
    public void detachView() {
        super.detachView();
        binderSource.removeActiveListener(binderListener);
        if (conversationLoader != null) {
            conversationLoader.reset();
            conversationLoader = null;
        }
    }

    @Override
    public void loadBinders(boolean keepCurrent, String currentBinderId, boolean showFlow, int boardType) {
        this.keepCurrent = keepCurrent;
        this.currentBinderId = currentBinderId;
        this.showFlow = showFlow;
        this.boardType = boardType;
    }

    @Override
    public void onSearchCleared() {
        // Removing before adding means repeated calls leave the listener registered just once.
        binderSource.removeActiveListener(binderListener);
        binderSource.addActiveListener(binderListener);
    }

    @Override
    public void loadMore() {
        binderSource.refreshActive(null);
    }

    /**
     * With cleared set, only the search results are cleared. Otherwise the list and the view are
     * emptied, any running search is cancelled and a new one starts, and its results arrive in
     * onUsersLoaded.
     */
    @Override
    public void search(String keyword, boolean cleared) {
        if (cleared) {
            searchController.clearResults();
        } else {
            if (view != null) {
                binders.clear();
                ((BinderPickerView) view).setListItems(binders);
            }
            searchController.cancel();
            searchController.search(keyword);
        }
    }

    @Override
    public void onError4(int error, String message) {
    }

    /**
     * extra must be non-null. Its action_id goes into the Payload, and the same Bundle serves as
     * both target and extras.
     */
    @Override
    public void confirmSelection(UserBinder binder, Bundle extra) {
        if (binder == null) {
            Log.w(logTag, "onBoardSelected: invalid binder!");
            return;
        }
        Payload payload = new Payload(binder, extra.getInt("action_id"));
        payload.setTarget(extra);
        payload.setExtras(extra);
        EventBus.getDefault().post(payload);
    }

    @Override
    public void onFinished() {
        if (view != null) {
            view.ensureFloatView();
        }
    }
}
