/*
 * Tracks the user's synced list of general channels and loads their general feeds. parseItems and
 * applyChanges keep only channels that SdkBoardUtils treats as generic, and they fill the
 * inherited items list. loadBoardFeeds reads from a feed interactor already in subscriptions. If
 * there is none, it starts a binder fetch through loadFeeds, and that fetch's FeedFetchCallback
 * later creates the interactor. loadAllFeeds runs loadBoardFeeds for each channel and joins the
 * results with a latch, and reset tears down fetch tasks, subscriptions and listeners.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote;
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
import app.util2.SdkBoardUtils;

import androidx.collection.ArraySet;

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

/**
 * Keeps the feed subscriptions of general channels.
 */
public final class GeneralSubscriptionManager extends SyncedListManager<UserBinder> {
    private final static String TAG = "GeneralSubscriptionManager";

    /**
     * Receives the raw feed lists from FeedSubscriptionListener for any subscribed board; the
     * lists are not filtered to general feeds.
     */
    public interface FeedChangeListener {
        void onFeedsAdded(final List<Feed2> feeds);

        void onFeedsUpdated(final List<Feed2> feeds);

        void onFeedsRemoved(final List<Feed2> feeds);
    }

    /**
     * Counts channels still outstanding in loadAllFeeds. It holds the newest call's latch; each
     * call's callbacks count down their own latch.
     */
    private CountDownLatch fetchLatch;
    /**
     * Collects the filtered feeds of all channels for one loadAllFeeds call. It is replaced at the
     * start of each call, and that call's list instance is handed to its callback.
     */
    private List<Feed2 /* general feeds only */> pendingFeeds = new ArrayList<>(3);

    /**
     * Map available subscription objects
     * <binder id> -> <BinderFeedInteractor>
     */
    Map<String, BinderFeedInteractor> subscriptions = new HashMap<>();
    /**
     * Binder fetches by binder id; an entry makes loadFeeds return at once for that id.
     * FeedFetchCallback removes an entry only on up-to-date failure, and reset disconnects and
     * clears them all.
     */
    Map<String, BinderService> fetchTasks = new HashMap<>();

    /**
     * Shared by every board's FeedSubscriptionListener; reset empties it, so listeners must
     * register again afterwards.
     */
    final Set<FeedChangeListener> listeners3 = new ArraySet<>();

    public GeneralSubscriptionManager(final Remote.ApiClient api) {
        super(api, api.getUserId(), "subscription_boards");
    }

    public void addListener(final FeedChangeListener listener) {
        listeners3.add(listener);
    }

    public void removeListener(final FeedChangeListener listener) {
        listeners3.remove(listener);
    }

    /**
     * A feed counts as general only if its board comment's rich text parses as a JSON object whose
     * card object has type "general". For example, {"card":{"type":"general"}} passes, while empty
     * text, text that is not JSON, a missing card or another type returns false.
     */
    private boolean isGeneralFeed(final Feed2 feed) {
        if (feed == null) {
            return false;
        }

        if (feed.getBoardComment() == null) {
            return false;
        }

        final Feed comment = feed.getBoardComment();
        if (comment == null) {
            return false;
        }

        final String richText = comment.getRichText();
        Log.d(TAG, "isGeneralFeed: richText={}", richText);

        if (TextUtils.isEmpty(richText)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(richText);

            json = json.optJSONObject("card");
            Log.d(TAG, "parseGeneralFeed: card={}", json);

            if (json == null) {
                return false;
            }

            // optString gives an empty string when type is absent, which never equals "general".
            final String type = json.optString("type");

            return "general".equals(type);
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }

        return false;
    }

    /**
     * Returns a new list, empty for null input, holding the general feeds in the collection's
     * iteration order.
     */
    final List<Feed2> filterGeneralFeeds(final Collection<Feed2> feeds) {
        final List<Feed2> items = new ArrayList<>(3);

        if (feeds != null) {
            for (final Feed2 feed : feeds) {
                if (isGeneralFeed(feed)) {
                    items.add(feed);
                }
            }
        }

        return items;
    }

    private void loadFeeds(final Board board, final ResultCallback2<List<Feed2>> callback) {
        final String binderId = board.getObjectId();
        BinderService task = fetchTasks.get(binderId);
        // A task already in the map means a fetch for this binder was started, so the callback
        // given here is dropped and never called.
        if (task != null) {
            return;
        }

        task = new BinderInteractor();
        // FeedFetchCallback carries the callback until the binder reaches up to date or fails.
        task.setBinderCallbacks(new FeedFetchCallback(this, board, callback, binderId));
        task.fetchBinderById(binderId, null);

        fetchTasks.put(binderId, task);
    }

