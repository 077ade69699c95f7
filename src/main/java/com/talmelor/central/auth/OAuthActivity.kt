/*
 * Hosts a WebView that walks the user through an external service's OAuth sign-in and hands the
 * outcome back to the caller as an activity result. Callers build the launch intent with
 * createIntent or buildIntent. onCreate copies those extras into OAuthViewModel, configures the
 * WebView and loads the URL the view model builds. The page reports its outcome by calling
 * postMessage on the JavaScript object exposed as appInterface, which sets RESULT_OK with an
 * AuthResult extra or RESULT_CANCELED and then finishes. The WebView callbacks keep currentPageUrl
 * up to date, so postMessage can refuse messages sent while a page outside the expected hosts is
 * shown.
 */
package com.talmelor.central.auth

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.image.WebViewUtils
import app.mvp.BaseActivity
import app.proxy.ProxyInfoUtil
import app.meet.client.FeatureConfig
import app.session.SessionHolder
import api.json.JsonResponse
import api.json.JsonWrapper
import dialog.AlertDialogBuilder

class OAuthActivity : BaseActivity() {
    /**
     * These views are assigned in onCreate before setupWebView runs, because the clients installed
     * there read webView, toolbar and progressBar.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var toolbar: MaterialToolbar

    private lateinit var viewModel: OAuthViewModel

    /**
     * Written on the UI thread by onPageStarted and onPageFinished and read by postMessage, which
     * WebView calls on a background thread. It is volatile so the latest value is visible on that
     * thread.
     */
    @Volatile
    private var currentPageUrl: String? = null

    private fun isAuthPage(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host ?: return false
        val authHost = Uri.parse(OAuthViewModel.AUTHORIZE_URL).host
        val siteHost = Uri.parse("https://" + SessionHolder.getInstance().domain).host
        return host.equals(authHost, ignoreCase = true) || host.equals(siteHost, ignoreCase = true)
    }

    /**
     * Must run before the first load, since it installs the cookie policy, the settings, the
     * appInterface bridge and the clients that track the page URL and progress.
     */
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        var cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Session cookies left from earlier browsing are removed and the change is flushed, so
        // each sign-in starts without them.
        cookieManager.removeSessionCookies(null)
        cookieManager.flush()
        cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        settings.mixedContentMode = 0
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = FeatureConfig.isEnabledQ()
        settings.allowContentAccess = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = false
        settings.textZoom = 100
        // Exposes AuthJsInterface to page scripts as appInterface. Its postMessage is the page's
        // only way to deliver the sign-in outcome.
        webView.addJavascriptInterface(AuthJsInterface(), "appInterface")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This callback and onPageStarted both store the URL, so postMessage checks
                // whichever page last started or finished loading.
                currentPageUrl = url
                if (url != null) {
                    toolbar.title = url
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentPageUrl = url

                webView.visibility = View.VISIBLE
                if (url != null) {
                    toolbar.title = url
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    // WebResourceError.getDescription exists only from API 23, so older devices
                    // skip the cleartext check.
                    if (Build.VERSION.SDK_INT >= 23
                        && !error.description.isNullOrEmpty()
                    ) {
                        checkCleartextError(error.description.toString(), request?.url)
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Credentials are supplied only when the challenge comes from the configured proxy
                // host; any other challenge is cancelled.
                if (ProxyInfoUtil.getInstance().proxy != null && TextUtils.equals(ProxyInfoUtil.getInstance().proxy.proxy, host)) {
                    handler?.proceed(ProxyInfoUtil.getInstance().proxy.name, ProxyInfoUtil.getInstance().proxy.pass)

                } else {
                    handler?.cancel()
                }
            }

            // Returning the default keeps every navigation, redirects included, inside this
            // WebView instead of handing it to another app.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden. Any lower value shows it again, so a new page load
                // brings the bar back.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.progress = newProgress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Every error description is logged. A blocking alert appears only when the load failed
     * because cleartext HTTP is not permitted and the failing URI is not local, as
     * WebViewUtils.isLocalUri judges it.
     */
    private fun checkCleartextError(description: String, uri: Uri?) {
        Log.d("OAuthActivity", "checkClearTextError: description={}", description)
        if (!TextUtils.isEmpty(description) && description.contains(
                "CLEARTEXT_NOT_PERMITTED"
            )
        ) {
            if (!WebViewUtils.isLocalUri(uri)) {
                val builder = AlertDialogBuilder(this)
                builder.setTitle(R.string.Unable_To_Load)
                    .setMessage(resources.getString(R.string.Unable_To_Load_Msg))
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                // Not cancellable, so the user must press OK, whose listener does nothing beyond
                // closing the dialog.
                builder.setCancelable(false)
                builder.show()
            }

        }
    }

    private fun getAccessTokenExtra(): String? {
        return intent.getStringExtra(EXTRA_ACCESS_TOKEN)
    }

    private fun getAppIdExtra(): String? {
        return intent.getStringExtra(EXTRA_APP_ID)
    }

    /**
     * Returns null when the extra was not put; createIntent omits auth_id and app_id when they are
     * empty.
     */
    private fun getAuthIdExtra(): String? {
        return intent.getStringExtra(EXTRA_AUTH_ID)
    }

    private fun getServiceNameExtra(): String? {
        return intent.getStringExtra(EXTRA_SERVICE_NAME)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_central_oauth)
        toolbar = findViewById(R.id.toolbar)
        // Navigation finishes without calling setResult, so the caller receives RESULT_CANCELED
        // and its canceled callback runs.
        toolbar.setNavigationOnClickListener { finish() }
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progress)
        setupWebView()
        // The view model outlives configuration changes, but its fields are overwritten from the
        // intent and the URL is reloaded on every onCreate. The fields must be set before
        // buildAuthUrl reads them.
        viewModel = ViewModelProvider(this).get(OAuthViewModel::class.java)
        viewModel.service = getServiceNameExtra()
        viewModel.accessToken = getAccessTokenExtra()
        viewModel.authId = getAuthIdExtra()
        viewModel.appId = getAppIdExtra()
        // The query string carries the access token, so only the part before it is logged
        Log.d("OAuthActivity", "onCreate: url=" + viewModel.buildAuthUrl().substringBefore('?'))
        loadAuthUrl()
    }

