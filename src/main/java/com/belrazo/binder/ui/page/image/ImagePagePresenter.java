package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.ui.page.PageCallback;

import app.ui.callback.FileActions;

/**
 * Presenter for image pages, combining page callbacks for an ImagePageView with file actions.
 */
public interface ImagePagePresenter extends PageCallback<ImagePageView> ,FileActions {

    void resume();

    void attachContext(Context context);

    /**
     * Passing false stops playback; the container calls it from its play button and when the page
     * becomes visible.
     */
    void setPlaying(boolean playing);
}
