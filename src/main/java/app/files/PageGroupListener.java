package app.files;

import app.model.BinderPage;

/**
 * Told when a page of a page grid is checked (selection mode) or tapped.
 */
public interface PageGroupListener {
    void onPageCheck(BinderPage page, boolean checked);

    void onPageClick(BinderPage page);
}
