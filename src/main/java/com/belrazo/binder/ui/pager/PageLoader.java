package com.belrazo.binder.ui.pager;

import app.binder.ResultCallback2;
import app.model.EntityBase;

import java.util.List;

/**
 * BinderPager calls bindTag before attachView on attach, and stop before release on detach.
 * loadPages reports through the callback.
 */
public interface PageLoader
{
    /**
     * bind the pager tag to loader
     *
     * @param tag page loader tag
     */
    void bindTag(PagerArguments tag);

    /**
     * Attach the view to the loader
     * @param view view to be attached
     */
    void attachView(PagerView view);

    /**
     * Begin loading the pages to binder pager
     */
    void loadPages(ResultCallback2<List<EntityBase>> callback);

    /**
     * Stops loading a page.
     */
    void cancel();

    /**
     * Cleanup all the resource obj
     */
    void release();

    /**
     * Stop all pending events with view
     */
    void stop();
}
