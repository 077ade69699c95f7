/*
 * Keeps a local list of ordinary boards whose archive flag matches the current mode, and feeds
 * that list plus paged remote member-search results to a ProjectListView. setData must run before
 * attachView, because attachView asks the subscription created there for the initial list, which
 * replaceMembers filters into members. The TransactionManager callbacks then add, move or drop
 * entries in members. filterByQuery and loadSearchResults both match members by display name.
 * loadSearchResults also pages a remote search, collecting resolved hits in pendingMembers until
 * enough have gathered to show.
 */
package app.actionitem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.update.TracerManager;

import app.binder.GlobalSearchInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SearchService;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;

import app.collab.MepCoreManager;

import app.image.BinderUtil;

import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Acts both as the list presenter and as the TransactionManager listener, so the three
 * onTransactions callbacks and the search methods share the members list.
 */
public class BoardMemberPresenter implements ProjectListPresenter, TransactionManager.ListCallback {
    private static final String LOG_TAG = "x0";

    private ProjectListView view;
    private TransactionManager subscription;
    /**
     * Local copy of ordinary boards that pass matchesFilter; it is the only source for name
     * filtering and for resolving search hits to boards.
     */
    private List<UserBinder> members = new ArrayList<>();
    /**
     * Criteria of the current remote search, reused across its pages and rebuilt when a fresh
     * search starts.
     */
    private SearchService.SearchCriteria queryBuilder;
    private String queryId = "";
    /**
     * Page number sent with the next request; reset to 0 on a fresh search and raised by each
     * result's total.
     */
    private int offset = 0;
    /**
     * Set just before loadSearchResults calls itself for another page, so that call keeps
     * pendingMembers, offset and queryBuilder instead of starting over.
     */
    private Boolean pendingFetch = false;
    private GlobalSearchInteractorImpl dataSource = new GlobalSearchInteractorImpl();
    /**
     * Search hits resolved to local boards, collected across pages until they are shown.
     */
    private List<UserBinder> pendingMembers = new ArrayList<>();

    /**
     * Selects which boards matchesFilter accepts: archived ones when true, non-archived ones when
     * false.
     */
    private boolean showArchived = false;

    @Override
    public void setData(Void parameter) {
        // attachView uses subscription, so this must run first; registering as listener routes the
        // onTransactions callbacks here.
        subscription = new UserBindersInteractorImpl();
        subscription.addListener(this);
    }

    @Override
    public void setArchivedMode(boolean isArchived) {
        // Only affects later filtering; boards already in members are not filtered again.
        this.showArchived = isArchived;
    }

    @Override
    public void destroy() {
        if (subscription != null) {
            subscription.release();
            // Nulling the field makes a second destroy do nothing.
            subscription = null;
        }
    }

    @Override
    public void detachView() {
        // Callbacks that arrive after this still update members but skip the view, since each one
        // checks view for null.
        view = null;
    }

    @Override
    public void attachView(@NonNull ProjectListView view) {
        this.view = view;
        subscription.listTransactions(true, new ResultCallback2<Collection<UserBinder>>() {
            @Override
            public void onResult(@Nullable Collection<UserBinder> userBinders) {
                // A null result passes through as null, and replaceMembers ignores it.
                List<UserBinder> items = userBinders == null ? null : new ArrayList<>(userBinders);
                replaceMembers(items);
            }

            @Override
            public void onError(int i, @Nullable String s) {
                // Errors are only logged, and members keeps its earlier content.
                Log.e(LOG_TAG, "subscribe errorCode={}, message={}", i, s);
            }
        });
    }


    @Override
    public void onTransactionsLoaded(@NonNull List<UserBinder> userBinders) {
        // Only the boards accepted in this call go to showItems, while members grows by the same
        // boards.
        List<UserBinder> entries = new ArrayList<>();
        for (UserBinder userBinder : userBinders) {
            if (userBinder.isOrdinaryBoard() && matchesFilter(userBinder)) {
                entries.add(userBinder);
                members.add(userBinder);
            }
        }
        if (view != null) {
            view.showItems(entries);
        }
    }

