/*
 * Declares the three ways a web page view can be asked to show content, on top of
 * PageActionListener.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageActionListener;

public interface WebPageView extends PageActionListener {

    void loadWebDoc(String vectorPath);

    void loadContent(String data, boolean isUrl);

    void showWebEmail(String emailPagePath, boolean isInlineRawRfc822Email);
}
