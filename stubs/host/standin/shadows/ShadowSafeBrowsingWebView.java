package standin.shadows;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the system WebView's Safe Browsing service: Robolectric's WebView has no engine behind
 * it, so startSafeBrowsing never called back (and the app's WebViewUtils waits for that call before it
 * loads a page). Here the service starts at once and says so; everything else is Robolectric's WebView.
 */
@Implements(WebView.class)
public class ShadowSafeBrowsingWebView extends ShadowWebView {

    @Implementation
    protected static void startSafeBrowsing(Context context, ValueCallback<Boolean> callback) {
        if (callback != null) {
            callback.onReceiveValue(true);
        }
    }
}
