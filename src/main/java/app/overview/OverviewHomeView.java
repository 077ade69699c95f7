/*
 * View contract for the overview home screen, with callbacks for file and action lists, completed
 * signatures and copy results.
 */
package app.overview;

import java.util.List;

import app.binder.SearchService;
import app.mvp.MxView;

public interface OverviewHomeView extends MxView {
    void showFiles(List<SearchService.SearchItem> items);
    void showActions(List<SearchService.SearchItem> actions, int selectedPosition);
    void showSignatureCompleted();
    void showCopySuccess();
    void showCopyFailed(int errCode, String errMsg);
}
