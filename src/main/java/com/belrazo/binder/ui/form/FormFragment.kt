/*
 * Hosts a WebView that shows a form page and picks the view URL or the fill URL from the
 * activity-scoped FormViewModel's viewType. onCreate sets up the permission helper and file
 * chooser before any view exists, so the WebView's file-chooser callback can rely on them.
 * onViewCreated configures the WebView and writes the user cookies for the base domain. Only after
 * that does it load the page. The page talks back through a JavaScript bridge that can finish the
 * activity or open an attachment looked up by the view model. Permission results are forwarded to
 * the helper so the chooser flow can go on.
 */
package com.belrazo.binder.ui.form

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder.MyProfileInteractorImpl
import app.meet.client.MEPClientInternal
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.browser.WebFileChooser
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.mvp.MxFragment
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionHelper
import app.proxy.ProxyInfoUtil
import app.image.WebViewUtils.isLocalUri
import app.image.WebViewUtils.loadUrlWithSafeBrowsing

class FormFragment : MxFragment() {
    companion object Factory {
        fun create(): Fragment {
            return FormFragment()
        }
    }

    /**
     * Shared with the activity, so viewType and form must already be set on it before
     * onViewCreated reads them; both are lateinit and throw if they were never assigned.
     */
    private lateinit var viewModel: FormViewModel
    private lateinit var webView: WebView
    private lateinit var permissionHelper: PermissionHelper<Fragment>

