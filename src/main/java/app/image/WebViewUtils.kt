/*
 * Small WebView helpers: a check for loopback hosts, and a URL load that first tries to start Safe
 * Browsing where the WebView supports it.
 */
package app.image

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.util.NativeLogger

object WebViewUtils {

    /**
     * @return true if the URI's host is localhost, 127.0.0.1 or 0.0.0.0, otherwise false.
     */
    @JvmStatic
    fun isLocalUri(uri: Uri?): Boolean {
        // Compares the host exactly against the three names, so a null host or a different
        // spelling such as "LOCALHOST" gives false.
        return uri != null && listOf("localhost", "127.0.0.1", "0.0.0.0").contains(uri.host)
    }

    @JvmStatic
    fun loadUrlWithSafeBrowsing(webView: WebView, ctx: Context, url: String) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            // The load waits for this callback and runs whether or not startup succeeded; the
            // outcome is only logged.
            WebViewCompat.startSafeBrowsing(ctx.applicationContext) { success ->
                NativeLogger.logInfo("WebViewUtils", "startSafeBrowsing: $success")
                webView.loadUrl(url)
            }
        } else {
            NativeLogger.logInfo("WebViewUtils", "START_SAFE_BROWSING not supported!")
            webView.loadUrl(url)
        }
    }
}
