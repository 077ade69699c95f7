/*
 * Media page view contract that adds opening a video player or a file viewer.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageActionListener;

public interface MediaPageView extends PageActionListener {
    void launchVideoPlayer(String path);
    void launchFileViewer(String vectorUrl, String fileName);
}
