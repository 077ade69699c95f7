/*
 * Shows an app entry's web page in a WebView, with a toolbar title, a progress bar, file uploads
 * and history-aware back. The entry and the show-title choice travel as intent extras. onCreate
 * wires the toolbar, the file chooser's activity-result launcher and the WebView clients, and only
 * then loads the page, or closes the screen when the entry has no URL. WebFileChooser links the
 * page's file request (openChooser) to the picked result (handleResult).
 */
package com.belrazo.mepsdk.browser;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.nio.charset.StandardCharsets;

import app.actionitem.AppEntry;
import app.mvp.MxActivity;

/**
 * The in-app browser: shows an app entry's web page (GET, or POST with the entry's post data),
 * with its name as the title. File inputs of the page open the WebFileChooser; back goes back in
 * the page's history first.
 */
public class BrowserActivity extends MxActivity {
    private static final String TAG = "BrowserActivity";

    private WebView webView;
    private WebFileChooser fileChooser;

    public static Intent createIntent(Context context, AppEntry entry) {
        return createIntent(context, entry, true);
    }

    /**
     * showTitle false leaves the toolbar without the entry's name.
     */
    public static Intent createIntent(Context context, AppEntry entry, boolean showTitle) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // A start from an Application context has no task to join, so Android needs
        // FLAG_ACTIVITY_NEW_TASK there.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("app_entry", entry);
        intent.putExtra("show_title", showTitle);
        return intent;
    }

    public static Intent getStartIntent(Context context, AppEntry entry) {
        return createIntent(context, entry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_browser);
        AppEntry entry = getIntent().getParcelableExtra("app_entry");
        Toolbar toolbar = findViewById(R.id.browser_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The entry's name wins as the title. A missing extra counts as true, matching the default
        // of the two-argument createIntent.
        if (entry != null && getIntent().getBooleanExtra("show_title", true)) {
            toolbar.setTitle(entry.getName());
        }
        ProgressBar progress = findViewById(R.id.browser_progress);
        // registerForActivityResult has to run before the activity is started, hence its place
        // here. The lambda reads fileChooser only when a result arrives, by which time the next
        // line has set it.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> fileChooser.handleResult(result));
        fileChooser = new WebFileChooser(launcher);

        webView = findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // Hidden once loading reaches 100, and shown again when a new load reports less.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title fills in only when the toolbar has none, for example when
                // the entry's name is empty, and never when titles are turned off.
                if (TextUtils.isEmpty(toolbar.getTitle()) && getIntent().getBooleanExtra("show_title", true)) {
                    toolbar.setTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                fileChooser.openChooser(filePathCallback, params);
                // Returning true tells the WebView that the callback will be answered, here by the
                // chooser once a result comes back.
                return true;
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        if (entry == null || TextUtils.isEmpty(entry.getUrl())) {
            Log.w(TAG, "onCreate: no page to show");
            finish();
            return;
        }
        // Any method other than POST, null included, loads with GET. A POST without post data
        // sends an empty UTF-8 body.
        if ("POST".equalsIgnoreCase(entry.getHttpMethod())) {
            String data = entry.getPostData() != null ? entry.getPostData() : "";
            webView.postUrl(entry.getUrl(), data.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(entry.getUrl());
        }
    }

    @Override
    protected void onDestroy() {
        if (fileChooser != null) {
            fileChooser.clear();
        }
        if (webView != null) {
            // Destroying the WebView releases its page and native resources when the screen goes
            // away.
            webView.destroy();
        }
        super.onDestroy();
    }
}
