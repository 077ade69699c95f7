/*
 * Contract for the image page presenter that maps page lifecycle callbacks onto its own steps:
 * attaching a page initializes it, start subscribes to events, stop unsubscribes, view creation
 * attaches the view, and resume loads the page.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import app.model.BinderPage;

import com.belrazo.binder.ui.page.PageCallback;

import app.ui.callback.FileActions;

public interface ImagePagePresenter extends PageCallback<ImagePageView> ,FileActions {

    /**
     * Loads the page image (when the page attaches, and again after annotating).
     */
    default void resume() {
        loadPage();
    }

    void attachContext(Context context);

    void setPlaying(boolean playing);

    void initialize(BinderPage page);

    void subscribeEvents();

    void unsubscribeEvents();

    void loadPage();

    void refreshImage();

    void detachView();

    void cleanup();

    default void onViewCreate(ImagePageView view) {
        attachView(view);
    }

    @Override
    default void onPageAttached(BinderPage page) {
        // This does the same as calling initialize directly, as the container does when it
        // attaches.
        initialize(page);
    }

    @Override
    default void onStart() {
        subscribeEvents();
    }

    @Override
    default void onStop() {
        unsubscribeEvents();
    }
}
