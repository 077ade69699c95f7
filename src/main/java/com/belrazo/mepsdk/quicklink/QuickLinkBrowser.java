/*
 * Shows a quick link, either a URL or a stored iframe snippet, inside a configured WebView, with a
 * toolbar host label, a progress bar and an overflow popup for back, forward, open in browser,
 * refresh and bookmark. Web permission prompts for camera, microphone and location are queued and
 * run one at a time through a main-thread handler, each gated by the permission helper. A clip
 * mode overlays a rectangle selector, renders the whole page or the selected area to a JPEG plus
 * thumbnail, and hands the files to the presenter, a chat picker, or back to the caller. The
 * presenter reports outcomes through the QuickLinkView callbacks, which show snackbars, alerts,
 * toasts or a spinner.
 */
package com.belrazo.mepsdk.quicklink;

import app.mvp.BaseActivity;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.binder.ui.webclip.RectSelectView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.WebFileChooser;
import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.util.Log;

import app.actionitem.AppEntry;

import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;

import app.branding.BrandingManager;
import app.collab.MepCoreManager;
import org.jsoup.Jsoup;
import app.image.UrlUtil;
import app.proxy.ProxyInfoUtil;
import app.image.BitmapFiles;
import app.image.BitmapUtil;
import app.image.DownloadHelper;
import app.image.FileUtils2;
import app.image.ImePadding;
import app.image.RotationObserver;
import app.image.SnackbarUtils;
import app.image.WebViewUtils;
import app.meet.client.FeatureConfig;
import meet.config.MeetFeatureConfig;
import parcel.ParcelUtils;
import permission.PermissionHelper;
import theme.ThemeColors;
import dialog.AlertDialogBuilder;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Listens to the rectangle overlay during clipping, handles clicks from both the clip popup
 * buttons and the overflow header's back and forward buttons, and receives presenter callbacks as
 * the QuickLinkView.
 */
public class QuickLinkBrowser extends BaseActivity implements RectSelectView.OnRectSelectedListener, View.OnClickListener, QuickLinkView {
    private static final String TAG = "QuickLinkBrowser";

    /**
     * Created at the end of onCreate and set to null in onDestroy, which is why callbacks that may
     * run late check it before use.
     */
    private QuickLinkPresenter controller;
    private LinearProgressIndicator progressBar;
    private MXClipWebView webView;
    private FrameLayout container;
    /**
     * Read from the intent; when empty, a saved clip goes to the chat picker instead of the folder
     * dialog, and the success snackbar gains a View action.
     */
    private String chatId;
    private Folder binderFolder;
    private RectSelectView clipView;
    /**
     * Last rectangle reported by the overlay; its corners may come in either order, so snapArea
     * picks the smaller edges and uses absolute sizes.
     */
    private Rect selectionRect;
    private PopupWindow clipPopup;

    /**
     * Written by saveClipBitmap and read later by onClipTargetSelected or onActivityResult, so
     * both paths must stay set until the chat picker or folder dialog returns.
     */
    private String clipPath;
    private String thumbPath;

    /**
     * Intent extra compared against the web-clip-for-flow action to decide whether a clip is
     * returned to the caller instead of uploaded.
     */
    private String action;
    private AppEntry quickLink;
    /**
     * True while the rectangle overlay is shown; updateScreenOrientation locks the screen whenever
     * it is set.
     */
    private boolean clipping = false;

    private PermissionHelper<AppCompatActivity> permissionHelper;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private WebFileChooser pickerHelper;

