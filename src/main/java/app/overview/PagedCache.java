/*
 * Keeps a list of search items from a SearchService, fetched in pages of 50, and hands out the
 * cached items at once while refreshing or extending them asynchronously. retrieve starts a reload
 * that refetches from the start until it reaches at least as far as was loaded before, then swaps
 * the result into the shared PageState. loadMore fetches from state.offset and appends the page. A
 * request that arrives while the other operation is running sets a pending flag, and the finishing
 * callback then starts it. Caller callbacks queue per operation and are drained when it completes.
 */
package app.overview;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.binder.ResultCallback2;
import app.binder.SearchService;

public final class PagedCache {
    private final String tag;
    private final SearchService dataSource;
    private final QueryFactory queryFactory;
    private final CacheFilter listener;

    /**
     * reload replaces this with a fresh query, while fetchNextPage reuses the current one and only
     * moves its start index.
     */
    private SearchService.AggregatedCriteria query;
    /**
     * Set when one operation is requested while the other runs; the running operation's completion
     * handler starts the pending one.
     */
    private boolean retrievePending = false, loadMorePending = false;
    /**
     * Also checked by response callbacks, so results arriving after cleanup clears these are
     * dropped.
     */
    private boolean refreshing = false, loadingMore = false;
    private final PageState state = new PageState();

    private final ArrayList<ResultCallback2<PageResult>> loadMoreCallbacks = new ArrayList<>();
    private final ArrayList<ResultCallback2<PageResult>> refreshCallbacks = new ArrayList<>();

    PagedCache(final SearchService dataSource, final QueryFactory queryFactory,
                   final CacheFilter listener, final String tag) {
        this.dataSource = dataSource;
        this.queryFactory = queryFactory;
        this.listener = listener;
        this.query = queryFactory.createQuery();
        this.tag = TextUtils.isEmpty(tag) ? PagedCache.class.getSimpleName() : tag;
    }

    /**
     * The callback is queued in every branch, so a call made while a page is already loading gets
     * that page's result.
     */
    public void loadMore(final ResultCallback2<PageResult> callback) {
        if (callback != null) {
            loadMoreCallbacks.add(callback);
        }
        if (loadingMore) {
            Log.d(tag, "loadMore, already in-progress, wait for results");
        } else {
            if (refreshing) {
                Log.d(tag, "loadMore, refresh in-progress, mark pending");
                loadMorePending = true;
            } else {
                fetchNextPage();
            }
        }
    }

    /**
     * The returned result is the cache before this reload; fresh data reaches the callback. With
     * no listener its items are state.items itself, which later loads keep changing.
     */
    public PageResult retrieve(final ResultCallback2<PageResult> callback) {
        final List<SearchService.SearchItem> items = state.items;
        final List<SearchService.SearchItem> results = listener != null ? listener.filterItems(items) : items;
        final PageResult pageResult = new PageResult(results, state.hasMore);
        Log.d(tag, "retrieve: cache count={}, hasMore={}", state.items.size(), state.hasMore);

        if (callback != null) {
            refreshCallbacks.add(callback);
        }
        if (refreshing) {
            Log.d(tag, "retrieve, already in-progress, wait for results");
        } else {
            if (loadingMore) {
                Log.d(tag, "retrieve, loadMore in-progress, mark pending");
                retrievePending = true;
            } else {
                reload();
            }
        }
        return pageResult;
    }

    /**
     * Clearing the in-progress flags makes callbacks of requests still in flight return early.
     * Queued callers are discarded without being called.
     */
    public void cleanup() {
        Log.d(tag, "cleanup...");
        loadMorePending = false;
        retrievePending = false;
        refreshing = false;
        loadingMore = false;
        loadMoreCallbacks.clear();
        refreshCallbacks.clear();
        state.reset();
        query.setStartIndex(0);
        if (listener != null) {
            listener.unregister();
        }
    }

    private void notifyError(final ArrayList<ResultCallback2<PageResult>> callbacks, final int code, final String error) {
        // Copying and clearing first means a callback that issues a new request queues into the
        // emptied list, not the one being iterated.
        final List<ResultCallback2<PageResult>> callbackList = new ArrayList<>(callbacks);
        callbacks.clear();
        for (ResultCallback2<PageResult> cb : callbackList) {
            cb.onError(code, error);
        }
    }

    private void notifySuccess(final ArrayList<ResultCallback2<PageResult>> callbacks,
                               final List<SearchService.SearchItem> items, final boolean hasMore) {
        final List<ResultCallback2<PageResult>> callbackList = new ArrayList<>(callbacks);
        callbacks.clear();
        final List<SearchService.SearchItem> results = listener != null ? listener.filterItems(items) : items;
        for (ResultCallback2<PageResult> cb : callbackList) {
            // Each callback gets its own copy of the filtered list.
            cb.onResult(new PageResult(new ArrayList<>(results), hasMore));
        }
    }

