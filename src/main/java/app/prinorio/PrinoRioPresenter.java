/*
 * Contract the binder picker fragment calls into for loading, paging, searching and confirming a
 * choice, with BinderPickerView as its view.
 */
package app.prinorio;

import app.mvp.Presenter;

import android.os.Bundle;

import app.model.UserBinder;

import java.util.List;

import app.binder.ResultCallback2;

public interface PrinoRioPresenter extends Presenter<BinderPickerView, Void> {
    void loadBinders(boolean showCurrentBinder, String sourceBoardId, boolean showFlow, int action);

    void loadMore();

    /**
     * The fragment passes autoLoadMore true only when a search list is scrolled to its end.
     */
    void search(String keyword, boolean autoLoadMore);

    void onSearchCleared();

    void confirmSelection(UserBinder selected, Bundle extras);

    void onBindersLoaded(ResultCallback2<List<UserBinder>> callback);
}
