/*
 * Keeps a BoardListView in step with the notification manager's binders and the feed items behind
 * them. setData creates one inner listener and subscribes it to feed events. attachView also adds
 * it as a change listener, shows the current binders and fetches all feeds asynchronously. Later
 * binder and feed events become incremental view calls, and destroy removes both registrations.
 * Every view call checks view for null, so callbacks that arrive before attachView or after
 * destroy are dropped.
 */
package app.board.presenter;

import app.actionitem.ActionItem;
import app.binder.ResultCallback2;
import app.collab.GeneralSubscriptionManager;
import app.collab.MepCoreManager;
import app.common.GeneralFeedsUtil;
import app.model.Feed2;
import app.model.UserBinder;
import app.mvp.Presenter;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BoardListPresenter implements Presenter<BoardListView, Void> {
    private BoardListView view;
    /**
     * One instance is registered under both listener interfaces, so destroy has to remove it
     * twice, once for each.
     */
    private ChangeListener listener;

    /**
     * Must run before attachView: the listener created here is the one attachView registers, and
     * without it attachView would register null.
     */
    @Override
    public void setData(Void data) {
        listener = new ChangeListener();
        MepCoreManager.getInstance().getNotificationManager().addListener((GeneralSubscriptionManager.FeedChangeListener) listener);
    }

    @Override
    public void attachView(BoardListView view) {
        this.view = view;
        // Change events are registered only when a view is bound, but feed events from
        // setData arrive even before that.
        MepCoreManager.getInstance().getNotificationManager().addChangeListener(listener);

        loadBoards();
    }

    private void loadBoards() {
        // The binders the manager already holds are shown at once; the full feed list arrives
        // later through setFeedItems when the fetch below returns.
        List<UserBinder> nbList = MepCoreManager.getInstance().getNotificationManager().getItems();
        if (view != null) {
            view.showBinders(nbList);
        }

        GeneralFeedsUtil.fetchAllFeeds(new ResultCallback2<List<ActionItem>>() {
            @Override
            public void onResult(List<ActionItem> result) {
                if (view != null) {
                    view.setFeedItems(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed fetch is only logged, and the view receives no feed items from it.
                Log.e("Presenter", "onError: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Does nothing, so view stays set and callbacks keep reaching a detached view until destroy
     * clears it.
     */
    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        // Clearing view turns any fetch callback still in flight into a no-op.
        view = null;
        MepCoreManager.getInstance().getNotificationManager().removeChangeListener(listener);
        MepCoreManager.getInstance().getNotificationManager().removeListener((GeneralSubscriptionManager.FeedChangeListener) listener);
    }

    /**
     * Reads the outer view field each time it is called, so it sees the value set by attachView or
     * cleared by destroy.
     */
    private class ChangeListener implements app.collab.ChangeListener<UserBinder>, GeneralSubscriptionManager.FeedChangeListener {

        @Override
        public void onItemsCreated(Collection<UserBinder> collection) {
            if (view != null) {
                view.addBinders(collection);
            }
            // New binders go to the view at once, then each one gets its own feed fetch, whose
            // results are merged through updateFeedItems. A null collection skips the fetches, but
            // addBinders still receives null.
            if (collection != null) {
                for (UserBinder nb : collection) {
                    GeneralFeedsUtil.fetchFeedsFor(nb, new ResultCallback2<List<ActionItem>>() {
                        @Override
                        public void onResult(List<ActionItem> result) {
                            if (view != null) {
                                view.updateFeedItems(result);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e("Presenter", "onError: errorCode={}, message={}", errorCode, errorMsg);
                        }
                    });
                }
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.removeBinders(items);
            }
        }

        /**
         * Binder updates are ignored; the view only learns of added and removed binders.
         */
        @Override
        public void onItemsUpdated(Collection<UserBinder> collection) {
        }

        @Override
        public void onFeedsAdded(List<Feed2> feeds) {
            // Added feeds reach the view as raw Feed2 objects, unlike removals and updates, which
            // are converted to ActionItems first.
            if (view != null) {
                view.addFeeds(feeds);
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed2> feeds) {
            // Each feed is expanded through toFeedData and null or empty results are skipped, so
            // feeds yielding 2 and 0 items send a list of 2. A null list sends nothing; feeds that
            // all yield nothing send an empty list.
            if (feeds != null) {
                List<ActionItem> list = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<ActionItem> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        list.addAll(items);
                    }
                }
                if (view != null) {
                    view.removeFeedItems(list);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed2> feeds) {
            // Same flattening as onFeedsRemoved, but the items go to updateFeedItems.
            if (feeds != null) {
                List<ActionItem> list = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<ActionItem> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        list.addAll(items);
                    }
                }
                if (view != null) {
                    view.updateFeedItems(list);
                }
            }
        }
    }
}
