/*
 * Feeds a MembersView with channels from the conversation manager's active list and from keyword
 * searches. attachView registers the presenter as a listener, so loaded, created, deleted and
 * updated batches are forwarded to the matching show method, each one preceded by setHasMore from
 * the manager's load state. Searches go through a TimelineSearchController that reports back
 * through onUsersLoaded, so setData must create it before search, loadMore(true) or detachView are
 * called. detachView cancels the search and unregisters the listener, and destroy drops the view,
 * after which callbacks are ignored.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.chat.list.LoadCallback;

import android.text.TextUtils;

import app.binder.ChannelListInteractor;
import app.binder.ResultCallback2;
import app.collab.ConversationManager;
import app.collab.RepositoryListener;
import app.model.BinderEntity;
import app.model.UserBinder;
import app.team.contract.MembersPresenter;
import app.team.contract.MembersView;

import com.belrazo.mepsdk.timeline.TimelineSearchController;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectChannelPresenter
        implements MembersPresenter, LoadCallback, RepositoryListener<UserBinder>{
    private static final String TAG = "e";
    private TimelineSearchController searchController;
    private MembersView view;
    private final ConversationManager conversationManager;
    private final ChannelListInteractor interactor;
    /**
     * This comes from the fragment's "show_ACD" argument and turns on the extra matching in
     * getMatchingChannels.
     */
    private final boolean isSearchMode;

    SelectChannelPresenter(
            ConversationManager conversationManager, ChannelListInteractor interactor, boolean isSearchMode) {
        this.conversationManager = conversationManager;
        this.interactor = interactor;
        this.isSearchMode = isSearchMode;
    }
    /**
     * When the flag is set, this asks the interactor for channel entities and adds each stored
     * board whose board id equals an entity's binder id. The additions happen inside the callback,
     * into the returned collection. When the flag is not set, the result is empty.
     */
    private Collection<UserBinder> getMatchingChannels() {
        Collection<UserBinder> matchedChannels = new ArrayList<>();
        if (isSearchMode) {
            final Collection<UserBinder> boardList = conversationManager.getBoardsFromStore();
            interactor.retrieveChannels2(new ResultCallback2<List<BinderEntity>>() {
                @Override
                public void onResult(List<BinderEntity> result) {
                    for (BinderEntity channel : result) {
                        String boardId = channel.getBinder();
                        // Entities without a binder id are skipped, and only the first stored
                        // board with a matching id is added.
                        if (TextUtils.isEmpty(boardId)) continue;
                        for (UserBinder binder : boardList) {
                            if (boardId.equals(binder.getBoardId())) {
                                matchedChannels.add(binder);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errCode, String description) {
                    Log.e(TAG, "retrieveChannels errorCode={} ,message={}", errCode, description);
                }
            });
        }
        return matchedChannels;
    }

    private void subscribeTimeline() {
        this.conversationManager.addActiveListener(this);
    }

    @Override
    public void attachView(MembersView view) {
        this.view = view;
        subscribeTimeline();
    }

    /**
     * The search controller from setData must already exist, or the cancel call fails.
     */
    @Override
    public void detachView() {
        this.searchController.cancel();
        this.conversationManager.removeActiveListener(this);
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void loadMore(boolean isSearch) {
        Log.d(TAG, "loadMore isSearch = {}", isSearch);
        // In search mode this calls the controller's clearResults; otherwise it asks the manager
        // to refresh the active list, and the results return through the listener callbacks.
        if (isSearch) {
            searchController.clearResults();
        } else {
            conversationManager.refreshActive(null);
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: conversations conversations.size() = {}", userBinders.size());
        // The loaded batch comes first and the matched channels follow in the same list. The
        // fragment replaces its contents with it, then sorts it by activity time.
        Collection<UserBinder> matchedChannels = getMatchingChannels();
        ArrayList<UserBinder> list = new ArrayList<>(userBinders.size() + matchedChannels.size());
        list.addAll(userBinders);
        list.addAll(matchedChannels);
        if (this.view != null) {
            // The load-more row depends on the manager's isActiveLoaded, and it is set before the
            // show call so that call's redraw includes it.
            this.view.setHasMore(conversationManager.isActiveLoaded());
            this.view.showChannels(list);
        }

    }

    @Override
    public void onItemsCreated(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onCreated conversations.size() = {}", userBinders.size());
        if (this.view != null) {
            this.view.setHasMore(conversationManager.isActiveLoaded());
            this.view.showAddedChannels(userBinders);
        }

    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onDeleted conversations.size() = {}", userBinders);
        if (this.view != null) {
            this.view.setHasMore(conversationManager.isActiveLoaded());
            this.view.showRemovedChannels(userBinders);
        }

    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onUpdated conversations.size() = {}", userBinders.size());
        if (this.view != null) {
            this.view.setHasMore(conversationManager.isActiveLoaded());
            this.view.showUpdatedChannels(userBinders);
        }

    }

    @Override
    public void onError4(int errorCode, String message) {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void setData(Void data) {
        // Passing this presenter makes the controller deliver results to onUsersLoaded.
        searchController = new TimelineSearchController(this);
    }

    /**
     * Any search in progress is cancelled before the new keyword is searched.
     */
    @Override
    public void search(String keyword) {
        Log.d(TAG, "search keyword = {}", keyword);
        searchController.cancel();
        searchController.search(keyword);
    }

    @Override
    public void onUsersLoaded(Collection<? extends UserBinder> userBinderCollection) {
        Log.d(TAG, "onSearched hasMore = {}, userBinders.size() = {}", searchController.isSearching(), userBinderCollection.size());
        if (view != null) {
            // The load-more row stays while the controller reports it is still searching. Results
            // are appended, so the fragment clears its list before each new keyword.
            view.setHasMore(searchController.isSearching());
            view.showAddedChannels((Collection<UserBinder>) userBinderCollection);
        }
    }
}
