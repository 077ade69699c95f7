/*
 * Loads the URI from the fragment's arguments into a WebView with JavaScript and DOM storage on,
 * and shows load progress and the page title in the toolbar. Every navigation goes through
 * handleRedirect, which hands custom-scheme URLs to this app and ends the activity. Back walks the
 * page history first and then finishes, as the close icon does. WebView state is saved and
 * restored across recreation, so the argument URI is loaded only on a fresh start.
 */
package com.belrazo.mepwl.login

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.meet.client.MEPClientInternal
import com.belrazo.mepwl.R
import com.belrazo.util.Log

/**
 * The org's SSO page shown inside the app (SSOWebActivity, when the embedded SSO web view is
 * switched on). The page ends by redirecting to the app's own scheme with the login result; that
 * redirect is handed to the app as a VIEW intent, as the system browser would, and the page
 * closes.
 */
class SsoWebFragment : Fragment() {

    /**
     * Kept so onSaveInstanceState and onDestroyView can reach the view; null outside the view's
     * lifetime.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mepwl_fragment_sso_web, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.sso_web_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { requireActivity().finish() }
        val progress = view.findViewById<ProgressBar>(R.id.sso_web_progress)
        val web = view.findViewById<WebView>(R.id.sso_web_view)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar hides once a page reports 100 and shows again when a new load reports
                // less, such as 40.
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                toolbar.title = title
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // in the page.
                return handleRedirect(request.url)
            }
        }
        // Registered with viewLifecycleOwner, so the callback is removed with the view and a
        // recreated view adds a fresh one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    requireActivity().finish()
                }
            }
        })
        // After recreation the saved history comes back from the bundle instead of the argument
        // URI loading again; a null URI leaves the page blank.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            val uri = getUri()
            Log.d(TAG, "onViewCreated: uri={}", uri)
            uri?.let { web.loadUrl(it.toString()) }
        }
    }

    /**
     * A redirect to the app's scheme is the login result: the app takes it over and the page
     * closes. Other URLs stay in the page.
     */
    private fun handleRedirect(uri: Uri?): Boolean {
        // Only the scheme is compared, so any host or path under the app's custom scheme counts as
        // the login result.
        if (uri == null || uri.scheme != MEPClientInternal.getCustomUrlScheme()) {
            return false
        }
        Log.d(TAG, "handleRedirect: host={}", uri.host)
        val activity = requireActivity()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Setting the package sends the result-carrying intent only to this app, even if other
        // apps claim the same scheme.
        intent.setPackage(activity.packageName)
        activity.startActivity(intent)
        activity.finish()
        return true
    }

    private fun getUri(): Uri? {
        val args = arguments ?: return null
        // From Android 13 the typed getParcelable is used; older releases use the untyped call and
        // an as? cast, so a non-Uri value gives null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("arg_uri", Uri::class.java)
        } else {
            args.getParcelable<Parcelable>("arg_uri") as? Uri
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        webView?.destroy()
        // Clearing the field after destroy makes onSaveInstanceState skip the destroyed view.
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "SsoWebFragment"

        @JvmStatic
        fun newInstance(uri: Uri?): SsoWebFragment {
            val fragment = SsoWebFragment()
            val args = Bundle()
            args.putParcelable("arg_uri", uri)
            fragment.arguments = args
            return fragment
        }
    }
}
