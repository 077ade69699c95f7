/*
 * View contract for a paged files list, with separate callbacks for load-more errors, load errors
 * and completed signatures.
 */
package app.overview;

import java.util.List;

import app.binder.SearchService;
import app.mvp.MxView;

public interface OverviewFilesView extends MxView {

    void showFilesList(List<SearchService.SearchItem> items, boolean willLoadMore);

    void showLoadMoreError();

    void showLoadError(int errorCode);

    void showSignatureCompleted();
}
