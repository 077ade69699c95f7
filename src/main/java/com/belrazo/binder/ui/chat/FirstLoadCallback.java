/*
 * Handles the result of a download started by ChatFragment, passing a PDF link's pages or a binder
 * link's resource to the fragment's presenter, cast to ChatView.
 */
package com.belrazo.binder.ui.chat;

import app.model.BinderPage;
import app.model.Resource;

import java.util.List;

import app.image.DownloadHelper;

class FirstLoadCallback implements DownloadHelper.DownloadCallback {

    final ChatFragment chatFragment;

    FirstLoadCallback(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onPdfLink(String url, List<BinderPage> pages, boolean isHttp) {
        if (chatFragment.presenter != null) {
            ((ChatView) chatFragment.presenter).showMessages(url, pages, isHttp);
        }
        // Cleared on both paths, and even when the presenter is gone, so the stored pending feed
        // never outlives this one reply.
        chatFragment.pendingFeed = null;
    }

    @Override
    public void onBinderLink(String url, Resource resource) {
        if (chatFragment.presenter != null) {
            ((ChatView) chatFragment.presenter).showError(url, resource);
        }
        chatFragment.pendingFeed = null;
    }
}
