package standin.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.Map;

import standin.core.Integrations;

/**
 * Stands in for the system WebView's Safe Browsing service: Robolectric's WebView has no engine behind
 * it, so startSafeBrowsing never called back (and the app's WebViewUtils waits for that call before it
 * loads a page). Here the service starts at once and says so. A page asked for with a POST (postUrl: the
 * in-app browser sends a JWT quick link's token so) loads as loadUrl does, and its form data is kept
 * for the test to read. A page that a stand-in serves (the central auth service's OAuth page) runs as its
 * script would (loadUrl); the org's SSO page sends the browser on as its identity provider answers. The
 * engine's view takes the frame its parent lays it out in (Robolectric's has no engine to set it, so a
 * WebView stayed 0 x 0). Everything else is Robolectric's WebView.
 */
@Implements(WebView.class)
public class ShadowSafeBrowsingWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    private byte[] lastPostData;

    /** The engine's view takes the frame its parent lays it out in (View's own setFrame). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected static void startSafeBrowsing(Context context, ValueCallback<Boolean> callback) {
        if (callback != null) {
            callback.onReceiveValue(true);
        }
    }

    /**
     * A page of a service that a stand-in serves (the central auth service's OAuth page, {@link
     * Integrations#authorizePage}) runs as a browser runs it: it starts and finishes loading, and its
     * script posts its result to the page bridge the app added (appInterface.postMessage).
     */
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String redirect = Integrations.ssoLoginPage(url);
        if (redirect != null) {
            // The org's SSO page and its identity provider send the browser on: the page's client may take the address over.
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(realWebView, new Redirect(redirect))) {
                    loadUrl(redirect);
                }
            });
            return;
        }
        String message = Integrations.authorizePage(url);
        if (message == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(realWebView, url, null);
                client.onPageFinished(realWebView, url);
            }
            Object bridge = getJavascriptInterface("appInterface");
            if (bridge != null) {
                try {
                    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** A redirect of the main frame, as the engine hands it to the page's client. */
    private static final class Redirect implements WebResourceRequest {
        private final Uri url;

        Redirect(String url) {
            this.url = Uri.parse(url);
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return true;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostData = postData;
        loadUrl(url);
    }

    /** The form data of the last page asked for with a POST. */
    public byte[] getLastPostData() {
        return lastPostData;
    }
}
