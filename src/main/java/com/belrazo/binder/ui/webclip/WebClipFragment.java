/*
 * Runs an in-app browser from which the user either bookmarks the current page or clips a
 * screenshot of a dragged rectangle or of the whole page. The static launchers pack a folder, a
 * user binder or an action type into the arguments. onCreate unpacks them and builds the
 * presenter, and onCreateView wires the WebView, its clients and the toolbar buttons, then reloads
 * the last saved URL. The clip button lays a RectSelectView over the page, and each finished drag
 * opens a popup whose buttons come back through onClick to captureWebView and saveCapturedBitmap.
 * The overlay, the popup and the last rectangle are shared fields that these steps create, read
 * and clear in turn.
 */
package com.belrazo.binder.ui.webclip;

import parcel.ParcelUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.core2.ApplicationDelegate;
import app.image.BitmapFiles;
import app.image.BitmapUtil;
import app.image.SoftKeyboardListener;
import app.image.WebViewUtils;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import app.proxy.ProxyInfoUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import java.net.URISyntaxException;

/**
 * Serves as the click handler for both the toolbar buttons and the clip popup's buttons, and as
 * the selection listener for the overlay it adds in showClipSelection.
 */
public class WebClipFragment extends MxPresenterFragment<WebClipView> implements View.OnClickListener, RectSelectView.OnRectSelectedListener {
    private static final String TAG = WebClipFragment.class.getSimpleName();

    /**
     * Argument keys shared by the launchers and the readers below; only startWebClipForResult sets
     * the action type, and only startWebClip sets the two value objects.
     */
    private static final String ARG_BINDER_FOLDER = "BinderFolderVO";
    private static final String ARG_USER_BINDER = "UserBinderVO";
    private static final String ARG_ACTION_TYPE = "action_type";

    /**
     * Created in onCreate; the confirm callbacks still null-check it before calling it.
     */
    private WebClipView presenter;
    /**
     * Target folder for bookmarks and clips; it stays null when the caller passed none, as in
     * startWebClipForResult.
     */
    private Folder binderFolder = null;
    private MXClipWebView webView;
    private EditText addressBar;
    private ImageView clipButton, bookmarkButton;
    private ImageButton backButton, forwardButton, refreshButton;
    private ProgressBar progressBar;
    private SoftKeyboardListener keyboardWatcher;
    private ViewGroup contentContainer;
    private FrameLayout frameLayout;
    /**
     * Exists only while the selection overlay is on screen; dismissClipSelection removes it and
     * sets it back to null.
     */
    private RectSelectView selectionView;
    /**
     * Rebuilt on every finished selection, so this always points at the newest popup.
     */
    private PopupWindow controlPopup;
    /**
     * Last rectangle reported by the overlay, in the coordinates of the overlay's parent; only the
     * snap-area branch of onClick reads it.
     */
    private Rect selectionRect;

