/*
 * Display contract for global search: error state, full or appended result lists, the query text,
 * and board info for a result.
 */
package app.globalsearch;

import app.model.Activity2;

import app.binder.SearchService;

import app.mvp.MxView;

import java.util.List;

public interface SearchView2 extends MxView {
    void showLoadError();

    void showResults(List<SearchService.SearchItem> items);

    void appendResults(List<SearchService.SearchItem> items);

    void showQuery(String query);

    void showBinderInfo(Activity2 activity);
}