    public void loadBoardFeeds(final UserBinder channel, final ResultCallback2<List<Feed2>> callback) {
        final GroupObject group = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        // Loading is off unless the current group enables channel subscription; in that case the
        // callback gets an empty list at once.
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onResult(Collections.emptyList());
            }

            return;
        }

        // Only a board whose fetch reached up to date has an entry here, so a hit pages all its
        // feeds directly and filters them.
        final BinderFeedInteractor interactor = subscriptions.get(channel.getBoardId());
        if (interactor != null) {
            interactor.getFeedsByPagination(0L, Integer.MAX_VALUE, null,
                    new ResultCallback2<Collection<Feed2>>() {
                        @Override
                        public void onResult(final Collection<Feed2> feeds) {
                            if (callback != null) {
                                callback.onResult(filterGeneralFeeds(feeds));
                            }
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMessage) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });
        } else {
            // The board carries only the channel's board id, which loadFeeds uses as the fetch key
            // and FeedFetchCallback later attaches the interactor to.
            final Board board = new Board();
            board.setObjectId(channel.getBoardId());

            loadFeeds(board, callback);
        }
    }

    /**
     * Calls back once with the general feeds of all channels; a failing channel counts as done and
     * adds nothing. Example: with three channels where one errors, the latch starts at 3. Each of
     * the three callbacks counts it down, and the third to arrive delivers the feeds of the other
     * two.
     */
    public void loadAllFeeds(final ResultCallback2<List<Feed2>> callback) {
        final GroupObject group = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onResult(Collections.emptyList());
            }

            return;
        }

        final List<UserBinder> local = getItems();
        // With no channels the latch would start at zero and no callback would count it down, so
        // the empty case answers directly.
        if (local == null || local.isEmpty()) {
            if (callback != null) {
                callback.onResult(Collections.emptyList());
            }

            return;
        }

        final CountDownLatch latch = new CountDownLatch(local.size());
        final List<Feed2> feeds = new ArrayList<>(3);
        // The fields only mirror the newest call. The callbacks below use the local latch and
        // list, so overlapping calls keep separate results.
        fetchLatch = latch;
        pendingFeeds = feeds;

        for (final UserBinder channel : local) {
            loadBoardFeeds(channel, new ResultCallback2<List<Feed2>>() {
                @Override
                public void onResult(final List<Feed2> result) {
                    feeds.addAll(result);

                    latch.countDown();
                    // Only the callback that takes the count to zero delivers, and it hands over
                    // this same list instance.
                    if (latch.getCount() == 0) {
                        if (callback != null) {
                            callback.onResult(feeds);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}",
                            latch.getCount(), errorCode, errorMessage);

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

    @Override
    protected void reset() {
        super.reset();

        // Disconnecting every fetch task and cleaning up every interactor before clearing the maps
        // means the next load starts fresh fetches.
        for (final Map.Entry<String, BinderService> entry : fetchTasks.entrySet()) {
            entry.getValue().disconnect();
        }
        fetchTasks.clear();

        for (final Map.Entry<String, BinderFeedInteractor> entry : subscriptions.entrySet()) {
            entry.getValue().cleanup();
        }
        subscriptions.clear();

        listeners3.clear();
    }

    @Override
    protected Collection<UserBinder> parseItems(final Collection<JsonWrapper> data) {
        final Collection<UserBinder> collection = new ArrayList<>();

        // Builds a UserBinder for the current user from each entry's id and drops any that are not
        // generic channels.
        for (final JsonWrapper json : data) {
            final String binderId = json.getString("id");

            final UserBinder binder = new UserBinder(userId, binderId);

            if (SdkBoardUtils.isGenericChannel(binder)) {
                collection.add(binder);
            }
        }

        return collection;
    }

    @Override
    protected void applyChanges(final Collection<JsonWrapper> data, final Collection<UserBinder> inserted,
                                final Collection<UserBinder> updated, final Collection<UserBinder> deleted) {
        // ADD and UPDATE both insert a channel not yet in items and mark an existing one as
        // updated. DELETE removes every item equal to the binder and reports each one as deleted.
        // Any other operation is ignored.
        for (final JsonWrapper json : data) {
            final String binderId = json.getString("id");

            final UserBinder binder = new UserBinder(userId, binderId);

            // Ignore non-general channel events
            if (!SdkBoardUtils.isGenericChannel(binder)) {
                continue;
            }

            final String operation = json.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    inserted.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                final Iterator<UserBinder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    final UserBinder item = iterator.next();
                    if (binder.equals(item)) {
                        iterator.remove();
                        deleted.add(item);
                    }
                }
            }
        }
    }
}
