/*
 * Media page presenter contract: page callbacks plus video status updates and a play request.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageCallback;

import app.model.BinderPage;

public interface MediaPagePresenter extends PageCallback<MediaPageView> {
    void updateVideoStatus(BinderPage target, int status, long current);
    void playVideo();
}
