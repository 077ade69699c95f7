package app.web;

import android.content.Context;
import android.webkit.ValueCallback;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/**
 * Starts the WebView's Safe Browsing before a page is loaded; the callback hears whether it is on.
 */
public final class SafeBrowsing {

    private SafeBrowsing() {
    }

    public static void start(Context context, ValueCallback<Boolean> callback) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            WebViewCompat.startSafeBrowsing(context, callback);
        } else {
            callback.onReceiveValue(false);
        }
    }
}
