/*
 * Keeps the user's list of subscribed boards, synced through SyncedListManager, and fetches
 * quick-link feeds from them, with generic channels left out. fetchAllFeeds fans out to
 * fetchFeeds2 for each subscription and joins the results. fetchFeeds2 either reuses a stored feed
 * interactor for the board or starts a board load, whose BoardFetchCallback later creates and
 * stores one. Live feed changes from those interactors reach the FeedListener set, and reset()
 * tears down all loaders and listeners.
 */
package app.collab;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.JsonWrapper;

import app.binder.BinderFeedInteractor;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.Feed;
import app.model.Feed2;
import app.model.GroupObject;
import app.model.UserBinder;
import api.Remote;
import app.util2.SdkBoardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionManager extends SyncedListManager<UserBinder> {

    private static final String TAG = "SubscriptionManager";

    /**
     * Board services started by startBoardLoad, kept so reset() can disconnect them.
     */
    private Map<String, BinderService> boardLoaders = new HashMap<>(); // Key is boardId
    /**
     * Package-visible because BoardFetchCallback fills it once a board is up to date; fetchFeeds2
     * reads it to skip the board load.
     */
    Map<String, BinderFeedInteractor> feedLoaders = new HashMap<>(); // Key is boardId

    final Set<FeedListener> listeners = new ArraySet<>();

    public interface FeedListener {

        void onFeedsAdded(List<Feed2> feeds);
        void onFeedsUpdated(List<Feed2> feeds);
        void onFeedsRemoved(List<Feed2> feeds);

    }

    public SubscriptionManager(Remote.ApiClient client) {
        super(client, client.getUserId(), "subscription_boards");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonWrapper> items) {
        final Collection<UserBinder> result = new ArrayList<>();
        for (JsonWrapper data : items) {
            final String binderId = data.getString("id");
            final UserBinder item = new UserBinder(userId, binderId);
            if (!SdkBoardUtils.isGenericChannel(item)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    protected void applyChanges(Collection<JsonWrapper> items, Collection<UserBinder> added, Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (JsonWrapper data : items) {
            final String binderId = data.getString("id");
            final UserBinder item = new UserBinder(userId, binderId);
            if (SdkBoardUtils.isGenericChannel(item)) {
                continue;
            }

            final String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (this.items.contains(item)) {
                    updated.add(item);
                } else {
                    this.items.add(item);
                    added.add(item);
                }
            } else if ("DELETE".equals(operation)) {
                for (Iterator<UserBinder> i = this.items.iterator(); i.hasNext(); ) {
                    final UserBinder b = i.next();
                    if (item.equals(b)) {
                        i.remove();
                        removed.add(b);
                    }
                }
            }
        }
    }

    public void addListener(FeedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FeedListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void reset() {
        // The superclass reset runs first. Each board service is then disconnected and each feed
        // interactor cleaned up before its map is cleared, and listeners are dropped too, so
        // callers must add them again.
        super.reset();

        for (Map.Entry<String, BinderService> e : boardLoaders.entrySet()) {
            e.getValue().disconnect();
        }
        boardLoaders.clear();

        for (Map.Entry<String, BinderFeedInteractor> e : feedLoaders.entrySet()) {
            e.getValue().cleanup();
        }
        feedLoaders.clear();

        listeners.clear();
    }

    public void fetchAllFeeds(final ResultCallback2<List<Feed2>> callback) {
        final GroupObject group = MepCoreManager.getInstance().getUserManager().getGroupObject();
        // With no group, or with channel subscription disabled, the result is an empty list at
        // once and no board is touched.
        if (group == null || !group.isChannelSubscriptionEnabled() ) {
            if (callback != null) {
                callback.onResult(Collections.<Feed2>emptyList());
            }
            return;
        }

        final List<UserBinder> subscriptions = getItems();
        if (subscriptions == null || subscriptions.isEmpty()) {
            if (callback != null) {
                callback.onResult(Collections.<Feed2>emptyList());
            }
            return;
        }

        // The latch only counts outstanding boards and is never awaited; whichever completion
        // brings it to zero delivers the result. With three subscriptions where one fails, for
        // example, the two successful lists are merged and passed on after the third completion.
        final CountDownLatch latch = new CountDownLatch(subscriptions.size());
        final List<Feed2> feeds = new ArrayList<>(3);
        Log.d(TAG, "fetchFeeds(), subscriptions size={}", subscriptions.size());
        for (UserBinder subscription : subscriptions) {
            fetchFeeds2(subscription, new ResultCallback2<List<Feed2>>() {
                @Override
                public void onResult(List<Feed2> res) {
                    Log.d(TAG, "fetchFeeds() onCompleted, feed size={}", res.size());
                    feeds.addAll(res);
                    latch.countDown();
                    if (latch.getCount() == 0) {
                        if (callback != null) {
                            callback.onResult(feeds);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errorCode, errorMsg);
                    // A failed board still counts down, so the caller gets whatever the other
                    // boards returned instead of an error; if all of them fail, the list is empty.
                    latch.countDown();
                    if (latch.getCount() == 0) {
                        if (callback != null) {
                            callback.onResult(feeds);
                        }
                    }
                }
            });
        }
    }

    public void fetchFeeds2(final UserBinder binder, final ResultCallback2<List<Feed2>> callback) {
        Log.d(TAG, "fetchFeeds(), userBinder={}", binder);

        final GroupObject group = MepCoreManager.getInstance().getUserManager().getGroupObject();
        if (group == null || !group.isChannelSubscriptionEnabled() ) {
            if (callback != null) {
                callback.onResult(Collections.<Feed2>emptyList());
            }
            return;
        }

        // A stored interactor means the board was already loaded. Without one, the board is loaded
        // first, and BoardFetchCallback fetches the feeds and stores the interactor once the board
        // is up to date.
        final BinderFeedInteractor loader = feedLoaders.get(binder.getBoardId());
        if (loader != null) {
            loader.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new ResultCallback2<Collection<Feed2>>() {
                @Override
                public void onResult(Collection<Feed2> res) {
                    if (callback != null) {
                        callback.onResult(filterQuickLinks(res));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        } else {
            // Only the object id is set; startBoardLoad uses it both to fetch the binder and as
            // the boardLoaders key.
            final Board board = new Board();
            board.setObjectId(binder.getBoardId());
            startBoardLoad(board, callback);
        }
    }

    private void startBoardLoad(final Board board, final ResultCallback2<List<Feed2>> callback) {
        final BinderService service = new BinderInteractor();
        service.setBinderCallbacks(new BoardFetchCallback(this, board, callback));
        service.fetchBinderById(board.getObjectId(), null);

        boardLoaders.put(board.getObjectId(), service);
    }

    /**
     * Keeps the feeds whose board comment is a quick-link card, in input order; a null collection
     * gives an empty list.
     */
    final List<Feed2> filterQuickLinks(Collection<Feed2> feeds) {
        final List<Feed2> quickLinks = new ArrayList<>(3);
        if (feeds != null) {
            for (Feed2 item : feeds) {
                if (isQuickLink(item)) {
                    quickLinks.add(item);
                }
            }
        }
        return quickLinks;
    }

    /**
     * A feed counts as a quick link when its board comment's rich text parses as a JSON object
     * holding a "card" object whose "type" is "quicklink". For example,
     * {"card":{"type":"quicklink"}} passes, while a missing card, another type or text that is not
     * JSON gives false.
     */
    private boolean isQuickLink(Feed2 feed) {
        if (feed == null || feed.getBoardComment() == null) {
            return false;
        }

        final Feed boardComment = feed.getBoardComment();
        if (boardComment == null) {
            return false;
        }

        final String richText = boardComment.getRichText();
        Log.d(TAG, "isQuickLink: richText={}", richText);

        if (TextUtils.isEmpty(richText)) {
            return false;
        }

        try {
            final JSONObject json = new JSONObject(richText);
            final JSONObject card = json.optJSONObject("card");
            Log.d(TAG, "parseQuickLink: card={}", card);

            return card != null && "quicklink".equals(card.optString("type"));
        } catch (JSONException ex) {
            // Malformed rich text is logged and counted as not a quick link, so the rest of the
            // filter still runs.
            Log.w(TAG, "", ex);
        }

        return false;
    }

}
