package com.belrazo.binder.ui.pager;

import app.binder.ResultCallback2;
import app.model.EntityBase;

import java.util.List;

/**
 * BinderPager calls bindTag before attachView on attach, and stop before release on detach.
 * loadPages reports through the callback.
 * The loaders (CorePagerPresenterImpl and its meeting subclass) implement initialize, reload2,
 * pause, detachView and cleanup; the pager's names hand on to them.
 */
public interface PageLoader
{
    /**
     * bind the pager tag to loader
     *
     * @param tag page loader tag
     */
    default void bindTag(PagerArguments tag) {
        initialize(tag);
    }

    void initialize(PagerArguments tag);

    /**
     * Attach the view to the loader
     * @param view view to be attached
     */
    void attachView(PagerView view);

    /**
     * Begin loading the pages to binder pager
     */
    default void loadPages(ResultCallback2<List<EntityBase>> callback) {
        reload2(callback);
    }

    void reload2(ResultCallback2<List<EntityBase>> callback);

    /**
     * Stops loading a page.
     */
    default void cancel() {
        pause();
    }

    void pause();

    /**
     * Cleanup all the resource obj
     */
    default void release() {
        cleanup();
    }

    void cleanup();

    /**
     * Stop all pending events with view
     */
    default void stop() {
        detachView();
    }

    void detachView();
}
