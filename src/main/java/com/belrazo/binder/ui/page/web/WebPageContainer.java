/*
 * Hosts an EnhancedWebView and an ActionLayer progress indicator for one binder page, and shows
 * whatever the presenter asks for: a URL, HTML read from a local file, or an email page loaded
 * with session cookies. The page is taken from the view tag and bound to a WebPagePresenterImpl on
 * attach. The presenter is attached, which starts loading, on the first visible hint after
 * construction or after onPageLoaded. A WebChromeClient lays fullscreen custom views over the
 * container, and downloads are handed to pageControl as file details. onPageLoaded tears the
 * WebView down, and captureBitmap renders it to an image.
 */
package com.belrazo.binder.ui.page.web;

import app.config.FeatureFlags;
import app.web.SafeBrowsing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.binder.SessionManager;
import app.model.BinderPage;
import app.model.File2;
import app.update.TracerManager;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class WebPageContainer extends PageView implements WebPageView {

    private static final String TAG = "WebPageContainer";

    private WebPagePresenter presenter;
    private EnhancedWebView webView;
    private ActionLayer actionLayer;
    /**
     * Set once a visible hint has attached the presenter, so repeated hints do not reload;
     * onPageLoaded clears it.
     */
    private boolean loaded;

    public WebPageContainer(Context context) {
        super(context);
        // Field initializers run before this line, so chromeClient already exists when initViews
        // installs it; the views looked up there must be present once super(context) returns.
        initViews();
    }

    /**
     * Shows at most one fullscreen custom view at a time, added over this container; customView
     * and customViewCallback are the state that show and hide share.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {

        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.i(TAG,
                  "=======create a default bitmap, when get the default resource null on 8.0+======="
            );
            // Returns a blank 50x50 ARGB bitmap in place of a missing default poster.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();
            if (customView != null) {
                // Removes the fullscreen view and tells the WebView it is hidden once, then clears
                // both fields so a later onShowCustomView is accepted.
                removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
            // pageControl and page are inherited, not declared here; pageControl may be null,
            // hence the checks.
            if (pageControl != null) {
                pageControl.showEmptyState();
            }

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // if a view already exists then immediately terminate the new one
            if (customViewCallback != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            // The custom view fills the container in both directions.
            addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                           FrameLayout.LayoutParams.MATCH_PARENT));
            customViewCallback = callback;

            if (pageControl != null) {
                pageControl.showSaving();
            }
        }
    };

    private void loadUrl(String _webURL, Boolean isSecure) {
        webView.loadUrl(_webURL);
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (pageControl != null) {
            // Nothing is fetched here; the name is guessed from the URL, Content-Disposition and
            // MIME type and passed on with the other details. Without pageControl the download is
            // dropped.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            Log.i(TAG, "onDownloadStart: suggestedFilename={}", filename);
            pageControl.showFileDetails(url, filename, mimeType, contentLength, contentDisposition, userAgent);
        }
    }

    private void initViews() {
        // setForceDarkAllowed exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        webView = (EnhancedWebView) super.findViewById(R.id.webview);
        webView.setWebChromeClient(chromeClient);
        // Every download the page starts goes to startDownload instead of being fetched by the
        // WebView.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> startDownload(url, userAgent, contentDisposition, mimeType, contentLength));
        // The whole user agent string is replaced by TracerManager's log tag.
        webView.getSettings().setUserAgentString(TracerManager.getLogTag());
        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);
        presenter = new WebPagePresenterImpl();
    }

    private void loadUrlSafely(String url) {
        // With the flag on, loading waits for SafeBrowsing.start to call back and then goes
        // through loadUrl with its result; with the flag off the URL loads at once.
        if (FeatureFlags.isEnabled("START_SAFE_BROWSING")) {
            SafeBrowsing.start(getContext().getApplicationContext(), safe -> loadUrl(url, safe));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onPageLoaded() {
        super.onPageLoaded();
        // Cleared so the next visible hint attaches the presenter again.
        loaded = false;
        if (webView != null) {
            // The WebView is taken out of its parent first, then stopped, stripped of JavaScript,
            // cleared and destroyed; after destroy it must not be used again.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ViewGroup container = (ViewGroup) parent;
                container.removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {
                // A failing destroy is only logged, so teardown never throws.
                Log.w(TAG, "", ex);
            }
        }
    }

    @Override
    public void onClose() {
        // Shows the progress indicator; the presenter calls this before a document download
        // starts.
        actionLayer.showProgress();
    }

    @Override
    public void onRefresh() {
        // Hides the indicator when a download completes or fails.
        actionLayer.hideProgress();
    }

    @Override
    public void loadContent(String data, boolean isUrl) {
        if (webView != null) {
            // Plain content uses initSettings(true, false); loadWebDoc and showWebEmail pass false
            // as the first argument.
            webView.initSettings(true, false);
        }
        if (isUrl && !TextUtils.isEmpty(data)) {
            String url = data.trim();
            if (!url.toLowerCase().startsWith("http://")
                    && !url.toLowerCase().startsWith("https://")
                    && !url.startsWith("intent")) {
                url = "http://" + url;
            }
            if (webView != null) {
                loadUrlSafely(url);
            }
        } else {
            // Otherwise data is a path to a file holding HTML; this branch is also taken when
            // isUrl is true but data is empty. IOException is logged and nothing loads.
            try {
                String html = FileUtilsCompat.readFileToString(new File(data), "utf-8");
                if (html.length() > 0) {
                    // Text starting with "<" is used as HTML; otherwise one leading and one
                    // trailing character are cut off, so text wrapped in quote marks around
                    // <p>x</p> becomes <p>x</p>. In both cases backslash-quote pairs become quotes
                    // and backslash-n pairs are removed, and an empty file loads nothing.
                    if (html.startsWith("<")) {
                        data = html.replace("\\\"", "\"").replace("\\n", "");
                    } else {
                        data = html.substring(1, html.length() - 1).replace("\\\"", "\"").replace("\\n", "");
                    }
                    Log.d(TAG, "raw html: " + data);
                    if (webView != null) {
                        // With a null base URL, relative links in the HTML have no base to resolve
                        // against.
                        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }
    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void onSizeChanged2(int progress, int max) {
        // Forwards download progress to the indicator.
        actionLayer.updateProgress(progress, max);
    }

    @Override
    public void loadWebDoc(String vectorPath) {
        webView.initSettings(false, false);
        if (!TextUtils.isEmpty(vectorPath)) {
            try {
                // The whole file is read as UTF-8 and loaded as HTML; images load automatically
                // and mixed http/https content uses compatibility mode.
                String html = IOUtilsCompat.toString(new File(vectorPath).toURI(),
                                                     StandardCharsets.UTF_8
                );
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // On type 20 pages, link taps are handed to other apps instead of navigating
                // inside the WebView.
                if (page.getPageType() == 20) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent intent;

                            try {
                                // Each link is parsed as an intent URI; a link that is not an
                                // intent: URI gives a VIEW intent for that URL. Parse failures
                                // return false, so the WebView loads the link itself.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            } catch (URISyntaxException ex) {
                                Log.e(TAG, "URISyntaxException: " + ex.getLocalizedMessage());
                                return false;
                            }

                            // BROWSABLE is added and component and selector are cleared, so the
                            // target is resolved from action and data alone, not from a component
                            // named in the link.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Try to launch an activity without browser package name.
                            try {
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                                return false;
                            }
                            // true tells the WebView the link was handled; when no activity
                            // matches, false lets it load in place.
                            return true;
                        }
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showWebEmail(String emailPagePath, boolean isInlineRawRfc822Email) {
        Log.d(TAG, "showWebEmail: enableExternalLinks={}", isInlineRawRfc822Email);
        // The inline rfc822 flag is passed as the second initSettings argument, which the log
        // calls enableExternalLinks.
        webView.initSettings(false, isInlineRawRfc822Email);
        if (!TextUtils.isEmpty(emailPagePath)) {
            Uri uri = Uri.parse(emailPagePath);
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are allowed for this WebView before the session cookies are
            // written.
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            String baseDomain = uri.getHost();
            Log.d(TAG, "showWebEmail: base domain -> {}", baseDomain);

            final String id = SessionManager.getInstance().getPermissions().getUserId();
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(baseDomain)) {
                cookieManager.setCookie(baseDomain, new StringBuffer().append("c_user=").append(id).append("; Domain=").append(baseDomain).append("; Path=/").toString());
            }
            final String token = SessionManager.getInstance().getPermissions().getAccessToken();
            if (!TextUtils.isEmpty(token)&& !TextUtils.isEmpty(baseDomain)) {
                cookieManager.setCookie(baseDomain, new StringBuffer().append("token=").append(token).append("; Domain=").append(baseDomain).append("; Path=/").toString());
            }
            // Flushes the cookie store to persistent storage before the page loads.
            cookieManager.flush();

            if (webView != null) {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                loadUrlSafely(emailPagePath);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A BinderPage tag is used directly and a File2 tag gives its first page; with any other
        // tag the earlier page is kept.
        Object pageObj = super.getTag();
        if (pageObj instanceof BinderPage) {
            page = (BinderPage) pageObj;
        } else if (pageObj instanceof File2) {
            page = ((File2) pageObj).getFirstPage();
        }
        if (page != null) {
            // bind runs on every attach and creates a fresh loader, which detach releases when the
            // view leaves the window.
            presenter.bind(page);
        }
        if (pageControl != null) {
            // Runs on every attach, whether or not a page was found.
            pageControl.showEmptyState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
       // Stops the loader and drops the presenter's view reference.
       presenter.detach();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches go to this container's own onTouchEvent but are never intercepted, so the
        // WebView and other children still receive them.
        super.onTouchEvent(event);
        return false;
    }

    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        try {
            // UNSPECIFIED specs let the WebView report its natural size, which the layout and
            // bitmap then use.
            webView.measure(View.MeasureSpec.makeMeasureSpec(0,
                                                             View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                                                                                                              View.MeasureSpec.UNSPECIFIED
            ));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();

            // A zero measured width or height makes createBitmap throw; that and any other
            // exception makes this method return null.
            bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                                         webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int iHeight = webView.getMeasuredHeight();
            canvas.drawBitmap(bitmap, 0, iHeight, paint);
            // The WebView's drawing fills the bitmap that is returned.
            webView.draw(canvas);
        } catch (Exception e) {
            Log.e(TAG, "create map error=" + e.getMessage());
            return null;
        }
        return bitmap;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visible hint attaches the presenter and starts loading; hidden hints and
        // repeats do nothing.
        if (isVisibleToUser && !loaded && presenter != null) {
            loaded = true;
            presenter.attach(this);
        }
    }
}
