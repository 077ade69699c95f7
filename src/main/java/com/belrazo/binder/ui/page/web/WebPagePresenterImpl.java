/*
 * Decides what a WebPageView shows for a bound BinderPage and keeps that page watched for changes.
 * bind stores the page and subscribes a new PageProfileInteractor with this object as listener.
 * attach stores the view and loads content, and onPageClosed loads it again. detach clears the
 * loader and the view, and the download callbacks check the view before using it. The remaining
 * change events are forwarded to BinderPageCallbacks together with this presenter.
 */
package com.belrazo.binder.ui.page.web;

import app.binder.BinderPageCallbacks;
import app.binder.BinderPageService;
import app.binder.PageProfileInteractor;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Resource;

import java.util.List;

public class WebPagePresenterImpl implements WebPagePresenter, BinderPageService.PageListener {
    private WebPageView view;
    private BinderPage page;
    private BinderPageService loader;

    /**
     * Only types 20 and 60 show anything; a null page or other types do nothing. Type 20 shows an
     * email page when an original resource exists and otherwise downloads the vector document;
     * type 60 loads the page URL.
     */
    private void loadPageContent() {
        if (page != null) {
            switch (page.getPageType()) {
                case 20:
                    final Resource originalResource = page.getOriginalResource();
                    if (originalResource != null) {
                        // Inline mode is on only when the original content type is message/rfc822,
                        // compared ignoring case.
                        view.showWebEmail(
                                page.getVectorUrl(),
                                "message/rfc822".equalsIgnoreCase(originalResource.getContentType()));
                    } else {
                        if (view != null) {
                            // Progress is shown through onClose before the download and hidden
                            // through onRefresh when it completes or fails.
                            view.onClose();
                        }
                        page.ensureVectorPath(new EntityBase.OnDownloadListener() {
                            @Override
                            public void onComplete2(String s, String path) {
                                if (view != null) {
                                    view.onRefresh();
                                    view.loadWebDoc(path);
                                }
                            }

                            @Override
                            public void onProgress(String s, long progress, long max) {
                                if (view != null) {
                                    // Long byte counts are narrowed to int for the progress
                                    // display.
                                    view.onSizeChanged2((int) progress, (int) max);
                                }
                            }

                            @Override
                            public void onError10(String s, int i, String s1) {
                                if (view != null) {
                                    view.onRefresh();
                                }
                            }
                        });
                    }
                    break;
                case 60:
                    view.loadContent(page.getUrl(), true);
                    break;
            }
        }
    }

    @Override
    public void attach(WebPageView view) {
        this.view = view;
        loadPageContent();
    }

    @Override
    public void detach() {
        // The loader is cleared before the view is dropped; the next bind creates a new one.
        if (loader != null) {
            loader.clear();
            loader = null;
        }
        view = null;
    }

    @Override
    public void bind(BinderPage page) {
        this.page = page;
        // Each bind replaces the loader, watching this page with this presenter as listener before
        // subscribing.
        loader = new PageProfileInteractor();
        loader.watchPage(this.page, this);
        loader.subscribePage();
    }

    @Override
    public void onPageReset() {
        BinderPageCallbacks.onPageDeleted(this);
    }

    @Override
    public void onPagesCreated(List pages) {
        BinderPageCallbacks.onPageElementsUpdated(this, pages);
    }

    @Override
    public void onElementsCreated(List elements) {
        BinderPageCallbacks.onPositionCommentsUpdated(this, elements);
    }

    @Override
    public void onPageClosed() {
        // A closed-page event reloads content into the attached view.
        loadPageContent();
    }

    @Override
    public void onPagesDeleted(List pages) {
        BinderPageCallbacks.onPageElementsDeleted(this, pages);
    }

    @Override
    public void onElementsDeleted(List elements) {
        BinderPageCallbacks.onPositionCommentsDeleted(this, elements);
    }

    @Override
    public void onPagesUpdated(List pages) {
        BinderPageCallbacks.onPageElementsCreated(this, pages);
    }

    @Override
    public void onPageChanged() {
        BinderPageCallbacks.onPageUpdated(this);
    }

    @Override
    public void onElementsUpdated(List elements) {
        BinderPageCallbacks.onPositionCommentsCreated(this, elements);
    }
}