    private void reload() {
        refreshing = true;
        retrievePending = false;
        final PageState tmpState = new PageState();
        // tmpState starts at offset 0, so a refresh always begins from the first item.
        query = queryFactory.createQuery().setStartIndex(tmpState.offset).setPageSize(50);
        final ResultCallback2<SearchService.SearchResult> callback = new ResultCallback2<SearchService.SearchResult>() {
            @Override
            public void onResult(final SearchService.SearchResult result) {
                if (!refreshing) {
                    Log.d(tag, "refresh aborted!");
                    return;
                }

                // getTotal is used as the number of items in this page, so the offset advances by
                // that page's size.
                tmpState.offset += result.getTotal();
                tmpState.items.addAll(result.getItems());
                // A full page suggests more may exist: a page of 50 gives true, a page of 37 gives
                // false.
                tmpState.hasMore = (result.getTotal() >= 50);
                // Keep fetching until the refreshed data covers everything loaded before
                if (tmpState.hasMore && tmpState.offset < state.offset) {
                    query.setStartIndex(tmpState.offset);
                    Log.d(tag, "refresh, start={}, count={}...", tmpState.offset, 50);
                    dataSource.searchAggregated(query, this);
                    return;
                }
                // State is replaced only at the end, so retrieve keeps returning the old items
                // until the whole refresh succeeds.
                state.offset = tmpState.offset;
                state.hasMore = tmpState.hasMore;
                state.items.clear();
                state.items.addAll(tmpState.items);
                Log.d(tag, "refresh completed, totalCount={}, hasMore={}", state.items.size(), state.hasMore);

                // Cleared before notifying, so a callback that calls retrieve starts a new reload
                // instead of joining this finished one.
                refreshing = false;
                notifySuccess(refreshCallbacks, state.items, state.hasMore);
                if (listener != null) {
                    listener.register();
                }
                if (loadMorePending) {
                    fetchNextPage();
                }
            }

            @Override
            public void onError(final int code, final String error) {
                if (!refreshing) {
                    Log.d(tag, "refresh aborted!");
                    return;
                }
                Log.d(tag, "refresh failed: code={}, msg={}", code, error);
                refreshing = false;
                notifyError(refreshCallbacks, code, error);
                // After a failed refresh the state is unchanged, so a pending loadMore continues
                // from the old offset.
                if (loadMorePending) {
                    fetchNextPage();
                }
            }
        };
        Log.d(tag, "refresh, start={}, count={}...", tmpState.offset, 50);
        dataSource.searchAggregated(query, callback);
    }

    private void fetchNextPage() {
        loadingMore = true;
        loadMorePending = false;
        // The next page starts right after the items already cached.
        query.setStartIndex(state.offset);
        Log.d(tag, "loadMore, start={}, count={}...", state.offset, 50);
        dataSource.searchAggregated(query, new ResultCallback2<SearchService.SearchResult>() {
            @Override
            public void onResult(final SearchService.SearchResult result) {
                if (!loadingMore) {
                    Log.d(tag, "loadMore aborted!");
                    return;
                }
                state.offset += result.getTotal();
                state.items.addAll(result.getItems());
                // Recomputed from this page alone, by the same 50-item rule as in reload.
                state.hasMore = (result.getTotal() >= 50);
                Log.d(tag, "loadMore completed, totalCount={}, hasMore={}", state.items.size(), state.hasMore);
                loadingMore = false;
                notifySuccess(loadMoreCallbacks, state.items, state.hasMore);
                if (retrievePending) {
                    reload();
                }
            }

            @Override
            public void onError(final int code, final String error) {
                if (!loadingMore) {
                    Log.d(tag, "loadMore aborted!");
                    return;
                }
                Log.d(tag, "loadMore failed: code={}, msg={}", code, error);
                loadingMore = false;
                notifyError(loadMoreCallbacks, code, error);
                if (retrievePending) {
                    reload();
                }
            }
        });
    }

    /**
     * Called once at construction and again on every reload.
     */
    interface QueryFactory {
        SearchService.AggregatedCriteria createQuery();
    }

    /**
     * offset counts the items fetched so far and doubles as the start index of the next page.
     */
    private static class PageState {
        int offset = 0;
        boolean hasMore = false; // result.total >= page.count
        final ArrayList<SearchService.SearchItem> items = new ArrayList<>();

        void reset() {
            offset = 0;
            hasMore = false;
            items.clear();
        }
    }

    /**
     * Immutable pair handed to callers; hasMore tells whether another loadMore may return items.
     */
    public static final class PageResult {
        public final List<SearchService.SearchItem> items;
        public final boolean hasMore;

        PageResult(final List<SearchService.SearchItem> items, final boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }
}
