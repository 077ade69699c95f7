/*
 * Shows the web page whose URL createIntent stores, after preparing the web view with the
 * signed-in user's id and access token as cookies, JavaScript, DOM storage and a bridge object the
 * page can call. onCreate runs setupWebView before the first load, so cookies, clients and the
 * bridge are in place for the first request. While loading, the toolbar shows the current URL and
 * a progress bar tracks progress. Cleartext failures raise a dialog, proxy auth challenges get
 * stored credentials, and main-frame navigation to another host opens outside the app.
 */
package com.belrazo.binder.ui.action

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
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
import app.binder.MyProfileInteractorImpl
import app.image.BinderActionUtil as ActionLabels
import app.image.WebViewUtils
import app.meet.client.FeatureConfig
import app.meet.client.MEPClientInternal
import app.mvp.MxActivity
import app.proxy.ProxyInfoUtil
import app.signing.model.InvocationsInfo
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder
import com.belrazo.util.Log

/**
 * Activity that shows an integration app form in a web view.
 */
class IntegrationAppFormActivity : MxActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var toolbar: MaterialToolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_central_oauth)

        toolbar = findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener { finish() }

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progress)
        this.setupWebView()

        // A missing extra loads an empty URL. The same extra is read again to decide which host
        // stays inside the view.
        val url: String = intent.extras?.getString(EXTRA_URL, "") ?: ""
        WebViewUtils.loadUrlWithSafeBrowsing(webView, this, url)
    }

    override fun onDestroy() {
        // Destroys the web view before the activity's own teardown, releasing its resources.
        webView.destroy()
        super.onDestroy()
    }

    private fun checkClearTextError(reason: String?, url: Uri?) {
        Log.d(TAG, "checkClearTextError: description={}", reason)
        // Shows the dialog only for a description containing CLEARTEXT_NOT_PERMITTED on a URL that
        // WebViewUtils does not treat as local. Any other error is only logged.
        if (!reason.isNullOrEmpty()
            && reason.contains("CLEARTEXT_NOT_PERMITTED")
            && !WebViewUtils.isLocalUri(url)
        ) {
            val builder = AlertDialogBuilder(this)
            val msg = resources.getString(R.string.Unable_To_Load_Msg)
            builder.setTitle(R.string.Unable_To_Load).setMessage(msg)
                .setPositiveButton(android.R.string.ok, this::onAlertOkClicked)
            // Not cancelable, so the dialog stays until OK is pressed.
            builder.setCancelable(false)
            builder.show()
        }
    }

    /**
     * Does nothing itself; it only gives the dialog a positive button.
     */
    private fun onAlertOkClicked(di: DialogInterface, i: Int) {}

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun setupWebView() {
        val webSettings: WebSettings = webView.getSettings()
        val mCookieManager = CookieManager.getInstance()
        mCookieManager.setAcceptThirdPartyCookies(webView, true)
        val domainSignup: String = MEPClientInternal.getBaseDomain()
        Log.d(TAG, "onViewCreated: domain=$domainSignup")
        val userId: String = MyProfileInteractorImpl.getInstance().permissions.userId
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domainSignup)) {
            // Builds a cookie such as c_user=<id>; Domain=<domain>; Path=/ and sets it only when
            // both the user id and the domain are non-empty.
            val cookieReq = StringBuffer().append("c_user=").append(userId).append("; ")
            cookieReq.append("Domain=").append(domainSignup).append("; ").append("Path=/")
            mCookieManager.setCookie(domainSignup, cookieReq.toString())
        }
        val token: String = MyProfileInteractorImpl.getInstance().permissions.accessToken
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domainSignup)) {
            // The access token goes in a second cookie named token on the same domain and path,
            // under the same non-empty rule.
            val cookieReq2 = StringBuilder()
            cookieReq2.append("token=").append(token).append("; ")
            cookieReq2.append("Domain=").append(domainSignup).append("; ").append("Path=/")
            mCookieManager.setCookie(domainSignup, cookieReq2.toString())
        }
        // Writes the cookies to persistent storage before any page loads.
        mCookieManager.flush()
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = FeatureConfig.isEnabledQ()
        // access content:
        webSettings.allowContentAccess = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        // Zoom:
        webSettings.builtInZoomControls = true
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.displayZoomControls = false
        // Lets page media start without a tap.
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.textZoom = 100

        // Exposes JsBridge to page scripts under a fixed object name. postMessage is the only
        // method it makes callable.
        webView.addJavascriptInterface(JsBridge(), "moxo")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    toolbar.title = url
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Reveals the web view as soon as any page starts loading.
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
                    // WebResourceError.getDescription needs API 23, hence the version check.
                    // Errors from subresources, not only the main page, reach checkClearTextError.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !TextUtils.isEmpty(error.description)
                    ) {
                        checkClearTextError(error.description.toString(), request?.url)
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?, handler: HttpAuthHandler?,
                host: String?, realm: String?
            ) {
                val proxyInfo = ProxyInfoUtil.getInstance().proxy
                // Credentials are given only when the challenging host equals the configured proxy
                // host. Otherwise the default handler runs, which cancels the request.
                if (proxyInfo != null && TextUtils.equals(proxyInfo.proxy, host)
                    && handler != null
                ) {
                    handler.proceed(proxyInfo.name, proxyInfo.pass)
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A page of another host opens outside the app, so that only the form's own pages reach the bridge.
                if (request != null && request.isForMainFrame && !request.url.host.equals(
                        Uri.parse(intent.extras?.getString(EXTRA_URL, "") ?: "").host, ignoreCase = true)
                ) {
                    ActionLabels.openUrlExternally(this@IntegrationAppFormActivity, request.url.toString())
                    return true
                }
                // Subframe loads and same-host main-frame loads fall through to default handling,
                // which lets the web view load them. Hosts compare ignoring case, so A.b and a.b
                // match.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.progress = newProgress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        private const val TAG = "IntegrationAppFormActivity"
        private const val EXTRA_URL = "extra_url"
        /**
         * Stores url under the extra that onCreate loads and shouldOverrideUrlLoading compares
         * hosts against.
         */
        fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, IntegrationAppFormActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }

    /**
     * The page calls this object through the bridge; postMessage runs on a thread owned by the web
     * view, not the main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d(TAG, "postMessage: data=$data")
            // The exact strings success and close end the screen; an empty string does nothing.
            if (data == "success" || data == "close") {
                finish()
            } else if (data.isNotEmpty()) {
                try {
                    // Any other text must be a JSON array of events. If parsing or handling
                    // throws, the error is logged and the message dropped, and any events handled
                    // before the failure have already run.
                    val events =
                        Gson().fromJson(data, Array<InvocationsInfo.EventsInfo>::class.java)
                    events.forEach {
                        if ("open_url" == it.type) {
                            // Only open_url events act. An empty or redirect openType opens the
                            // URL outside the app, and any other value opens it inside a web view
                            // through ActionLabels.
                            if (TextUtils.isEmpty(it.options.openType) || it.options.openType == "redirect") {
                                ActionLabels.openUrlExternally(
                                    this@IntegrationAppFormActivity,
                                    it.options.url
                                )
                            } else {
                                ActionLabels.openInsideWebView(
                                    this@IntegrationAppFormActivity,
                                    it.options.url
                                )
                            }
                        }
                    }

                } catch (ex: Exception) {
                    Log.e(TAG, "postMessage: error={}", ex.message)
                }
            }
        }

    }
}
