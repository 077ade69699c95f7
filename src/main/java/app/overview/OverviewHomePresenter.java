/*
 * Presenter contract for OverviewHomeView with one load call taking a fromCache flag.
 */
package app.overview;

import app.mvp.Presenter;

public interface OverviewHomePresenter extends Presenter<OverviewHomeView, Void> {
    void loadFiles(boolean fromCache);
}