    private lateinit var fileChooser: WebFileChooser
    /**
     * Registered while the fragment is being constructed, because androidx requires
     * registerForActivityResult to be called before the fragment reaches CREATED. fileChooser is
     * only read when a result arrives, by which point onCreate has assigned it.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileChooser.handleResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        permissionHelper = PermissionHelper.newFragmentHelper(this)
        // The chooser launches the picker through this launcher, and the result comes back into it
        // through the callback above.
        fileChooser = WebFileChooser(filePickerLauncher)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, the helper never learns the outcome, and neither onGranted nor
        // onDenied in the file-chooser flow would run.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_form, container, false)
        // Stores the inflated layout in the inherited rootView field as well as returning it.
        rootView = root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(FormViewModel::class.java)
        webView = view.findViewById(R.id.webView)

        setupWebView()

        // Cookies are written before any loadUrl below, so the first request to the form page
        // already carries them.
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        val domain = MEPClientInternal.getBaseDomain()
        Log.d("FormFragment", "onViewCreated: domain=$domain")
        if (!TextUtils.isEmpty(domain)) {
            val currentUser = MyProfileInteractorImpl.getInstance().currentUser
            val userId = currentUser.getUserId()
            val cookieCUer = StringBuffer()
            cookieCUer.append("c_user=")
            // For an anonymous user, or one with an empty id, the cookie is sent with an empty
            // value, for example "c_user=; Domain=d; Path=/"; otherwise it is "c_user=<id>;
            // Domain=d; Path=/".
            if (!currentUser.isAnonymous && !TextUtils.isEmpty(userId)) {
                cookieCUer.append(userId)
            }
            cookieCUer.append("; Domain=").append(domain).append("; Path=/")
            cookieManager.setCookie(domain, cookieCUer.toString())

            val cookieToken = StringBuffer()
            cookieToken.append("token=").append(currentUser.getCurrentUserToken())
            cookieToken.append("; Domain=").append(domain).append("; Path=/")
            cookieManager.setCookie(domain, cookieToken.toString())
        }
        // Writes the cookie store to persistent storage; this runs even when no cookies were set
        // because the domain was empty.
        cookieManager.flush()

        // The three preview/response types load the view URL and FORM_FILLING loads the fill URL;
        // buildViewFormUrl itself still distinguishes review mode and template preview.
        when (viewModel.viewType) {
            FormViewType.FORM_PREVIEW,
            FormViewType.TEMPLATE_PREVIEW,
            FormViewType.RESPONSE -> {
                // the view token stays out of the log
                Log.d("FormFragment", "onViewCreated: opening ${viewModel.buildViewFormUrl().substringBefore("&view_token")}...")

                loadUrlWithSafeBrowsing(webView, requireContext(), viewModel.buildViewFormUrl())
            }

            FormViewType.FORM_FILLING -> {
                // The logged URL is cut at "&view_token", which buildFillFormUrl appends only for
                // anonymous users.
                Log.d("FormFragment", "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.buildFillFormUrl().substringBefore("&view_token")}...")
                loadUrlWithSafeBrowsing(webView, requireContext(), viewModel.buildFillFormUrl())
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the chooser drops its state while the fragment is still
        // valid.
        fileChooser.clear()

        super.onDestroy()
    }

    @SuppressLint("JavascriptInterface")
    private fun setupWebView() {
        Log.d("FormFragment", "setupWebView: ")
        // JavaScript must be enabled for the page to reach the bridge registered below.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Exposes JsBridge.postMessage to page scripts under the given name.
        webView.addJavascriptInterface(JsBridge(), "moxo")

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // WebResourceError.getDescription is only available from API 23, hence the version
                // check before it is read.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        && (error != null) && (!TextUtils.isEmpty(error.description))
                ) {
                    showClearTextError(error.description.toString(), request.url)
                }
            }

            override fun onReceivedHttpAuthRequest(
                    view: WebView,
                    handler: HttpAuthHandler,
                    host: String,
                    realm: String
            ) {
                // Answers only auth challenges from the configured proxy host; other challenges
                // are cancelled.
                if (ProxyInfoUtil.getInstance().getProxy() != null
                        && TextUtils.equals(ProxyInfoUtil.getInstance().getProxy().proxy, host)) {
                    // The proxy's name and pass are used as the username and password.
                    handler.proceed(ProxyInfoUtil.getInstance().getProxy().name, ProxyInfoUtil.getInstance().getProxy().pass)
                } else {
                    handler.cancel()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request == null || !request.hasGesture()) {
                    // no gesture -> handle in webview
                    return false
                }
                // user-initiated event -> open outside the webview
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                // When no app can handle the URL, the failure is only logged; returning true still
                // keeps the WebView from navigating there.
                try {
                    requireContext().startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w("FormFragment", "shouldOverrideUrlLoading: $e")
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
            ): Boolean {
                // The chooser opens only once the permission request grants access; a denial
                // answers the callback with null. Returning true tells the WebView the callback
                // will be handled.
                permissionHelper.requestByCode(requireContext(), 20270, object : PermissionHelper.DeniedCallback {
                    override fun onGranted(requestCode: Int) {
                        fileChooser.openChooser(filePathCallback, fileChooserParams)
                    }

                    override fun onDenied(requestCode: Int) {
                        filePathCallback?.onReceiveValue(null)
                    }
                })
                // Returned immediately, even before the permission outcome is known, because the
                // callback is answered later from onGranted or onDenied.
                return true
            }
        }
    }

    /**
     * Shows a blocking alert only when the error text contains CLEARTEXT_NOT_PERMITTED and
     * isLocalUri says the URL is not local; any other error is just logged. The OK handler is
     * empty.
     */
    private fun showClearTextError(errorMsg: String, uri: Uri?) {
        Log.d("FormFragment", "checkClearTextError: description=$errorMsg")
        if ((!TextUtils.isEmpty(errorMsg)) && errorMsg.contains("CLEARTEXT_NOT_PERMITTED")
                && !isLocalUri(uri)
        ) {
            // cleartext http request was blocked
            AlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.Unable_To_Load))
                    .setMessage(getString(R.string.Unable_To_Load_Msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok)) { dialog, which ->

                    }.show()
        }
    }

    /**
     * Requires onViewCreated to have run, since webView is lateinit.
     */
    fun reloadPage() {
        webView.reload()
    }

    /**
     * Receives messages from page JavaScript: the bare string "closeWindow" finishes the host
     * activity, and any other non-empty text is parsed as JSON.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d("FormFragment", "postMessage: data=$data")

            if (data == "closeWindow") {
                requireActivity().finish()
            } else if (!TextUtils.isEmpty(data)) {
                try {
                    val jsonObj = JSONObject(data)

                    val action = jsonObj.optString("action")
                    Log.d("FormFragment", "postMessage: action=$action")
                    // For example, {"action":"previewFile","data":{"sequence":12}} looks up file
                    // 12. A missing "data" object or a sequence of 0 does nothing. Other actions
                    // are ignored.
                    if (action == "previewFile") {
                        val fileObj: JSONObject? = jsonObj.optJSONObject("data")
                        val fileSequence = fileObj?.optLong("sequence") ?: 0L
                        if (fileSequence != 0L) {
                            // The callback can receive null when no referenced file matches, and
                            // that null is passed on to the navigator unchanged.
                            viewModel.findFileBySequence(fileSequence) { file ->
                                Navigator.navigateToAttachmentsPageView2(
                                        requireActivity(),
                                        viewModel.binderObj,
                                        viewModel.form,
                                        file,
                                        null,
                                        false,
                                        true,
                                        false,
                                        false,
                                        true
                                )
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is logged and dropped, and no action is taken.
                    Log.e("FormFragment", "postMessage: invalid json data!")
                }
            }
        }
    }


}