    @Override
    public void onTransactionsUpdated(@NonNull List<UserBinder> userBinders) {
        for (UserBinder userBinder : userBinders) {
            if (userBinder.isOrdinaryBoard()) {
                // remove relies on UserBinder.equals; a held board that still matches is moved to
                // the end, a held one that no longer matches is dropped, and one not held is
                // ignored.
                if (members.remove(userBinder) && matchesFilter(userBinder)) {
                    members.add(userBinder);
                }
            }
        }
        if (view != null) {
            // The view gets the whole incoming list, including boards skipped above.
            view.appendItems(userBinders);
        }
    }

    @Override
    public void onTransactionsRemoved(@NonNull List<UserBinder> userBinders) {
        // added collects matching boards not yet held; moved collects held boards that no longer
        // match and were taken out of members.
        List<UserBinder> added = new ArrayList<>();
        List<UserBinder> moved = new ArrayList<>();
        for (UserBinder userBinder : userBinders) {
            if (userBinder.isOrdinaryBoard()) {
                // Boards not yet held are added only if they match, and continue skips the
                // mismatch check meant for held boards.
                if (!members.contains(userBinder)) {
                    if (matchesFilter(userBinder)) {
                        members.add(userBinder);
                        added.add(userBinder);
                    }
                    continue;
                }
                if (!matchesFilter(userBinder)) {
                    members.remove(userBinder);
                    moved.add(userBinder);
                }
            }
        }
        if (view != null) {
            // New boards are shown; otherwise the whole incoming list is refreshed. For example,
            // one new matching board gives showItems with that board and no refresh.
            if (!added.isEmpty()) {
                view.showItems(added);
            } else {
                view.refreshItems(userBinders);
            }
            if (!moved.isEmpty()) {
                view.appendItems(moved);
            }
        }
    }

    @Override
    public void filterByQuery(@NonNull String query) {
        // Local name matches, then pendingMembers minus any board whose id is among them, so a
        // remote hit that is also a local match is shown once.
        List<UserBinder> items = filterByName(query);
        List<UserBinder> filters = new ArrayList<>(pendingMembers);
        Iterator<UserBinder> filterIt = filters.iterator();
        while (filterIt.hasNext()) {
            UserBinder filter = filterIt.next();
            for (UserBinder item : items) {
                if (filter.getBoardId().equals(item.getBoardId())) {
                    filterIt.remove();
                }
            }
        }
        if (view != null) {
            view.showSearchResults(items, filters);
        }
    }

