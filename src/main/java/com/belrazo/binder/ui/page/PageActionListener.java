/*
 * Callbacks for page size and title changes, and for refresh and close requests.
 */
package com.belrazo.binder.ui.page;

public interface PageActionListener {

    void onSizeChanged2(int width, int height);

    void onTitleChanged(String title);

    void onRefresh();

    void onClose();
}