    private fun loadAuthUrl() {
        val url: String = viewModel.buildAuthUrl()
        WebViewUtils.loadUrlWithSafeBrowsing(webView, this, url)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Reached only through the appInterface bridge. Its method runs on a WebView background
     * thread, not the UI thread.
     */
    inner class AuthJsInterface {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d("OAuthActivity", "postMessage: data length=" + data.length)
            // Messages arriving while currentPageUrl is not an auth page are dropped without
            // finishing, so the user stays on the page.
            if (!isAuthPage(currentPageUrl)) {
                Log.w("OAuthActivity", "postMessage: ignored message from unexpected page")
                return
            }
            if (!TextUtils.isEmpty(data)) {
                val response = JsonResponse(data)
                // A reply counts as success if either isSuccess or the code RESPONSE_OK holds, and
                // it must also carry a data object. The service and the user access token come
                // from the view model, while the other four fields are read from that object by
                // the OAuthViewModel key names.
                if ((response.isSuccess || response.code == "RESPONSE_OK") && response.getData() != null
                ) {
                    val intent = Intent()
                    val wrapper: JsonWrapper = response.getData()
                    intent.putExtra(
                        EXTRA_AUTH_RESULT,
                        AuthResult(
                            viewModel.service,
                            wrapper.getString(OAuthViewModel.EXTRA_AUTH_ID),
                            wrapper.getString(OAuthViewModel.EXTRA_ACCESS_TOKEN),
                            wrapper.getString(OAuthViewModel.EXTRA_REFRESH_TOKEN),
                            viewModel.accessToken,
                            wrapper.getString(OAuthViewModel.EXTRA_LOGIN_ACCOUNT)
                        )
                    )
                    setResult(RESULT_OK, intent)
                } else {
                    // A failed or data-less reply and an empty message all end as RESULT_CANCELED,
                    // which getCentralAuthResult routes to its canceled callback rather than to
                    // failed.
                    setResult(RESULT_CANCELED)
                }
            } else {
                setResult(RESULT_CANCELED)
            }
            // Every message that passes the page check ends the activity, whatever the outcome.
            finish()
        }
    }

    /**
     * These are intent extra keys. EXTRA_AUTH_ID and EXTRA_ACCESS_TOKEN share their strings with
     * the JSON keys in OAuthViewModel, but here they name intent extras.
     */
    companion object OAuthActivityCompanion {
        const val EXTRA_SERVICE_NAME: String = "service_name"
        const val EXTRA_AUTH_ID: String = "auth_id"
        const val EXTRA_APP_ID: String = "app_id"
        const val EXTRA_ACCESS_TOKEN: String = "access_token"
        /**
         * The key under which the AuthResult travels back; getCentralAuthResult reads it through
         * this same constant.
         */
        const val EXTRA_AUTH_RESULT: String = "auth_result"

        @JvmStatic
        fun createIntent(
            context: Context,
            service: String,
            accessToken: String,
            authId: String?,
            appId: String? = null,
        ): Intent {
            // service and accessToken are always put, while authId and appId are put only when
            // non-empty. An empty authId therefore makes buildAuthUrl leave out auth_id.
            val intent = Intent(context, OAuthActivity::class.java)
            intent.putExtra(EXTRA_SERVICE_NAME, service)
            intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            if (!TextUtils.isEmpty(authId)) {
                intent.putExtra(EXTRA_AUTH_ID, authId)
            }
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra(EXTRA_APP_ID, appId)
            }
            return intent
        }

        /** createIntent under the name most screens call it by. */
        @JvmStatic
        fun buildIntent(
            context: Context,
            service: String,
            accessToken: String,
            authId: String?,
            appId: String? = null,
        ): Intent = createIntent(context, service, accessToken, authId, appId)
    }
}
