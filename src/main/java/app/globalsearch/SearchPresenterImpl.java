/*
 * Runs global searches through a SearchService and pushes results to a SearchView2. setData
 * creates the service, so it must run before search is called. A new search cancels the previous
 * one by id, builds fresh criteria and resets the loaded count. A load-more call reuses those
 * criteria, updating keyword, page, size and any filters given. Results and errors come back
 * through callbacks that check the view is still attached, while loadBoardDetails separately
 * fetches a board and shows it.
 */
package app.globalsearch;

import app.model.Transaction;
import app.model.Activity2;

import app.binder.SearchService;
import app.binder.GlobalSearchInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.BinderService;
import app.binder.BinderInteractor;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SearchPresenterImpl implements SearchPresenter {

    private final static String TAG = "j";
    private SearchView2 view;
    /**
     * Kept between calls so load-more pages keep the category and search id of the last new
     * search.
     */
    SearchService.SearchCriteria searchRequest;
    private SearchService searchRepository;
    /**
     * Sent as the page number of the next request and reset to 0 on each new search.
     */
    private int loadedCount = 0;
    /**
     * Id of the latest new search, passed to cancelSearch when the next new search starts.
     */
    private String searchId;

    @Override
    public void setData(Void v) {
        searchRepository = new GlobalSearchInteractorImpl();
    }

    @Override
    public void search(String query, String searchIn, List<String> boards, List<String> creators, SearchService.DateRange date, boolean loadMore) {
        if (!loadMore) {
            loadedCount = 0;
            searchRepository.cancelSearch(searchId);
            searchId = UUID.randomUUID().toString();
            searchRequest = new SearchService.SearchCriteria(searchId)
                    .withCategory(searchIn);
            if (null != view) {
                view.ensureFloatView();
            }
        }
        // Covers a load-more call made before any new search, when no criteria exist yet.
        if (null == searchRequest) {
            searchRequest = new SearchService.SearchCriteria(searchId)
                    .withCategory(searchIn);
        }
        searchRequest.withKeyword(query).withPageNumber(loadedCount);
        // A new search asks for 3*20 = 60 items; a load-more page asks for 2*60/3 = 40.
        int perPage = 3 * 20;
        int pageSize = loadMore ? (2 * perPage / 3) : perPage;
        searchRequest.withPageSize(pageSize);
        joinBoardIds(boards);
        joinCreatorIds(creators);
        // On a load-more call without a date, the criteria keep whatever range an earlier call
        // set, since they are reused.
        if (null != date) {
            searchRequest.withDateRange(date);
        }
        searchRepository.search(searchRequest, new ResultCallback2<SearchService.SearchResult>() {
            @Override
            public void onResult(SearchService.SearchResult result) {
                onSearchSuccess(result, query, loadMore);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                onSearchFailed(loadMore);
                Log.e(TAG, "errorCode==" + errCode + ",message=" + errMsg);
            }
        });
    }

    private void onSearchSuccess(SearchService.SearchResult result, String keyword, boolean loadMore) {
        if (view != null) {
            view.hideFloatingView();
            if (result != null) {
                int itemSize = result.getItems().size();
                loadedCount += itemSize == 0 ? itemSize : result.getTotal();
                view.showQuery(keyword);
                if (loadMore) {
                    view.showResults(result.getItems());
                } else {
                    view.appendResults(result.getItems());
                }
            }
        }
    }

    /**
     * Load-more failures only hide the floating view; the error is shown only when a new search
     * fails.
     */
    private void onSearchFailed(boolean loadMore) {
        if (view != null) {
            view.hideFloatingView();
            if (!loadMore) {
                view.showLoadError();
            }
        }
    }

    @Override
    public void attachView(SearchView2 view) {
        this.view = view;
    }

    /**
     * Resets the service but keeps the view; only destroy drops the view.
     */
    @Override
    public void detachView() {
        if (searchRepository != null) {
            searchRepository.reset();
        }
    }

    @Override
    public void destroy() {
        view = null;
    }

    /**
     * Joins ids with a trailing comma, so ["a", "b"] becomes "a,b,". A null or empty list leaves
     * the criteria's creator filter as it was.
     */
    private void joinCreatorIds(List<String> creatorIds) {
        if (null == creatorIds || creatorIds.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<String> creatorIdsIterator = creatorIds.iterator();
        while (creatorIdsIterator.hasNext()) {
            String creatorId = creatorIdsIterator.next();
            builder.append(creatorId + ",");
        }
        searchRequest.withFilter("creator", builder.toString());
    }

    /**
     * Same joining as joinCreatorIds, written to the board_id filter.
     */
    private void joinBoardIds(List<String> boardIds) {
        if (null == boardIds || boardIds.isEmpty()) {
            return;
        }
        StringBuilder boardBuilder = new StringBuilder();
        Iterator<String> boardIdsIterator = boardIds.iterator();
        while (boardIdsIterator.hasNext()) {
            String creatorId = boardIdsIterator.next();
            boardBuilder.append(creatorId + ",");
        }
        searchRequest.withFilter("board_id", boardBuilder.toString());
    }

    /**
     * The listener is registered before fetchBinderById so the up-to-date callback is not missed;
     * it then builds the board from the transaction. The result is shown only if a view is still
     * attached, and creation errors are ignored.
     */
    @Override
    public void loadBoardDetails(Transaction boardName) {
        BinderService binderService = new BinderInteractor();
        binderService.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean success) {
                binderService.createBinder(boardName, new ResultCallback2<Activity2>() {
                    @Override
                    public void onResult(Activity2 result) {
                        if (null != result && null != view) {
                            view.showBinderInfo(result);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {

                    }
                });
            }
        });
        binderService.fetchBinderById(boardName.getBoardId(), null);
    }
}
