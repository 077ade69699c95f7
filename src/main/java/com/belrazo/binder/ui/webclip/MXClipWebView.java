/*
 * WebView subclass whose class loading turns on slow whole-document drawing for all WebViews, so
 * drawing captures off-screen content.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MXClipWebView extends WebView {

    static {
        WebView.enableSlowWholeDocumentDraw();
    }

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