    /**
     * Each non-null model is copied into a value object and wrapped so it can travel in the
     * bundle; a null model is just left out, and onCreate treats the missing key as no folder or
     * binder.
     */
    public static void startWebClip(UserBinder userBinder, Folder binderFolder) {
        Bundle args = new Bundle();
        if (binderFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(binderFolder);
            args.putParcelable(ARG_BINDER_FOLDER, ParcelUtils.wrap(binderFolderVO));
        }
        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            args.putParcelable(ARG_USER_BINDER, ParcelUtils.wrap(userBinderVO));
        }
        UIDeviceHelper.launchActivity(ApplicationDelegate.getContext(), Navigator.getActivityClass(9), WebClipFragment.class.getName(), args);
    }

    /**
     * Passes only the action type, so the folder and user binder stay null; the caller gets back
     * either a clip path or a URL extra, see saveCapturedBitmap and the bookmark branch of
     * onClick.
     */
    public static void startWebClipForResult(Fragment fragment, int requestCode, String actionType) {
        Bundle args = new Bundle();
        args.putString(ARG_ACTION_TYPE, actionType);
        UIDeviceHelper.launchFromFragment(ApplicationDelegate.getContext(), fragment, requestCode, Navigator.getActivityClass(9), WebClipFragment.class.getName(), args, "WebClipFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used only to seed the presenter; getUserBinder reads the arguments again later instead
        // of keeping this value.
        UserBinder userBinder = null;
        if (getArguments() != null) {
            BinderFolderVO binderFolderVO = ParcelUtils.unwrap(getArguments().getParcelable(ARG_BINDER_FOLDER));
            if (binderFolderVO != null) {
                this.binderFolder = binderFolderVO.toBinderFolder();
            }

            UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable(ARG_USER_BINDER));
            if (userBinderVO != null) {
                userBinder = userBinderVO.toUserBinder();
            }
        }

        // The presenter exists before any view or click handler is set up; setData gets null when
        // no binder argument was supplied.
        presenter = new WebClipPresenter();
        presenter.setData(userBinder);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webclip, container, false);
        webView = rootView.findViewById(R.id.webview);
        contentContainer = (ViewGroup) rootView;
        progressBar = rootView.findViewById(R.id.progressBar);
        clipButton = rootView.findViewById(R.id.btnClip);
        bookmarkButton = rootView.findViewById(R.id.btnBookmark);
        backButton = rootView.findViewById(R.id.btnBack);
        forwardButton = rootView.findViewById(R.id.btnForward);
        refreshButton = rootView.findViewById(R.id.btnRefresh);
        addressBar = rootView.findViewById(R.id.txtAddress);
        frameLayout = rootView.findViewById(R.id.clipFrameLayout);

        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // Stays disabled until a page finishes loading or the user submits an address, so that a
        // bookmark always has a URL to save.
        setButtonEnabled(bookmarkButton, false);

        // Cookies, third-party ones included, are enabled for this WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished, url={}, webView url={}", url, webView.getUrl());
                // Re-enables bookmarking and puts the final URL, after any redirects, into the
                // address bar.
                setButtonEnabled(bookmarkButton, true);
                addressBar.setText(url);
                AndroidUtils.hideSoftKeyboard2(addressBar.getContext(), addressBar);
                // Only web schemes are saved as the last URL, so a page such as about:blank is
                // never restored on the next launch.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    ConfigPrefs.putString("WEB_CLIP_LAST_URL", url);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted(), url={}, webView url={}", url, webView.getUrl());
                // Shows the URL as soon as navigation begins, before onPageFinished overwrites it
                // with the settled one.
                addressBar.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The SDK checks in the two overloads let each error reach handleLoadError through
                // only one of them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        // The newer callback also gives the failing request's URL, which
                        // handleLoadError checks for being local.
                        handleLoadError(error.getDescription().toString(), request.getUrl());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int error, String description, String url) {
                super.onReceivedError(view, error, description, url);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleLoadError(description, Uri.parse(url));
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Proxy credentials are supplied only when the challenging host matches the
                // configured proxy host; other auth requests are cancelled.
                if (ProxyInfoUtil.getInstance().getProxy() != null &&
                        TextUtils.equals(ProxyInfoUtil.getInstance().getProxy().proxy, host)) {
                    handler.proceed(ProxyInfoUtil.getInstance().getProxy().name, ProxyInfoUtil.getInstance().getProxy().pass);
                } else {
                    handler.cancel();
                }
            }

            // Null lets the WebView handle it. The current URL, compared ignoring case, clears the
            // cache including disk files and then loads normally. Web schemes are loaded in this
            // WebView explicitly, and true is returned. Any other scheme, for example tel:, goes
            // to openExternalUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                if (url == null) {
                    return false;
                }
                if (url.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                }
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return openExternalUrl(view, url);
                }
            }
        });

        // Drives the progress bar and hosts full-screen custom views such as video.
        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;
            private CustomViewCallback customViewCallback;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar hides at 100; any other value, for example 40, sets the bar to 40 and
                // makes it visible if it was hidden.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView...");
                super.onShowCustomView(view, callback);
                // While a custom view is showing, a second request is refused at once through its
                // own callback, so the container holds at most one custom view.
                if (customViewCallback != null) {
                    callback.onCustomViewHidden();
                }
                else {
                    customView = view;
                    // The custom view is laid over the fragment's root at full size, covering the
                    // browser until onHideCustomView removes it.
                    contentContainer.addView(view, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    customViewCallback = callback;
                }
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView...");
                super.onHideCustomView();
                // Removes the view first, then tells the callback and clears both fields, so a
                // later onShowCustomView is accepted again.
                if (customView != null) {
                    contentContainer.removeView(customView);
                    customView = null;
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // Returns a blank 50 by 50 bitmap to use as the poster.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }
        });

        // The empty default means nothing loads on a first run, and the page stays blank until the
        // user types an address.
        String url = ConfigPrefs.getString("WEB_CLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(url)) {
            addressBar.setText(url);
            Log.d(TAG, "onCreateView, load saveUrl={}", url);
            WebViewUtils.loadUrlWithSafeBrowsing(webView, requireContext(), url);
        }

        // Any editor action in the address bar, such as Enter or the IME's Go, loads the typed
        // text.
        addressBar.setOnEditorActionListener((v1, actionId, event) -> onEditorAction(v1, actionId, event));

        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hides the clip and bookmark buttons while the soft keyboard is up and shows them again
        // when it closes; onDestroyView detaches this watcher.
        keyboardWatcher = SoftKeyboardListener.attach(getHostActivity(), new SoftKeyboardListener.KeyboardCallback() {
            @Override
            public void onKeyboardShow2(int softKeyboardHeight) {
                clipButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHide2(int softKeyboardHeight) {
                clipButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed here, after onDestroyView has already detached the keyboard
        // watcher and dismissed the popup.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardWatcher != null) {
            keyboardWatcher.detach();
        }
        // Dismisses a visible popup so its window does not outlive the view it was shown over.
        if (controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_webclip);
        // The toolbar's navigation icon goes through the activity's back dispatcher, the same path
        // as the system back key.
        toolbar.setNavigationOnClickListener(v -> onBackNavigationClick(v));
    }

    private void onBackNavigationClick(View view) {
        if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Returns false for web schemes so the WebView loads them itself; the "http" prefix also
     * covers "https". Every other URL returns true, even when parsing or launching fails, so the
     * WebView never tries to load it.
     */
    private boolean openExternalUrl(WebView view, String url) {
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp"))
            return false;

        // Otherwise allow the OS to handle it
        try {
            // With URI_INTENT_SCHEME an intent: URI yields the intent it describes, and any other
            // URI becomes a view intent carrying that URI as its data.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // The browsable category, together with the cleared component and selector, lets the
            // system choose the target from the intent's action, data and categories rather than a
            // component named in the URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            getContext().startActivity(intent);
        } catch (URISyntaxException use) {
            Log.e(TAG, "URISyntaxException: " + use.getLocalizedMessage());
        } catch (ActivityNotFoundException anf) {
            Log.e(TAG, "ActivityNotFoundException: " + anf.getLocalizedMessage());
        }
        return true;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url = v.getText().toString();
        if (!url.toLowerCase().trim().startsWith("http")) {
            url = "https://" + url;
        }

        Log.d(TAG, "onCreateView, onEditorAction, loadUrl={}", url);
        setButtonEnabled(bookmarkButton, true);
        WebViewUtils.loadUrlWithSafeBrowsing(webView, requireContext(), url);
        AndroidUtils.hideSoftKeyboard2(v.getContext(), v);
        return true;
    }

    /**
     * Only a description containing CLEARTEXT_NOT_PERMITTED, the WebView's error when plain-text
     * traffic is blocked, leads to a dialog, and only for a non-local URL; every other error is
     * just logged.
     */
    private void handleLoadError(String description, Uri url) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (TextUtils.isEmpty(description) || !description.contains("CLEARTEXT_NOT_PERMITTED")) {
            return;
        }
        if (!WebViewUtils.isLocalUri(url)) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
            String msg = getResources().getString(R.string.Unable_To_Load_Msg);
            builder.title(R.string.Unable_To_Load)
                    .message(msg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onDialogOkClicked(dialog, which));
            // The dialog cannot be cancelled by back or by touching outside it, so it closes only
            // through its OK button.
            builder.cancelable(false);
            builder.showDialog();
        }
    }

    private static void onDialogOkClicked(DialogInterface dialog, int which) {
    }

    /**
     * Does nothing when the state already matches. LightingColorFilter computes each colour
     * channel as source times the multiply colour plus the add colour, and with black as the
     * multiply colour the icon's colour channels come out as the disabled colour in every pixel.
     * Enabling clears the filter.
     */
    private void setButtonEnabled(ImageView bar, boolean enabled) {
        if (bar.isEnabled() != enabled) {
            bar.setEnabled(enabled);
            ColorFilter colorFilter = new LightingColorFilter(Color.BLACK,
                    ApplicationDelegate.getColor2(R.color.button_text_disabled));
            bar.setColorFilter(enabled ? null : colorFilter);
        }
    }

    /**
     * Saves the WebView's current URL under the fixed "Web Page" title, then finishes the activity
     * whether or not a presenter exists.
     */
    private void onBookmarkConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.addBookmark(webView.getUrl(), binderFolder, ApplicationDelegate.getString(R.string.Web_Page));
        }
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    /**
     * Reads the width and height back from the JPEG on disk, passes null as the file name and
     * original path, then recycles the bitmap. The recycle happens only here, on confirmation,
     * because the dialog lambda still holds that bitmap.
     */
    private void onSaveConfirmed(String strBmpPath, String strThumbPath, Bitmap bitmap, DialogInterface dialog, int which) {
        if (presenter != null) {
            Pair<Integer, Integer> size = BitmapUtil.getImageSize(strBmpPath);
            presenter.saveWebClip(binderFolder, strBmpPath, null, size.first, size.second, strThumbPath, null);
        }
        bitmap.recycle();
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    @Override
    public void onSelectStart() {
        if (controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
        }
    }

    @Override
    public void onRectSelected(Rect rect) {
        Log.d(TAG, "Rect = " + rect);
        selectionRect = rect;

        // selectionView is non-null below because only the overlay made in showClipSelection calls
        // this listener.
        controlPopup = new PopupWindow(getHostActivity());

        LayoutInflater inflater = getHostActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_clip_control, null);
        controlPopup.setContentView(contentView);

        controlPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        controlPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Transparent background; not outside-touchable, so a touch elsewhere does not dismiss the
        // popup; not focusable, so focus stays with the page.
        controlPopup.setBackgroundDrawable(new ColorDrawable(0));
        controlPopup.setOutsideTouchable(false);
        controlPopup.setFocusable(false);

        // Measured unconstrained to get its natural size before it is placed.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Centres the popup over the rectangle; with left 100, right 500 and a popup 200 wide, x
        // is (600 - 200) / 2 = 200. y starts at the top handle's centre and is raised to at least
        // half the popup's height; with top 20 and ballHeight 40, y is 0 and is then clamped.
        int x = (rect.right + rect.left - contentView.getMeasuredWidth()) / 2;
        int y = rect.top - selectionView.ballHeight / 2; // top handle center
        if (y < contentView.getMeasuredHeight() / 2) {
            y = contentView.getMeasuredHeight() / 2;
        }

        // x and y are offsets from the top-left of the WebView's window.
        controlPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, x, y);

        // All three popup buttons share the fragment's onClick.
        contentView.findViewById(R.id.btnSnapArea).setOnClickListener(this);
        contentView.findViewById(R.id.btnSnapPage).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    /**
     * Builds one bitmap of the whole page: the content height times the scale gives the page
     * height in pixels. Slices one viewport high are filled from the bottom up. With a 2500 px
     * page and a 1000 px viewport, the bands start at 1500, then 500, then 0; the last band, 0 to
     * 1000, overlaps the one before it. For each band the WebView is scrolled to its offset and
     * drawn with the canvas clipped to that band.
     */
    private Bitmap captureWebView(WebView webView) {
        int pos = webView.getScrollY();
        int documentLength = (int) (webView.getContentHeight() * webView.getScale());//content height in pixel
        // A zero content height or width, as before layout or loading, falls back to entries of
        // the screen size.
        if (documentLength == 0) {
            documentLength = AndroidUtils.getScreenSize(getHostActivity())[0];
        }
        int viewportWidth = webView.getWidth();
        if (viewportWidth == 0) {
            viewportWidth = AndroidUtils.getScreenSize(getHostActivity())[1];
        }
        int heightCovered = webView.getHeight();
        // Memory grows with page length: 1080 by 2500 pixels at 4 bytes each is 10,800,000 bytes.
        Bitmap bigCanvas = Bitmap.createBitmap(viewportWidth, documentLength, Bitmap.Config.ARGB_8888);

        Canvas bigCanvasCanvas = new Canvas(bigCanvas);

        // draw the page one viewport at a time, from the bottom up
        while (documentLength > 0) {
            if (documentLength < heightCovered) // last bit of content
                documentLength = 0;
            else {
                documentLength = documentLength - heightCovered;
            }
            // save and restore keep each band's clip from narrowing the next one.
            bigCanvasCanvas.save();
            bigCanvasCanvas.clipRect(0, documentLength, viewportWidth, documentLength + heightCovered);
            webView.scrollTo(0, documentLength);
            webView.draw(bigCanvasCanvas);
            bigCanvasCanvas.restore();
        }
        // Puts the scroll position back so the user's view is unchanged after capturing.
        webView.scrollTo(0, pos);
        return bigCanvas;
    }

    /**
     * Removing any earlier overlay first keeps repeated clip taps from stacking overlays.
     */
    private void showClipSelection() {
        dismissClipSelection();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        selectionView = new RectSelectView(getHostActivity());
        frameLayout.addView(selectionView, params);
        selectionView.setOnRectSelectedListener(this);

        // The bounds are the WebView's frame in its parent's coordinates, which is why the
        // snap-area branch subtracts webView.getLeft().
        Rect rect = new Rect(
                webView.getLeft(),
                webView.getTop(),
                webView.getRight(),
                webView.getBottom()
        );

        selectionView.setBounds(rect);
        selectionView.show();
    }

    /**
     * The popup is dismissed here only when an overlay exists; otherwise nothing changes.
     */
    private void dismissClipSelection() {
        if (selectionView != null) {
            if (controlPopup != null && controlPopup.isShowing()) {
                controlPopup.dismiss();
            }
            frameLayout.removeView(selectionView);
            selectionView = null;
        }
    }

    /**
     * Both file names come from the current date and time, formatted with the user's 12- or
     * 24-hour setting, and the thumbnail's is prefixed "Thumb_". If either save returns an empty
     * path, a toast is shown and nothing is sent or saved.
     */
    private void saveCapturedBitmap(Bitmap bitmap) {
        int flags = AndroidUtils.getTimeFormatFlags(getHostActivity()) | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        String defName = DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), flags);
        String bmpFilePath = BitmapFiles.saveBitmapToFile(bitmap, false, Bitmap.CompressFormat.JPEG, BitmapUtil.buildFilePath(defName));
        String strThumbPath = BitmapFiles.saveScaledBitmap(bitmap, 0, BitmapUtil.buildFilePath("Thumb_" + DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), flags)));
        if (TextUtils.isEmpty(bmpFilePath) || TextUtils.isEmpty(strThumbPath)) {
            Log.e(TAG, "Can't process the bitmap for webclip.");
            Toast.makeText(getHostActivity(), R.string.Error, Toast.LENGTH_LONG).show();
            return;
        }
        String actionType = getActionType();
        // In the live-meet and flow action modes, the JPEG path goes straight back to the caller
        // and the bitmap is recycled at once. In other modes a confirm dialog appears, and
        // onSaveConfirmed does the recycling.
        if (!TextUtils.isEmpty(actionType)
                && (actionType.equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET")
                || actionType.equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW"))) {
            Intent result = new Intent();
            result.putExtra("web_clip_path", bmpFilePath);
            bitmap.recycle();
            finishWithResult(result);
        } else {
            AndroidUtils.confirmSaveFiles(getContext(), true, getUserBinder(), binderFolder,
                    (dialog, which) -> onSaveConfirmed(bmpFilePath, strThumbPath, bitmap, dialog, which));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v.getId() == R.id.btnForward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v.getId() == R.id.btnRefresh) {
            Log.d(TAG, "onClick: refresh loadUrl={}", webView.getUrl());
            // Reloads by loading the WebView's current URL again.
            webView.loadUrl(webView.getUrl());
        } else if (v.getId() == R.id.btnClip) {
            Log.d(TAG, "clip now");
            showClipSelection();
        } else if (v.getId() == R.id.btnBookmark) {
            Log.d(TAG, "bookmark: " + webView.getUrl());
            String actionType = getActionType();
            // In result mode the current URL goes back to the caller as an extra; otherwise the
            // user confirms, and the presenter saves it as a bookmark.
            if ("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET".equals(actionType) ||
                    "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(actionType)) {
                Intent result = new Intent();
                result.putExtra("web_url", webView.getUrl());
                finishWithResult(result);
            } else {
                AndroidUtils.confirmSaveFiles(getContext(), true, getUserBinder(), binderFolder,
                        (dialog, which) -> onBookmarkConfirmed(dialog, which));
            }
        } else if (v.getId() == R.id.btnSnapArea) {
            Log.d(TAG, "Snap Area");
            // Captures the whole page first, then crops the selection out of that bitmap.
            Bitmap source = captureWebView(webView);

            // The rectangle may be inverted when the drag went up or left, so the smaller edge is
            // used. x moves from parent to WebView coordinates, and y moves from the viewport to
            // the whole page by adding the scroll offset; for example, top 300 with scrollY 1200
            // starts the crop at row 1500.
            int left = selectionRect.left - webView.getLeft();
            if (selectionRect.left > selectionRect.right) {
                left = selectionRect.right - webView.getLeft();
            }

            int top = selectionRect.top + webView.getScrollY();
            if (selectionRect.top > selectionRect.bottom) {
                top = selectionRect.bottom + webView.getScrollY();
            }
            Bitmap target;
            try {
                // createBitmap throws IllegalArgumentException when the crop runs past the page
                // bitmap. In that case a white bitmap of the selection's size is saved instead.
                target = Bitmap.createBitmap(source, left, top,
                        Math.abs(selectionRect.width()), Math.abs(selectionRect.height()));
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "onClick: error={}", e.getMessage());
                target = Bitmap.createBitmap(Math.abs(selectionRect.width()),
                        Math.abs(selectionRect.height()), Bitmap.Config.ARGB_8888);
                target.eraseColor(Color.WHITE);
            }

            if (target != null) {
                Log.d(TAG, "onClick: save bitmap");
                saveCapturedBitmap(target);
            }
            if (source != null) {
                Log.d(TAG, "onClick: recycle source image");
                source.recycle();
            }
            dismissClipSelection();
            controlPopup.dismiss();
        } else if (v.getId() == R.id.btnSnapPage) {
            Log.d(TAG, "Snap Page");
            Bitmap snap = captureWebView(webView);
            if (snap != null) {
                saveCapturedBitmap(snap);
            }
            dismissClipSelection();
            controlPopup.dismiss();
        } else if (v.getId() == R.id.btnCancel) {
            dismissClipSelection();
            controlPopup.dismiss();
        }
    }

    /**
     * Null when there are no arguments or no action type, which both callers treat as the normal
     * save-to-folder mode.
     */
    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_ACTION_TYPE);
    }

    /**
     * Reads the arguments again on every call rather than caching the binder built in onCreate.
     */
    private UserBinder getUserBinder() {
        UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable(ARG_USER_BINDER));
        return userBinderVO == null ? null : userBinderVO.toUserBinder();
    }

    private void finishWithResult(Intent result) {
        // The callers here always pass a result, so they finish with RESULT_OK; a null result
        // would give RESULT_CANCELED.
        int resultCode = result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        UIDeviceHelper.finishWithResultNoTransition(getHostActivity(), resultCode, result);
    }
}
