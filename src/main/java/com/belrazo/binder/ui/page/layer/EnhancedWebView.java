/*
 * Web view for page content whose settings and link handling are installed by initSettings, which
 * callers must invoke before loading anything. It turns on DOM storage, pinch zoom without
 * on-screen controls and text autosizing. It routes links: tapped links can go to outside apps,
 * non-web schemes are handed off as intents, and web links stay in this view. After each page
 * loads it forces a device-width viewport, and it tracks whether a scroll happened since the last
 * finger lift.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {
    private static final String logTag = EnhancedWebView.class.getSimpleName();
    /**
     * Set on the first scroll change and cleared when a touch ends with ACTION_UP.
     */
    private boolean scrolled;
    /**
     * The client installed by initSettings, kept so it can be set again on detach.
     */
    private WebViewClient webViewClient;

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static String getLogTag() {
        return logTag;
    }

    private void resetScrolled() {
        scrolled = false;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initSettings(final boolean javaScriptEnabled, final boolean enableExternalLinks) {
        Log.d(logTag, "init(), enableExternalLinks={}", enableExternalLinks);
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(javaScriptEnabled);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        final WebViewClient webClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(logTag, "onLoadResource url=" + url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(logTag, "onPageStarted url=" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                Log.d(logTag, "shouldOverrideUrlLoading(), request={}, hasGesture={}", request.getUrl(), request.hasGesture());
                // Only a link followed by a user gesture is sent outside when external links are
                // enabled; redirects and script navigations fall through to the default handling.
                if (enableExternalLinks && request.hasGesture()) {
                    final Intent i = new Intent(Intent.ACTION_VIEW, url);
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.w(logTag, "", e);
                    }
                    // Returns true even when no activity could take the link, so in that case the
                    // web view does not load it either.
                    return true;
                } else {
                    // The default implementation delegates to the String overload below, so
                    // requests without a gesture still get the scheme handling there.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                final WebSettings settings = view.getSettings();
                // JavaScript is turned on just for the viewport script, which sets an existing
                // viewport meta tag to device-width or appends one to the head.
                settings.setJavaScriptEnabled(true);
                view.loadUrl("javascript:"
                        + "var viewport=document.querySelector(\"meta[name=viewport]\");"
                        + "viewport?viewport.setAttribute(\"content\",\"width=device-width\"):document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');");
                super.onPageFinished(view, url);
                // Restores the caller's choice, so pages run scripts only when initSettings
                // allowed it.
                settings.setJavaScriptEnabled(javaScriptEnabled);
                Log.d(logTag, "onPageFinished url=" + url);
            }

            /**
             * Loads http, https and ftp urls in this view and hands other schemes
             * to an external activity.
             *
             * @param view web view
             * @param url  url to open
             * @return should override url loading
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Any scheme other than http, https and ftp, such as an intent: or mailto:
                    // link, is parsed as an intent URI and offered to other apps.
                    if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("ftp:")) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.e(getLogTag(), "URISyntaxException: " + e.getLocalizedMessage());
                            // Returning false lets the web view try to load the malformed URL
                            // itself.
                            return false;
                        }

                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector leaves only the action, the data and the
                        // browsable category to choose the receiving activity.
                        intent.setComponent(null);
                        intent.setSelector(null);

                        try {
                            getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(getLogTag(), "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                    } else {
                        // Web links load in this same view; returning true stops the default load
                        // so the page is not loaded twice.
                        view.loadUrl(url);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        };
        super.setWebViewClient(webViewClient = webClient);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            super.setWebViewClient(webViewClient);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!scrolled) {
            scrolled = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                resetScrolled();
                break;
        }
        return super.onTouchEvent(event);
    }
}