    private MaterialToolbar toolbar;
    private ConstraintLayout rootLayout;
    private ListPopupWindow overflowMenu;
    private TextView hostNameView;
    private View menuOverlayView;
    /**
     * The head is the request being handled right now; it stays in the queue while it runs and is
     * removed only by checkNextPermission. The 2 is just an initial capacity, the deque grows as
     * needed.
     */
    private Queue<Runnable> permissionQueue = new ArrayDeque<>(2);
    /**
     * Message 10000 runs the head of the queue without removing it; posting through the main
     * looper lets the WebView callback that queued it return first.
     */
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10000) {
                Runnable r = permissionQueue.peek();
                Log.d(TAG, "handleMessage: retrieve one handler {}", r);
                if (r != null) {
                    r.run();
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so changes to the system auto-rotate
     * setting re-apply the orientation only while the activity is visible.
     */
    private final RotationObserver rotationObserver = new RotationObserver(new Handler()) {
        @Override
        public void onRotationChanged() {
            Log.d(TAG, "onRotationSettingChanged()");
            updateScreenOrientation();
        }
    };

    /**
     * The result launcher is registered here because AndroidX requires registration before the
     * activity reaches the started state; its results go to deliverPickerResult.
     */
    public QuickLinkBrowser() {
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::deliverPickerResult);
    }

    /**
     * Called once from onCreate after the WebView is looked up and before any load, so both
     * clients and the download listener are in place for the first page.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        boolean supportAny = FeatureConfig.isEnabledQ();
        webSettings.setAllowFileAccess(supportAny);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(supportAny);
        webSettings.setAllowUniversalAccessFromFileURLs(supportAny);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);

        // Downloads are not handled by the WebView itself; they go through a permission request
        // and then DownloadHelper.
        webView.setDownloadListener(this::onDownloadRequested);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                updateHostName();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                updateHostName();
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, favicon);
            }

            // Each overload is gated on the SDK level so that one error produces at most one
            // dialog, whichever overload the platform ends up calling.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        // Only errors with a non-empty description are checked; the request URL is
                        // passed on so local pages can be excluded.
                        handleClearTextError(error.getDescription().toString(), request.getUrl());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleClearTextError(description, Uri.parse(failingUrl));
                }
            }

            // Credentials are supplied only when the challenge comes from the configured proxy
            // host; every other HTTP auth challenge is cancelled, so no login prompt appears for
            // sites.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host,
                                                  String realm) {
                if (ProxyInfoUtil.getInstance().getProxy() != null) {
                    if (TextUtils.equals(ProxyInfoUtil.getInstance().getProxy().proxy, host)) {
                        handler.proceed(ProxyInfoUtil.getInstance().getProxy().name, ProxyInfoUtil.getInstance().getProxy().pass);
                        return;
                    }
                }
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                // A null URL is left to the WebView's default handling.
                if (url == null) {
                    return false;
                }
                // Navigating to the current URL is treated as a reload: the cache is cleared
                // first, then the WebView loads it itself.
                if (url.equalsIgnoreCase(view.getUrl())) {
                    // clear cache if try to reload the URL
                    webView.clearCache(true);
                    return false;
                }
                // Web schemes are loaded explicitly into this same WebView and consumed; anything
                // else, such as mailto: or tel:, is passed to handleExternalUrl.
                if (url.startsWith("http:") || url.startsWith("https:") ||
                    url.startsWith("ftp:")) {
                    // Load web URL within WebView
                    view.loadUrl(url, null);
                    return true;
                } else {
                    return handleExternalUrl(view, url);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.ECLAIR)
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Supplies a blank 50x50 poster so video elements always get a non-null bitmap.
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden; any lower value updates it and makes it visible again,
                // which also covers progress reported without a preceding onPageStarted.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams
                fileChooserParams) {
                // Returning true tells the WebView that the file callback is owned here; the
                // chooser opens only after the permission helper runs the callback for request
                // code 20270.
                permissionHelper.requestByCode(QuickLinkBrowser.this,
                    20270, reqCode -> openFileChooser(filePathCallback, fileChooserParams, reqCode));
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: ");
                // A request with no resources is neither granted nor denied and is not queued.
                if (request.getResources().length > 0) {
                    Runnable r = () -> handlePermissionRequest(request);
                    enqueuePermissionRequest(r);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt: ");
                // Geolocation prompts share the same queue as camera and microphone requests, so
                // only one system permission flow runs at a time.
                Runnable r = () -> requestGeolocation(callback, origin);
                enqueuePermissionRequest(r);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // The request code from the permission helper is ignored; the chooser works only from
            // the WebView callback and its parameters.
            private void openFileChooser(ValueCallback filePathCallback, FileChooserParams
                fileChooserParams, int reqMcCode) {
                pickerHelper.openChooser(filePathCallback, fileChooserParams);
            }

            // Scans the requested resources and asks only for the device permissions matching
            // camera and microphone. For resources {VIDEO_CAPTURE, MIDI_SYSEX} the video branch
            // runs and only video is granted; if neither capture kind is present the request is
            // denied and the queue advances at once.
            private void handlePermissionRequest(PermissionRequest request) {
                boolean isVideoRes = false;
                boolean isAudioRes = false;
                for (String res : request.getResources()) {
                    switch (res) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            isVideoRes = true;
                            break;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            isAudioRes = true;
                            break;
                        default:
                            break;
                    }
                }
                Log.d(TAG, "onPermissionRequest: isVideoRes={}, isAudioRes={}",
                    isVideoRes, isAudioRes);
                if (isVideoRes && isAudioRes) {
                    permissionHelper.requestByCode(QuickLinkBrowser.this,
                        20140, reqCode -> grantAudioVideo(request, reqCode));
                } else if (isVideoRes) {
                    permissionHelper.requestByCode(QuickLinkBrowser.this,
                        20210, reqCode -> grantVideo(request, reqCode));
                } else if (isAudioRes) {
                    permissionHelper.requestByCode(QuickLinkBrowser.this,
                        20190, reqCode -> grantAudio(request, reqCode));
                } else {
                    request.deny();
                    checkNextPermission();
                }
            }

            // Advances the queue before granting, then grants only audio capture even if the page
            // asked for more resources.
            private void grantAudio(PermissionRequest request, int reqCode) {
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void grantVideo(PermissionRequest request, int reqCode) {
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }

            // Grants both capture resources in one call, matching the case where the page asked
            // for both.
            private void grantAudioVideo(PermissionRequest request, int reqCode) {
                checkNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void requestGeolocation(GeolocationPermissions.Callback callback, String origin) {
                permissionHelper.requestByCode(QuickLinkBrowser.this,
                    20180, reqCode -> grantGeolocation(callback, origin, reqCode));
            }

            // The queue advances even when the callback is null. invoke with retain false allows
            // this origin now without the WebView remembering the decision, so the page is
            // prompted again on a later request.
            private void grantGeolocation(GeolocationPermissions.Callback callback, String origin, int reqCode) {
                checkNextPermission();
                if (callback == null) {
                    return;
                }
                callback.invoke(origin, true, false);
            }
        });
    }

    /**
     * Only the first entry in an empty queue triggers the handler; later entries wait for
     * checkNextPermission. With two prompts arriving together, the first sees size 1 and runs, the
     * second sees size 2 and waits.
     */
    private void enqueuePermissionRequest(Runnable r) {
        permissionQueue.add(r);
        Log.d(TAG, "addPermissionToQueue: size={}", permissionQueue.size());
        if (permissionQueue.size() == 1) {
            permissionHandler.sendEmptyMessage(10000);
        }
    }

    /**
     * Drops the finished head (poll on an empty queue just returns null) and, if more remain,
     * posts another message so the next request runs on a later loop pass.
     */
    private void checkNextPermission() {
        permissionQueue.poll();
        Log.d(TAG, "checkNextPermission: size={}", permissionQueue.size());
        if (!permissionQueue.isEmpty()) {
            permissionHandler.sendEmptyMessage(10000);
        }
    }

    /**
     * Hands non-web URLs to another app. It returns true in every non-web case, including parse or
     * launch failures, so the WebView never tries to load such a scheme itself.
     */
    private boolean handleExternalUrl(WebView view, String url) {
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
            return false;
        }

        try {
            Intent intent;
            // With URI_INTENT_SCHEME, an intent: URI is decoded into its action, data and extras,
            // while a plain URI such as tel:123 becomes an ACTION_VIEW intent on that data.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            // Ignore the component and selector given by the page.
            intent.setComponent(null);
            intent.setSelector(null);

            // An ActivityNotFoundException here, when no app handles the intent, is only logged.
            startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
        }

        return true;
    }

    /**
     * Shows a non-cancelable dialog only for cleartext-not-permitted errors on non-local URIs;
     * every other error is ignored.
     */
    private void handleClearTextError(String description, Uri uri) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (TextUtils.isEmpty(description) || !description.contains("CLEARTEXT_NOT_PERMITTED")) {
            return;
        }

        if (WebViewUtils.isLocalUri(uri)) {
            return;
        }

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
        String message = getResources().getString(R.string.Unable_To_Load_Msg);
        alertDialogBuilder.setTitle(R.string.Unable_To_Load)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, QuickLinkBrowser::ignoreDialogClick);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * The OK button needs no action beyond closing the dialog.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int which) {

    }


    /**
     * The launcher is registered in the constructor but the chooser is built in onCreate, hence
     * the null check before routing the result.
     */
    private void deliverPickerResult(ActivityResult result) {
        if (null != pickerHelper) {
            pickerHelper.handleResult(result);
        }
    }


    /**
     * If the permission helper is not set yet the download is dropped; otherwise it starts only
     * after the helper calls back for request code 20160.
     */
    private void onDownloadRequested(final String downloadUrl, String userAgent,
                                     String contentDisposition, final String mimeType, long contentLength) {
        if (permissionHelper != null) {
            permissionHelper.requestByCode(this, 20160,
                (reqCode) -> startDownload(mimeType, downloadUrl, reqCode));
        }
    }

    /**
     * Builds the saved name from the URL's file name plus the extension mapped from the MIME type.
     * For a URL ending in report with application/pdf the name is report.pdf; an unknown MIME type
     * adds no extension.
     */
    private void startDownload(String mimeType, String downloadUrl, int reqCode) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = mime.getExtensionFromMimeType(mimeType);
        StringBuffer fileName = new StringBuffer();
        fileName.append(UrlUtil.getFileName(downloadUrl));
        if (!TextUtils.isEmpty(ext)) {
            fileName.append('.');
            fileName.append(ext);
        }
        Log.d(TAG, "onDownloadStart: fileName={}", fileName);

        DownloadHelper.download(this, Uri.parse(downloadUrl), fileName.toString());
    }

    /**
     * Parses the snippet with Jsoup and forces every iframe to fill its container: iframes with a
     * style attribute get width and height rewritten inside the style, the rest get width and
     * height attributes. The returned string is the whole serialized document, including the html
     * and body wrappers Jsoup adds.
     */
    private static String addIframeSizes(final String data) {
        Log.d(TAG, "processIframeAttrs: ");
        Document htmlDoc = Jsoup.parse(data);
        for (Element e : htmlDoc.select("iframe")) {
            if (e.hasAttr("style")) {
                StringBuffer style = buildIframeStyle(e.attr("style"));
                e.attr("style", style.toString().trim());
            } else {
                e.attr("width", "100%");
                e.attr("height", "100%");
            }
        }
        return htmlDoc.toString();
    }

    /**
     * Splits the style on semicolons, then each declaration on a colon plus whitespace; only
     * declarations that split into exactly two parts are kept, with the name lowercased. Width and
     * height are then overwritten. For "Border:0; WIDTH: 300px" the map ends as border 0, width
     * 100%, height 100%; the output order follows the HashMap, not the input.
     */
    private static StringBuffer buildIframeStyle(String style) {
        String[] attrs = style.split(";");
        Map<String, String> attrsMap = new HashMap<>();
        for (String attr : attrs) {
            String k[] = attr.trim().split(":\\s*");
            if (k.length == 2) {
                attrsMap.put(k[0].trim().toLowerCase(Locale.ENGLISH),
                    k[1].trim());
            }
        }
        attrsMap.put("width", "100%");
        attrsMap.put("height", "100%");
        Iterator<Map.Entry<String, String>> it = attrsMap.entrySet().iterator();
        StringBuffer result = new StringBuffer();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            result.append(entry.getKey());
            result.append(": ");
            result.append(entry.getValue());
            result.append("; ");
        }
        return result;
    }

    /**
     * No action is needed when the file-size alert closes.
     */
    private static void onFileSizeDialogDismissed() {

    }

    /**
     * No action is needed when the file-type alert closes.
     */
    private static void onFileTypeDialogDismissed() {

    }

    /**
     * Locks the orientation while clipping or when auto-rotation is off.
     */
    private void updateScreenOrientation() {
        boolean isRotationOn = AndroidUtils.isAutoRotateOn(this);

        Log.d(TAG, "setScreenOrientation(), isRotationOn={}, mIsClipping={}",
            isRotationOn, clipping);
        if (clipping || !isRotationOn) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            // With auto-rotate on and no clip in progress, AndroidUtils decides between a locked
            // orientation and following the sensor.
            if (AndroidUtils.shouldLockOrientation(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Builds a File2 from the link key and object id and treats an empty bookmark id as needing a
     * pin; the presenter's result comes back through onPinStatusChanged.
     */
    private void toggleBookmark() {
        File2 file = new File2();
        file.setId(quickLink.getKey());
        file.setObjectId(quickLink.getObjectId());
        boolean isPin = TextUtils.isEmpty(file.getBookmarkId());
        controller.updatePinStatus("file", quickLink.getObjectId(), isPin, quickLink.getKey());
    }

    /**
     * Runs from the snackbar View action: passes the board id to the presenter's deleteQuickLink
     * and finishes the activity whether or not a presenter is attached.
     */
    private void onClipViewClicked(Board board, View v) {
        if (controller != null) {
            controller.deleteQuickLink(board.getId());
        }

        finish();
    }

    /**
     * Builds a fresh popup on each tap. Back and forward are enabled from the WebView history and
     * greyed with the branding filter when disabled; ids 1000 to 1002 come back through
     * MenuAdapter.getItemId to onOverflowItemClick.
     */
    private void showOverflowMenu(View v) {
        View topMenu = getLayoutInflater().inflate(R.layout.quick_link_menu_top, null);
        ImageButton backButton = topMenu.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        backButton.setEnabled(webView.canGoBack());
        backButton.setColorFilter(backButton.isEnabled() ? null : BrandingManager.getInstance().getDefaultColorFilter());
        ImageButton forwardButton = topMenu.findViewById(R.id.btn_forward);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(webView.canGoForward());
        forwardButton.setColorFilter(forwardButton.isEnabled() ? null : BrandingManager.getInstance().getDefaultColorFilter());
        overflowMenu = new ListPopupWindow(this);
        overflowMenu.setOnItemClickListener(this::onOverflowItemClick);
        overflowMenu.setOnDismissListener(() -> removeOverflowHeader(topMenu));
        List<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(R.string.open_in_browser, 1000));
        items.add(new MenuItem2(R.string.refresh_quick_link, 1001));
        // The bookmark entry appears only when the link has an object id, and the taller 244dp
        // height is chosen in that same case to fit the extra row.
        if (quickLink != null && !TextUtils.isEmpty(quickLink.getObjectId())) {
            File2 file = new File2();
            file.setId(quickLink.getKey());
            file.setObjectId(quickLink.getObjectId());
            boolean isPin = TextUtils.isEmpty(file.getBookmarkId());
            if (isPin) {
                items.add(new MenuItem2(R.string.Bookmark, 1002));
            } else {
                items.add(new MenuItem2(R.string.Remove_bookmark, 1002));
            }
        }
        overflowMenu.setAnchorView(v);
        overflowMenu.setWidth(UIDeviceHelper.dip2px(this, 164.0F));
        if (quickLink != null && !TextUtils.isEmpty(quickLink.getObjectId())) {
            overflowMenu.setHeight(UIDeviceHelper.dip2px(this, 244.0F));
        } else {
            overflowMenu.setHeight(UIDeviceHelper.dip2px(this, 184.0F));
        }
        overflowMenu.setDropDownGravity(Gravity.END);
        overflowMenu.setModal(true);
        overflowMenu.show();
        // The list view exists only after show(), so the header is attached afterwards and the
        // adapter set last.
        overflowMenu.getListView().addHeaderView(topMenu, null, true);

        MenuAdapter adapter = new MenuAdapter(items);
        overflowMenu.setAdapter(adapter);
    }

    /**
     * Runs on dismiss to detach this popup's header from its list.
     */
    private void removeOverflowHeader(View topMenu) {
        overflowMenu.getListView().removeHeaderView(topMenu);
    }

    /**
     * Open and refresh dismiss the popup themselves; the bookmark branch dismisses it here after
     * starting the presenter call.
     */
    private void onOverflowItemClick(AdapterView parent, View view, int position, long id) {
        if (id == 1000) {
            openInBrowser();
        } else if (id == 1001) {
            reloadPage();
        } else if (id == 1002) {
            toggleBookmark();
            overflowMenu.dismiss();
        }
    }

    /**
     * Opens the link's original URL in an outside app, not the page currently shown.
     */
    private void openInBrowser() {
        dismissOverflowMenu();
        if (!TextUtils.isEmpty(quickLink.getUrl())) {
            UIDeviceHelper.openUri(this, Uri.parse(quickLink.getUrl()));
        }
    }

    private void reloadPage() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.reload();
        }
    }

    private void goForwardInWebView() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.goForward();
        }
    }

    private void goBackInWebView() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.goBack();
        }
    }

    private void dismissOverflowMenu() {
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }
    }

    /**
     * Implement RectSelectView.OnRectSelectedListener
     */

    @Override
    public void onSelectStart() {
        // Hides the action popup while a new rectangle is being drawn; onRectSelected shows a new
        // one when the drag ends.
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
    }

    @Override
    public void onRectSelected(Rect rect) {
        // A new popup is built for every selection and measured with UNSPECIFIED specs to know its
        // size before placing it. With left 100, right 500 and a control 200 wide, x is (600 -
        // 200) / 2 = 200, centered over the rectangle; y sits half a handle above the top and is
        // never less than half the control height.
        selectionRect = rect;

        // update the clip popup menu
        View content = getLayoutInflater().inflate(R.layout.popup_clip_control, null);
        clipPopup = new PopupWindow(this);
        clipPopup.setContentView(content);
        clipPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        clipPopup.setOutsideTouchable(false);
        // Not focusable and not outside-touchable, so touches outside the popup still reach the
        // selector and the page.
        clipPopup.setFocusable(false);

        int clipControlWidth;
        int clipControlHeight;

        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
            .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        clipControlWidth = content.getMeasuredWidth();
        clipControlHeight = content.getMeasuredHeight();

        int offsetX = (rect.right + rect.left - clipControlWidth) / 2;
        int offsetY = rect.top - clipView.ballHeight / 2;
        if (offsetY < clipControlHeight / 2)
            offsetY = clipControlHeight / 2;
        clipPopup.showAtLocation(webView, Gravity.LEFT | Gravity.TOP, offsetX, offsetY);
        content.findViewById(R.id.btnSnapArea).setOnClickListener(this);
        content.findViewById(R.id.btnSnapPage).setOnClickListener(this);
        content.findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSnapArea) {
            snapArea();
            dismissClipMenu();
        } else if (view.getId() == R.id.btnSnapPage) {
            Log.d(TAG, "Snap Page");
            // Snap Page saves the full rendered page, not just the visible part.
            Bitmap webImage = captureWebView(webView);
            if (webImage != null) {
                saveClipBitmap(webImage);
            }
            dismissClipMenu();
        } else if (view.getId() == R.id.btnCancel) {
            dismissClipMenu();
        } else if (view.getId() == R.id.btn_back) {
            goBackInWebView();
        } else if (view.getId() == R.id.btn_forward) {
            goForwardInWebView();
        }
    }

    /**
     * Renders the full page into one bitmap by scrolling bottom-up in viewport-sized strips,
     * clipping the canvas to each strip, then restores the original scroll. With a 2500px page and
     * a 1000px view the strips start at 1500, 500 and 0; the last overlaps rows 500 to 1000.
     */
    private Bitmap captureWebView(WebView view) {
        int currentScrollY = view.getScrollY();
        // Content height is in CSS pixels, so it is multiplied by the scale to get view pixels;
        // zero height or width falls back to the screen size.
        int webpageHeight = (int) (view.getContentHeight() * view.getScale());
        if (webpageHeight == 0) {
            webpageHeight = AndroidUtils.getScreenSize(this)[0];
        }
        int webpageWidth = view.getWidth() == 0 ? AndroidUtils.getScreenSize(this)[1] : view.getWidth();
        int visibleHeight = view.getHeight();

        Bitmap wholeImage = Bitmap.createBitmap(webpageWidth, webpageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wholeImage);
        int yCurrent = webpageHeight;
        int yOffset;
        while (yCurrent > 0) {
            if (yCurrent < visibleHeight) {
                yOffset = 0;
            } else {
                yOffset = yCurrent - visibleHeight;
            }
            canvas.save();
            canvas.clipRect(0, yOffset, webpageWidth, yOffset + visibleHeight);
            view.scrollTo(0, yOffset);
            view.draw(canvas);
            canvas.restore();
            yCurrent = yOffset;
        }

        view.scrollTo(0, currentScrollY);
        return wholeImage;
    }

    /**
     * Converts the selection to page-bitmap coordinates by subtracting the WebView's left edge and
     * adding its current scroll. With top 300 and scrollY 1200, startY is 1500. If the area falls
     * outside the page bitmap, createBitmap throws and a white bitmap of the same size is saved
     * instead.
     */
    private void snapArea() {
        Log.d(TAG, "Snap Area");

        Bitmap webImage = captureWebView(webView);
        int startX = selectionRect.left - webView.getLeft();
        if (selectionRect.left > selectionRect.right)
            startX = selectionRect.right - webView.getLeft();
        int startY = selectionRect.top + webView.getScrollY();
        if (selectionRect.top > selectionRect.bottom)
            startY = selectionRect.bottom + webView.getScrollY();

        Bitmap clipImage;
        try {
            clipImage = Bitmap.createBitmap(webImage,
                startX, startY, Math.abs(selectionRect.width()),
                Math.abs(selectionRect.height()));
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onClick: error={}", e.getMessage());
            clipImage = Bitmap.createBitmap(Math.abs(selectionRect.width()),
                Math.abs(selectionRect.height()), Bitmap.Config.ARGB_8888);
            clipImage.eraseColor(Color.WHITE);
        }
        Log.d(TAG, "onClick: save bitmap");
        saveClipBitmap(clipImage);
        Log.d(TAG, "onClick: recycle source image");
        // The full-page bitmap is recycled only after the cropped copy has been saved.
        webImage.recycle();
    }

    /**
     * Saves the clip as a JPEG named from the current date and time, using the device's 12 or 24
     * hour flags, plus a scaled thumbnail. If either path is empty it shows an error toast and
     * returns without recycling or routing.
     */
    private void saveClipBitmap(Bitmap clipImage) {
        int flags = DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_SHOW_TIME |
            DateUtils.FORMAT_SHOW_YEAR |
            DateUtils.FORMAT_ABBREV_ALL;
        flags |= AndroidUtils.getTimeFormatFlags(this);
        String title = DateUtils.formatDateTime(this, System.currentTimeMillis(), flags);
        clipPath = BitmapFiles.saveBitmapToFile(clipImage, false, Bitmap.CompressFormat.JPEG, BitmapUtil.createJpegFile(title));
        thumbPath = BitmapFiles.saveScaledBitmap(clipImage, 0, BitmapUtil.createJpegFile("Thumb_" + DateUtils.formatDateTime(this, System.currentTimeMillis(), flags)));
        if (TextUtils.isEmpty(clipPath) || TextUtils.isEmpty(thumbPath)) {
            Log.e(TAG, "Can't process the bitmap for web clip.");
            Toast.makeText(this, R.string.Error, Toast.LENGTH_LONG).show();
            return;
        }

        clipImage.recycle();

        // With no chat, the chat picker result (request 100) continues the upload in
        // onActivityResult; with the flow action the path is returned to the caller; otherwise the
        // folder dialog leads to onClipTargetSelected.
        if (TextUtils.isEmpty(chatId)) {
            pickChat();
        } else {
            if ("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(action)) {
                Intent result = new Intent();
                result.putExtra("web_clip_path", clipPath);
                setResult(RESULT_OK, result);
                finish();
            } else {
                if (controller != null) {
                    AndroidUtils.showSaveToFolderDialog(this, true,
                        buildWebClipRequest(), binderFolder,
                        this::onClipTargetSelected);
                }
            }
        }
    }

    /**
     * Dialog and status are not read; the image size is read back from the saved file and the clip
     * is created with no binder, only the chosen folder.
     */
    private void onClipTargetSelected(DialogInterface di, int status) {
        Pair<Integer, Integer> pair = BitmapUtil.getImageSize(clipPath);
        controller.createQuickLink(null, binderFolder,
            clipPath, null, pair.first, pair.second, thumbPath, null);
    }

    /**
     * Wraps the current chat id in a Board so the folder dialog can list that chat's folders.
     */
    private UserBinder buildWebClipRequest() {
        Board board = new Board();
        board.setBoardId(chatId);
        return board.getUserBoard();
    }

    /**
     * Acts as a toggle: with the action popup showing it leaves clip mode; otherwise it clears any
     * leftover overlay, covers the container with a new selector bounded to the WebView's
     * rectangle, and locks orientation.
     */
    private void showClipMode() {
        if (clipPopup != null && clipPopup.isShowing()) {
            dismissClipMenu();
        } else {
            hideClipUi();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
            clipView = new RectSelectView(this);
            container.addView(clipView, lp);
            clipView.setOnRectSelectedListener(this);
            Rect bound = new Rect(webView.getLeft(), webView.getTop(),
                webView.getRight(), webView.getBottom());
            clipView.setBounds(bound);
            clipView.show();
            clipping = true;
            updateScreenOrientation();
        }
    }

    /**
     * Request code 100 is the one matched in onActivityResult to finish uploading the clip.
     */
    private void pickChat() {
        startActivityForResult(SelectChatActivity.createIntent(this, true), 100);
    }

    /**
     * The View action is added only when the clip went to a picked chat (no chatId) and the
     * presenter returned a board.
     */
    @Override
    public void onLinkCreated(Board board) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackBarPlacement),
            R.string.Screenshot_sent, Snackbar.LENGTH_LONG)
            .addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {

                }
            });
        if (TextUtils.isEmpty(chatId) && board != null) {
            snackbar.setActionTextColor(ThemeColors.getColor(this, R.attr.colorPrimary, 0));
            snackbar.setAction(R.string.View, (view) -> onClipViewClicked(board, view));
        }

        snackbar.show();
    }

    /**
     * The alert text includes the configured maximum file size, formatted by FileUtils2.
     */
    @Override
    public void onInvalidBinder() {
        String fileSize = FileUtils2.formatSize(MeetFeatureConfig.getConfig().getMaxFileSize());
        MXAlertDialog.showAlert(this, getString(R.string.file_size_not_allowed, fileSize),
            () -> onFileSizeDialogDismissed());
    }

    @Override
    public void onNoPermission() {
        MXAlertDialog.showAlert(this, getString(R.string.file_type_not_allowed),
            () -> onFileTypeDialogDismissed());
    }

    @Override
    public void onPinStatusChanged(boolean added) {
        SnackbarUtils.show(rootLayout, added ? R.string.Bookmark_added : R.string.Bookmark_removed, 0);
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinner(this);
    }

    @Override
    public void hideFloatingView() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 100 is the chat picker; the chosen chat is converted to a UserBinder and the clip
        // saved earlier in clipPath and thumbPath is uploaded there.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && intent != null) {
                    UserBinderVO vo = (UserBinderVO) ParcelUtils.fromParcelable(
                        intent.getParcelableExtra("data"));
                    if (vo != null && controller != null) {
                        Pair<Integer, Integer> pair = BitmapUtil.getImageSize(clipPath);
                        controller.createQuickLink(vo.toUserBinder(), binderFolder,
                            clipPath, null, pair.first, pair.second, thumbPath, null);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected boolean shouldApplyWindowInsets() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d(TAG, "onConfigurationChanged()");
    }

    /**
     * Order matters: the permission and chooser helpers are created before configureWebView
     * because its callbacks use them, and the WebView is configured before the intent's content is
     * loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.wl_activity_quicklink_browser);
        updateScreenOrientation();
        permissionHelper = PermissionHelper.newHelper(this);
        pickerHelper = new WebFileChooser(activityResultLauncher);
        rootLayout = findViewById(R.id.root);
        View appBarLayout = findViewById(R.id.app_bar_layout);
        ImePadding.applyTopInset(appBarLayout);
        ImePadding.applyBottomInset(rootLayout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        hostNameView = findViewById(R.id.tv_quick_links_title);
        progressBar = findViewById(R.id.progress);
        container = findViewById(R.id.container);
        webView = findViewById(R.id.browser);
        configureWebView();

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getStringExtra("action");
            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.fromParcelable(
                intent.getParcelableExtra("folder"));
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            }
            chatId = intent.getStringExtra("chatId");
            // The link comes from the data extra; a URL takes priority, and the iframe code is
            // used only when the URL is empty.
            quickLink = intent.getParcelableExtra("data");
            String jwtToken = intent.getStringExtra("jwt");
            Log.i(TAG, "onCreate: link={}", quickLink);
            if (quickLink != null) {
                if (!TextUtils.isEmpty(quickLink.getUrl())) {
                    setTitle(quickLink.getUrl());
                    // With a JWT the cache is cleared and the token is POSTed as the form body
                    // t=<token>, UTF-8 encoded; without one the URL is loaded through the
                    // safe-browsing helper.
                    if (!TextUtils.isEmpty(jwtToken)) {
                        // clear cache with jwt token
                        webView.clearCache(true);
                        String postData = String.format("t=%s", jwtToken);
                        webView.postUrl(quickLink.getUrl(), postData.getBytes(StandardCharsets.UTF_8));
                    } else {
                        WebViewUtils.loadUrlWithSafeBrowsing(webView, getApplicationContext(), quickLink.getUrl());
                    }
                } else {
                    String data = quickLink.getIframeCode();
                    if (!TextUtils.isEmpty(data)) {
                        if (!TextUtils.isEmpty(quickLink.getName())) {
                            setTitle(quickLink.getName());
                        }
                        String iframeData = addIframeSizes(data);
                        // Base64 encoding means loadData needs no percent-escaping of # or % in
                        // the HTML.
                        String encoded = Base64.encodeToString(iframeData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        webView.loadData(encoded, "text/html; charset=utf-8", "base64");
                    }
                }
            }

        }

        // The presenter is created last and given the chat id before attaching this view.
        controller = new QuickLinkPresenterImpl();
        controller.setData(chatId);
        controller.attachView(this);
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is nothing to
     * go back to.
     */
    @Override
    public void handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.handleBackPressed();
        }
    }

    /**
     * The clip item is shown only when a board manager exists, adding files is allowed and
     * showScreenshot is 0; with no board manager its XML visibility stays as it is. The overflow
     * item's action view opens the custom popup anchored to itself.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quicklink_browser, menu);
        final MenuItem itemClip = menu.findItem(R.id.menu_item_clip);
        if (MepCoreManager.getInstance().getBoardManager() != null) {
            boolean enableClip = MeetFeatureConfig.canAddFile() &&
                quickLink != null && quickLink.getShowScreenshot() == 0;
            itemClip.setVisible(enableClip);
        }

        final MenuItem overflowButton = menu.findItem(R.id.menu_item_overlay);
        menuOverlayView = overflowButton.getActionView();
        if (menuOverlayView != null) {
            menuOverlayView.setOnClickListener(this::showOverflowMenu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_clip) {
            showClipMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pending queue messages are removed so no queued permission request runs after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        pickerHelper.clear();
        if (webView != null) {
            webView.destroy();
        }
        if (controller != null) {
            controller.detachView();
            controller = null;
        }
        if (null != permissionHandler) {
            permissionHandler.removeCallbacksAndMessages(null);
        }
        ProgressHudManager.dismissIfOwner(this);
        super.onDestroy();
    }

    /**
     * Dismisses both popups so neither outlives the window, and lets the presenter release its
     * resources.
     */
    @Override
    public void onDetachedFromWindow() {
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }
        if (controller != null) {
            controller.destroy();
        }
        super.onDetachedFromWindow();
    }

    /**
     * hideClipUi already dismisses the popup, so the check that follows only matters if that
     * changes.
     */
    private void dismissClipMenu() {
        hideClipUi();

        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
    }

    /**
     * Removes the overlay, clears the clipping flag and re-applies orientation so the screen can
     * rotate again.
     */
    private void hideClipUi() {
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }

        if (clipView != null) {
            container.removeView(clipView);
            clipView = null;
        }

        clipping = false;
        updateScreenOrientation();
    }

    /**
     * Any denied permission drops the head of the web-permission queue so later prompts can run;
     * grants advance it through the grant methods instead. An empty results array leaves the queue
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                checkNextPermission();
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        rotationObserver.register(getContentResolver());
    }

    @Override
    protected void onStop() {
        super.onStop();
        rotationObserver.unregister(getContentResolver());
    }

    private void onNavigationClicked(View v) {
        finish();
    }

    /**
     * Shows only the host of the current URL. For iframe links the page is a data: URL, which
     * java.net.URL rejects, so the link name is shown instead.
     */
    private void updateHostName() {
        if (webView != null) {
            String url = webView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    URL u = new URL(url);
                    if (!TextUtils.isEmpty(u.getHost())) {
                        hostNameView.setText(u.getHost());
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "updateHostName: invalid URL!");
                    if (quickLink != null && !TextUtils.isEmpty(quickLink.getIframeCode())) {
                        hostNameView.setText(quickLink.getName());
                    }
                }
            }
        }

    }

    /**
     * A context that is an Application has no task of its own, so NEW_TASK is needed to start the
     * activity from it; only the data extra is set here.
     */
    public static Intent createIntent(Context context, AppEntry quickLink) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", quickLink);
        return intent;
    }

    /**
     * Pairs a string resource with the id that MenuAdapter reports as the row's item id.
     */
    public class MenuItem2 {
        int labelRes;
        int itemId;

        public MenuItem2(int labelRes, int id) {
            this.labelRes = labelRes;
            this.itemId = id;
        }
    }

    /**
     * Backs the overflow list with MenuItem2 rows and reuses row views through a ViewHolder.
     */
    private class MenuAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView nameView;
        }

        private List<MenuItem2> items;

        public MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the stored id lets onOverflowItemClick dispatch on 1000 to 1002 instead of
            // on list positions.
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the row's own layout params from XML are not
                // applied.
                convertView = getLayoutInflater().inflate(R.layout.quick_link_menu_item, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.menu_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (viewHolder.nameView != null) {
                viewHolder.nameView.setText(items.get(position).labelRes);
            }

            return convertView;
        }
    }
}
