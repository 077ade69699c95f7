/*
 * Presenter contract for global search: keyword searches with board, creator and date filters,
 * plus loading the board behind a result.
 */
package app.globalsearch;

import app.binder.SearchService;

import app.model.Transaction;

import app.mvp.Presenter;

import java.util.List;

public interface SearchPresenter extends Presenter<SearchView2, Void> {
    void search(String query, String category, List<String> binders, List<String> creators, SearchService.DateRange date, boolean loadMore);

    void loadBoardDetails(Transaction transaction);
}
