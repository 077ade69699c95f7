/*
 * Presenter for the project list: archived mode, filtering loaded binders by query, and paged
 * search loading.
 */
package app.actionitem;

import app.mvp.Presenter;

public interface ProjectListPresenter extends Presenter<ProjectListView, Void> {

    void setArchivedMode(boolean isArchivedMode);

    void filterByQuery(String query);

    void loadSearchResults(String query, Boolean more);
}
