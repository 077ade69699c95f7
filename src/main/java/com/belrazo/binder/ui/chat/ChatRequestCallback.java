package com.belrazo.binder.ui.chat;

import app.model.BinderPage;

/**
 * The answer to a share-link request for a page (PagerPresenter.sharePage): the links the server
 * made for it, or the error.
 */
public interface ChatRequestCallback {
    /**
     * @param page        the page the links are for
     * @param viewUrl     the link that opens the page for viewing
     * @param pictureUrl  the link to the page's picture
     * @param downloadUrl the link that downloads the page's file
     */
    void onRequestSent(BinderPage page, String viewUrl, String pictureUrl, String downloadUrl);

    void onRequestFailed(int errorCode, String message);
}