    @Override
    public void loadSearchResults(@NonNull String query, Boolean isMore) {
        if (dataSource == null) {
            return;
        }
        // A fresh search (neither more nor a pending follow-up) discards the earlier pages.
        if (!pendingFetch && !isMore) {
            pendingMembers.clear();
        }
        // Local name matches, captured for the callback to drop remote hits already found locally.
        final List<UserBinder> items = filterByName(query);
        // Fresh search: cancel the previous query id, create a new UUID and restart paging at 0
        // with category member.
        if (!isMore && !pendingFetch) {
            offset = 0;
            dataSource.cancelSearch(queryId);
            this.queryId = UUID.randomUUID().toString();
            queryBuilder = new SearchService.SearchCriteria(queryId).withCategory("member");
        }
        // Cleared before the request so that only the callback's follow-up decision sets it again.
        pendingFetch = false;
        // Covers an isMore call that arrives before any fresh search has built the criteria.
        if (queryBuilder == null) {
            queryBuilder = new SearchService.SearchCriteria(queryId).withCategory("member");
        }

        // The keyword, page and size of 20 are set on every call because queryBuilder is reused
        // across pages.
        queryBuilder.withKeyword(query).withPageNumber(offset).withPageSize(20);

        if (showArchived) {
            queryBuilder.withDataSource("archived_boards");
        }

        dataSource.search(queryBuilder, new ResultCallback2<SearchService.SearchResult>() {
            @Override
            public void onResult(@Nullable SearchService.SearchResult result) {
                if (result != null) {
                    offset += result.getTotal();
                    List<SearchService.SearchItem> searchItems = result.getItems();
                    // Removes hits whose locally known board is not ordinary or whose board id is
                    // among the local name matches; hits with no local board stay in the list.
                    Iterator<SearchService.SearchItem> it = result.getItems().iterator();
                    while (it.hasNext()) {
                        SearchService.SearchItem item = it.next();
                        UserBinder binder = MepCoreManager.getInstance().getActivityManager().getUserBinder(item.getBoardId());
                        if (binder != null) {
                            if (!binder.isOrdinaryBoard()) {
                                it.remove();
                                continue;
                            }
                            if (items != null) {
                                for (UserBinder bind : items) {
                                    if (item.getBoardId().equals(bind.getBoardId())) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                    }
                    // resolveMembers keeps only hits whose board id is in members, so hits with no
                    // local board add nothing.
                    pendingMembers.addAll(resolveMembers(searchItems));
                    // Another page is fetched while pendingMembers is empty or holds fewer than 20
                    // boards, or this page was empty, as long as total is above 0. For example, 12
                    // boards with total 20 triggers a follow-up; 20 boards are shown.
                    if ((pendingMembers.isEmpty() || pendingMembers.size() < 20 || searchItems.isEmpty()) && result.getTotal() > 0) {
                        pendingFetch = true;
                        // With pendingFetch set, this call keeps the query id, the criteria and
                        // the collected pendingMembers.
                        loadSearchResults(query, isMore);
                    } else {
                        if (view != null) {
                            view.showSearchResults(items, pendingMembers);
                        }
                    }
                }
            }

            @Override
            public void onError(int i, @Nullable String s) {
                // On error the view is asked to schedule a search, and pendingMembers is left as
                // it is.
                if (view != null) {
                    view.scheduleSearch();
                }
            }
        });
    }

    /**
     * For each hit, takes the first board in a snapshot of members with the same board id and sets
     * that board's object id to the tracer's user id. Hits with no match are skipped, and null or
     * empty input returns an empty list.
     */
    private List<UserBinder> resolveMembers(List<SearchService.SearchItem> searchItems) {
        List<UserBinder> members = new ArrayList<>();
        if (searchItems != null && !searchItems.isEmpty()) {
            List<UserBinder> items = new ArrayList<>(this.members);
            for (SearchService.SearchItem item : searchItems) {
                for (UserBinder userBinder : items) {
                    if (item.getBoardId().equals(userBinder.getBoardId())) {
                        UserBinder member = new UserBinder();
                        member.setUserBoardId(item.getUserBoardId());
                        userBinder.setObjectId(TracerManager.getTracer().getUserId());
                        members.add(userBinder);
                        // Stops at the first board with the same id, so each hit yields at most
                        // one board.
                        break;
                    }
                }
            }
        }
        return members;
    }

    /**
     * Case-insensitive substring match on the meet display name over a copy of members; an empty
     * query keeps every board.
     */
    private List<UserBinder> filterByName(String query) {
        List<UserBinder> items = new ArrayList<>(this.members);
        Iterator<UserBinder> it = items.iterator();
        while (it.hasNext()) {
            UserBinder entry = it.next();
            if (!BinderUtil.getMeetDisplayName(entry).toLowerCase().contains(query.toLowerCase())) {
                it.remove();
            }
        }
        return items;
    }

    private boolean matchesFilter(UserBinder userBinder) {
        return showArchived ? userBinder.isArchive() : !userBinder.isArchive();
    }

    private void replaceMembers(List<UserBinder> items) {
        // A null or empty list leaves members and the view unchanged; otherwise members is rebuilt
        // from the ordinary, matching boards and sent to showMoreSearchResults.
        if (items != null && !items.isEmpty()) {
            this.members.clear();
            for (UserBinder item : items) {
                if (item.isOrdinaryBoard() && matchesFilter(item)) {
                    this.members.add(item);
                }
            }
            if (view != null) {
                view.showMoreSearchResults(this.members);
            }
        }
    }
}
