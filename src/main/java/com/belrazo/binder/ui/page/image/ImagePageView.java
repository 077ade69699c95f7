package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.ui.page.PageActionListener;

import app.model.BinderElement;
import app.model.BinderPositionComment;

import java.util.List;

/**
 * View contract for an image page; pages arrive as a full list, single additions, updates,
 * removals or appended batches.
 */
public interface ImagePageView extends PageActionListener {

    void setLoading(boolean show);

    void showEmptyView();

    void showError(String error);

    void showFile(String localPath, String fileName);

    void showMedia(String localPath, int errCode, boolean hasStickyNote, boolean hasComment, String originalPath);

    void showThumbnails(List<BinderPositionComment> thumbnails);

    void showPages(List<BinderElement> pages);

    /**
     * add a single page
     */
    void addPage(BinderElement page);

    /**
     * update a list of pages
     */
    void updatePages(List<BinderElement> pages);

    /**
     * remove a list of pages
     */
    void removePages(List<BinderElement> pages);

    /**
     * Reports whether page changes are still waiting to be applied to the view.
     */
    boolean hasPendingUpdate();

    void appendPages(List<BinderElement> pages);

    void refresh();

    void dismissDialog();

    void showProgress();

    void hideProgress();

    void showNoPermission();

    void showOperationFailed();

    void showPlaceholderPage();

    /**
     * A GIF too big to load over the mobile network waits for a tap.
     */
    void showGifWarning(boolean show);
}
