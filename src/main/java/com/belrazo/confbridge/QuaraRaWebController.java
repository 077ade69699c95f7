/*
 * Runs a remote page inside an Android WebView and drives it through a JavaScript bundle that is
 * injected after each page load. setPage creates the WebView, start or startWithToken load the
 * server page and park the caller's callback, and onPageFinished installs the bundle and calls
 * window.joinCB or window.startCB. Results come back either as the immediate return value of
 * evaluateJavascript or later as JSON messages that JsBridge posts to the main thread for
 * handleMessage, which settles pending callbacks, tracks the controller and tab list, and forwards
 * events to the listener. Four callback fields hold the pending start, join, stop and request-stop
 * operations, and most other commands refuse to run while any of them is set. A main-looper
 * handler can also push a JPEG snapshot of the view to window.recordCB about once a second, and
 * disconnect tears all of this down.
 */
package com.belrazo.confbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuaraRaWebController extends ConfSession {

    private final static String TAG = "d";

    /**
     * Created only by setPage; commands check it for null and either fail with INVALID_STATE or
     * just log, and disconnect destroys it and sets it back to null.
     */
    private WebView webView;
    /**
     * Self-reposting snapshot runnable and the main-looper handler it runs on; both are created
     * lazily by startRecording, and the runnable is cleared by stopRecording while disconnect
     * clears both.
     */
    private Runnable recordingTask;
    private Handler handler;
    private JsBridge jsBridge;
    private SessionListener listener;
    private ConfConfig config;
    /**
     * Roster id of the participant currently in control; starts empty, is set to the local roster
     * id by startWithToken, and changes on cbControllerChanged messages or a successful
     * assignControl.
     */
    private String controllerRosterId;
    /**
     * Pending-operation slots: a non-null value means that operation still awaits a final result,
     * which may come from the evaluateJavascript return value or later from handleMessage. Each
     * settling path clears the slot, so a later result for the same operation finds null and is
     * dropped.
     */
    private Callback startCallback;
    private Callback joinCallback;
    private Callback stopCallback;
    private Callback requestStopCallback;
    /**
     * Tabs reported by the page, keyed by the decimal string of their index, so tab 3 is stored
     * under "3"; filled only by cbUpdateTab messages and emptied by disconnect.
     */
    private HashMap<String, ConfInfo> tabs;
    /**
     * Start URL kept from startWithToken and passed as the startUrl argument of window.startCB
     * once the page has finished loading.
     */
    private String pageUrl;
    private Context context;
    /**
     * Colour and title from setPage; onPageFinished sends the colour as a six-digit hex string and
     * the title as the mpin argument.
     */
    private int color;
    private String title;

    /**
     * Only stores its arguments; no WebView exists until setPage runs, so commands issued before
     * that fail with INVALID_STATE or are dropped.
     */
    public QuaraRaWebController(Context context, SessionListener listener) {
        this.context = context;
        webView = null;
        controllerRosterId = "";
        this.listener = listener;
        tabs = new HashMap<>();
    }

    /**
     * Lets the WebView take keyboard and touch focus only when the local roster id equals the
     * controller; otherwise it also drops any focus it holds. Does nothing until a config has been
     * stored by start or startWithToken and setPage has created the view.
     */
    private void updateFocus(String controller) {
        if ((config == null) || (webView == null) || (controller == null)) {
            return;
        }
        boolean bLocalControl = config.tpConfig.rosterId.equals(controller);
        if (bLocalControl) {
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
        } else {
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.clearFocus();
        }
    }

    /**
     * Empties all four slots before notifying anyone, so a callback that starts a new operation is
     * not rejected as busy and is not cleared by this pass. Start and join callbacks get onSuccess
     * only for NO_ERROR and onError otherwise, while stop and request-stop callbacks always get
     * onSuccess whatever the code; returns true when at least one was pending.
     */
    private boolean clearPendingCallbacks(ErrorCode errorCode) {
        logMessage("clearCBPendingApiCallbacks errorCode=" + errorCode);
        boolean bRet = false;

        // Take over the pending callbacks
        Callback localStartCallback = startCallback;
        Callback localJoinCallback = joinCallback;
        Callback localStopCallback = stopCallback;
        Callback localRequestStopCallback = requestStopCallback;
        startCallback = null;
        joinCallback = null;
        stopCallback = null;
        requestStopCallback = null;

        // Notify the operations
        if (localStartCallback != null) {
            if (errorCode == ErrorCode.NO_ERROR) {
                localStartCallback.onSuccess();
            } else {
                localStartCallback.onError(errorCode);
            }
            bRet = true;
        }

        if (localJoinCallback != null) {
            if (errorCode == ErrorCode.NO_ERROR) {
                localJoinCallback.onSuccess();
            } else {
                localJoinCallback.onError(errorCode);
            }
            bRet = true;
        }

        if (localStopCallback != null) {
            localStopCallback.onSuccess();
            bRet = true;
        }

        if (localRequestStopCallback != null) {
            localRequestStopCallback.onSuccess();
            bRet = true;
        }
        logMessage("clearCBPendingApiCallbacks bRet=" + bRet);
        return bRet;
    }

    /**
     * Returns the whole asset as text with each line ended by a newline, since readLine strips the
     * terminator, or null when the asset cannot be opened or read; onPageFinished treats null as a
     * failed start or join.
     */
    private String readAssetFile(String fileName) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String retString = null;

        try {
            inputStream = context.getAssets().open(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = null;
            StringBuilder builder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                builder.append(receiveString).append("\n");
            }
            retString = builder.toString();
        } catch (final IOException error) {
            logMessage("getCBFile failed and error is:" + error.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (final IOException error) {
                MXTracer.outputErrorStackToServerLog(TAG, error);
            }
        }

        return retString;
    }

    /**
     * Draws the current view into an ARGB_8888 bitmap, compresses it to JPEG at quality 75 and
     * returns it as a data URL, or null when there is no view, the view has no size yet, or an
     * exception occurs. A 1080 by 1920 view needs a 1080 × 1920 × 4 = 8,294,400 byte bitmap on
     * every call before compression.
     */
    private String captureWebViewAsDataUrl() {
        if (webView == null) {
            return null;
        }

        int viewHeight = webView.getHeight();
        int viewWidth = webView.getWidth();
        if ((viewHeight <= 0) || viewWidth <= 0) {
            return null;
        }

        String base64String = null;
        try {
            Bitmap b = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            webView.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] screenData = baos.toByteArray();
            // NO_WRAP keeps the Base64 text on one line, which matters because sendRecordFrame
            // puts it inside a double-quoted JavaScript literal where a line break would end the
            // string.
            base64String = Base64.encodeToString(screenData, Base64.NO_WRAP);
        } catch (Exception exp) {
            // Do nothing
        }

        // An empty encoding is treated as a failure, so callers never receive the bare data-URL
        // prefix.
        if ((base64String == null) || (base64String.length() == 0)) {
            return null;
        }

        final String base64Snapshot = "data:image/jpeg;base64," + base64String;
        return base64Snapshot;
    }

    /**
     * Maps a tool name by substring, testing PEN before ARROW before ERASER, so a JSON-quoted
     * value such as "ERASER" with its quotes still matches, "ARROW_PEN" gives PEN, and anything
     * else gives NONE; a null name gives null.
     */
    private AnnotationTool parseToolType(String tool) {
        if (tool == null) {
            return null;
        }
        AnnotationTool cbType = AnnotationTool.NONE;
        if (tool.contains("PEN")) {
            cbType = AnnotationTool.PEN;
        } else {
            if (tool.contains("ARROW")) {
                cbType = AnnotationTool.ARROW;
            } else {
                if (tool.contains("ERASER")) {
                    cbType = AnnotationTool.ERASER;
                }
            }
        }

        return cbType;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = new WebView(context);
        final WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the injected bundle and for every window.* call this class
        // makes; DOM storage is enabled for the loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        jsBridge = new JsBridge(this);
        // Exposes the bridge to page scripts as the global androidWebView, so the page reports
        // events by calling androidWebView.asyncCallback with a JSON string.
        webView.addJavascriptInterface(jsBridge, "androidWebView");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                final Uri origin = request.getOrigin();
                if ((config != null) && (config.extraInfo != null) && (origin != null)
                        && "https".equals(origin.getScheme())
                        && config.extraInfo.equalsIgnoreCase(origin.getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("webview", "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Holds the start or join script to run; stays null when neither operation is
                // pending, for example on a later load, and then only the bundle is injected.
                String errorCall = null;

                Log.i("webview", "onPageFinished");

                // Read and install java script
                final String jsCode = readAssetFile("cbjs/mxcbsdk.bundle.js");
                if (jsCode == null) {
                    logMessage("CB JS invalid!");
                    if (startCallback != null) {
                        startCallback.onError(ErrorCode.INVALID_PARAM);
                        startCallback = null;
                    }

                    if (joinCallback != null) {
                        joinCallback.onError(ErrorCode.INVALID_PARAM);
                        joinCallback = null;
                    }
                    return;
                }

                if (webView != null) {
                    webView.evaluateJavascript(jsCode, null);
                }

                // Invoke start call back
                final String color_code = "\"" + String.format("#%06X", 0xFFFFFF & color) + "\"";
                // Each value passes through jsString so quotes or backslashes in it cannot end the
                // JavaScript string early; a null title becomes the quoted text "null".
                final String mpin = jsString(title);
                final String meetId = jsString(config.tpConfig.meetId);
                final String userId = jsString(config.tpConfig.rosterId);
                final String tpServer = jsString(config.tpConfig.serverUrl);
                final String tpToken = jsString(config.tpConfig.token);
                // newCb is concatenated unquoted, so it reaches the script in its plain string
                // form rather than as a string literal.
                final String newCb = config.newCb + "";

                // start and startWithToken each refuse to run while the other's slot is set, so
                // only one of these two branches builds a call.
                if (startCallback != null) {
                    final String startUrl = jsString(pageUrl);
                    errorCall = "window.startCB(" + color_code + ", " + mpin + ", " + meetId + ", " + userId + ", " + tpServer + ", " + tpToken + ", " + startUrl + ", " + newCb + ");";
                }

                if (joinCallback != null) {
                    final String dsId = jsString(config.dsId);
                    errorCall = "window.joinCB(" + color_code + ", " + mpin + ", " + meetId + ", " + userId + ", " + dsId + ", " + tpServer + ", " + tpToken + ", " + newCb + ");";
                }

                if (errorCall == null) {
                    return;
                }

                // The script's return value arrives JSON-encoded: a number such as 3 parses to an
                // ErrorCode, while non-numeric text such as "null" from an undefined result is
                // logged and leaves the callback pending. PENDING_CALL also leaves it pending, for
                // a startCB or joinCB message in handleMessage to settle; any other code settles
                // and clears whichever slot is set.
                webView.evaluateJavascript(errorCall, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String errorCodeString) {
                        if (errorCodeString == null) {
                            return;
                        }
                        ErrorCode errorCode;
                        ErrorCode pendingCode = ErrorCode.PENDING_CALL;
                        try {
                            errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeString));
                        } catch (NumberFormatException exp) {
                            MXTracer.outputServerLog("webview", "parse error code error");
                            return;
                        }
                        if (errorCode != pendingCode) {
                            Callback callback = null;
                            if (startCallback != null) {
                                callback = startCallback;
                                startCallback = null;
                            }
                            if (joinCallback != null) {
                                callback = joinCallback;
                                joinCallback = null;
                            }
                            if (errorCode == ErrorCode.NO_ERROR) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(errorCode);
                                }
                            }
                        }
                    }
                });
                super.onPageFinished(view, url);
            }
        });
    }

    private void logMessage(final String message) {
        MXTracer.outputServerLog(TAG, message);
    }

    /**
     * Turns any value into a quoted, escaped JavaScript string literal through its String.valueOf
     * form: a"b becomes "a\"b" and null becomes "null" in quotes.
     */
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Runs once per recording tick on the main thread; a tick where no snapshot can be taken, such
     * as before the view is laid out, sends nothing. The data URL is inserted without jsString
     * because Base64 and the data-URL prefix contain no quote or backslash.
     */
    private void sendRecordFrame() {
        if (webView == null) {
            return;
        }
        final String base64Snapshot = captureWebViewAsDataUrl();
        if (base64Snapshot == null) {
            return;
        }
        final String jsToCallFunc = "window.recordCB(\"" + base64Snapshot + "\");";
        webView.evaluateJavascript(jsToCallFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCode) {
                logMessage("recordCB and errorCode is " + errorCode);
            }
        });
    }

    /**
     * Runs on the main thread for each JSON message the page sends through JsBridge, dispatching
     * on its type field; a missing type reads as an empty string and falls through to the
     * unhandled branch.
     */
    public void handleMessage(JSONObject message) {
        if (message == null) {
            logMessage("empty message from webview");
            return;
        }
        final String type = message.optString("type");

        if (type.equals("cbStatus")) {
            // optInt gives 0 when status is missing, so such a message is reported as
            // JoinState.fromValue(0).
            JoinState state = JoinState.fromValue(message.optInt("status"));
            if (listener != null) {
                listener.onStatusNotification(this, state);
            }
        } else if (type.equals("cbConnecting")) {
            // The listener gets true while the page is connecting and false once it reports
            // connected.
            if (listener != null) {
                listener.onConnectionNotification(this, true);
            }
        } else if (type.equals("cbConnected")) {
            if (listener != null) {
                listener.onConnectionNotification(this, false);
            }
        } else if (type.equals("cbError")) {
            ErrorCode errorCode = ErrorCode.fromCode(message.optInt("code"));
            if (listener != null) {
                listener.onErrorNotification(this, errorCode);
            }
        } else if (type.equals("cbControllerChanged")) {
            // A missing rosterId reads as an empty string, which differs from any non-empty local
            // roster id, so the view loses focus.
            final String rosterId = message.optString("rosterId");
            controllerRosterId = rosterId;
            updateFocus(rosterId);
            if (listener != null) {
                listener.onControllerNotification(this, rosterId);
            }
        } else if (type.equals("cbOpenUrl")) {
            if (listener != null) {
                listener.onOpenUrl(this);
            }
        } else if (type.equals("cbSwitchTool")) {
            final String tool = message.optString("tool");
            if (tool.isEmpty()) {
                return;
            }
            final AnnotationTool cbType = parseToolType(tool);
            if (listener != null && cbType != null) {
                listener.onSwitchTool(this, cbType);
            }
        } else if (type.equals("startCB")) {
            // The four result messages share one rule: PENDING_CALL is ignored, a result with no
            // pending slot is dropped, and otherwise the slot is cleared before the callback runs,
            // with onSuccess for NO_ERROR or onError with the code. A missing code reads as 0
            // through optInt.
            ErrorCode result = ErrorCode.fromCode(message.optInt("code"));
            ErrorCode errorCode = ErrorCode.PENDING_CALL;
            if (errorCode == result) {
                return;
            }

            Callback localCallback = startCallback;
            if (localCallback == null) {
                return;
            }
            startCallback = null;
            if (result == ErrorCode.NO_ERROR) {
                localCallback.onSuccess();
            } else {
                localCallback.onError(result);
            }
        } else if (type.equals("joinCB")) {
            ErrorCode result = ErrorCode.fromCode(message.optInt("code"));
            ErrorCode errorCode = ErrorCode.PENDING_CALL;
            if (errorCode == result) {
                return;
            }

            Callback localCallback = joinCallback;
            if (localCallback == null) {
                return;
            }
            joinCallback = null;
            if (result == ErrorCode.NO_ERROR) {
                localCallback.onSuccess();
            } else {
                localCallback.onError(result);
            }
        } else if (type.equals("stopCB")) {
            ErrorCode result = ErrorCode.fromCode(message.optInt("code"));
            ErrorCode errorCode = ErrorCode.PENDING_CALL;
            if (errorCode == result) {
                return;
            }

            Callback localCallback = stopCallback;
            if (localCallback == null) {
                return;
            }
            stopCallback = null;
            if (result == ErrorCode.NO_ERROR) {
                localCallback.onSuccess();
            } else {
                localCallback.onError(result);
            }
        } else if (type.equals("requestStopCB")) {
            ErrorCode result = ErrorCode.fromCode(message.optInt("code"));
            ErrorCode errorCode = ErrorCode.PENDING_CALL;
            if (errorCode == result) {
                return;
            }

            Callback localCallback = requestStopCallback;
            if (localCallback == null) {
                return;
            }
            requestStopCallback = null;
            if (result == ErrorCode.NO_ERROR) {
                localCallback.onSuccess();
            } else {
                localCallback.onError(result);
            }
        } else if (type.equals("cbUpdateTab")) {
            // Applies a batch of tab changes; a missing or empty data array changes nothing and
            // does not notify the listener.
            JSONArray tabArray = message.optJSONArray("data");
            ConfInfo tab;
            if (tabArray == null) {
                return;
            }

            if (tabArray.length() == 0) {
                return;
            }

            for (int i = 0; i < tabArray.length(); i++) {
                // An entry that is not an object is logged and skipped, as is one without an
                // index, so one bad entry does not stop the rest of the batch.
                JSONObject jsonTab = null;
                try {
                    jsonTab = tabArray.getJSONObject(i);
                } catch (JSONException e) {
                    MXTracer.outputErrorStackToServerLog(TAG, e);
                }
                if (jsonTab == null || !jsonTab.has("index")) {
                    continue;
                }
                // Missing fields read as "" or false here; those defaults reach only new tabs,
                // because an existing tab is changed just for the keys the entry contains.
                int index = jsonTab.optInt("index");
                String url = jsonTab.optString("url");
                String title = jsonTab.optString("title");
                boolean is_active = jsonTab.optBoolean("is_active");
                boolean is_deleted = jsonTab.optBoolean("is_deleted");
                String favicon = jsonTab.optString("favicon");

                if (tabs.get(String.valueOf(index)) != null) {
                    tab = tabs.get(String.valueOf(index));
                } else {
                    tab = null;
                }
                // An entry {"index":2,"title":"X"} for a known tab 2 changes only its title and
                // keeps its url, favicon and flags. The favicon goes through setJoinToken,
                // is_active through setAudioEnabled and is_deleted through setVideoEnabled, and
                // getTabs drops entries whose isVideoEnabled() is true.
                if (tab != null) {
                    // Only update the updated values.
                    if (jsonTab.has("url")) tab.setUrl(url);
                    if (jsonTab.has("title")) tab.setTitle(title);
                    if (jsonTab.has("favicon")) tab.setJoinToken(favicon);
                    if (jsonTab.has("is_active")) tab.setAudioEnabled(is_active);
                    if (jsonTab.has("is_deleted")) tab.setVideoEnabled(is_deleted);
                } else {
                    // A new tab is built with the arguments in the order index, url, title,
                    // favicon, is_active, is_deleted.
                    tab = new ConfInfo(index, url, title, favicon, is_active, is_deleted);
                }
                // Duplicate indexes within one batch are applied in order: the first creates or
                // updates the tab and a later one updates that same object.
                tabs.put(String.valueOf(index), tab);
            }
            // The listener hears once per batch, after every entry is applied, even when every
            // entry was skipped.
            if (listener != null) {
                listener.onTabUpdate(this);
            }
        } else {
            logMessage("unhandle message type from webview:" + type);
        }
    }

    @Override
    public void selectTab(int index) {
        if (tabs.get(String.valueOf(index)) == null) {
            logMessage("activeTab with invalid index " + index);
            return;
        }
        logMessage("activeTab index=" + index);
        if (webView == null) {
            logMessage("activeTab with mWebView == null");
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("activeTab failed, other operation in progress");
            return;
        }
        // index is an int, so it is inserted directly without quoting.
        final String jsToCallFunc = "window.activeTab(" + index + ");";
        webView.evaluateJavascript(jsToCallFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCode) {
                logMessage("activeTab and errorCode is " + errorCode);
            }
        });
    }

    @Override
    public void assignControl(final String rosterId, final Callback callback) {
        logMessage("assignControl rosterId=" + rosterId);
        if (callback == null) {
            logMessage("assignControl invalid callback");
            return;
        }
        if ((rosterId == null) || rosterId.equals("")) {
            callback.onError(ErrorCode.INVALID_PARAM);
            return;
        }
        if (webView == null) {
            logMessage("assignControl with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("assignControl failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        String quoteId = jsString(rosterId);
        final String jsToCallFunc = "window.assignCBControl(" + quoteId + ");";
        webView.evaluateJavascript(jsToCallFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCode) {
                // A null result leaves the callback uncalled and a non-numeric one reports
                // UNKOWN_ERROR. Only NO_ERROR records rosterId as the controller, and focus is not
                // changed here, since updateFocus runs only for cbControllerChanged messages.
                if (errorCode == null) {
                    return;
                }

                ErrorCode cbError = ErrorCode.PENDING_CALL;
                try {
                    cbError = ErrorCode.fromCode(Integer.parseInt(errorCode));
                } catch (NumberFormatException exp) {
                    MXTracer.outputServerLog("webview", "parse error code error");
                    callback.onError(ErrorCode.UNKOWN_ERROR);
                    return;
                }

                if (cbError == ErrorCode.NO_ERROR) {
                    controllerRosterId = rosterId;
                    callback.onSuccess();
                } else {
                    callback.onError(cbError);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        logMessage("cleanup cb start this=" + this);

        clearPendingCallbacks(ErrorCode.INVALID_STATE);
        context = null;
        if (webView != null) {
            // removeAllViews runs before destroy, and the field is cleared afterwards so the null
            // checks in other methods stop further use of the destroyed view.
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
        // The runnable checks handler before reposting, so once handler is null no further tick is
        // scheduled.
        if (handler != null && recordingTask != null) {
            handler.removeCallbacks(recordingTask);
        }
        handler = null;
        recordingTask = null;
        listener = null;
        jsBridge = null;
        if (tabs != null) {
            tabs.clear();
            tabs = null;
        }
        logMessage("cleanup cb end this=" + this);
        System.gc();
    }

    @Override
    public void closeTab(int index) {
        if (tabs.get(String.valueOf(index)) == null) {
            logMessage("closeTab with invalid index " + index);
            return;
        }
        logMessage("closeTab index=" + index);
        if (webView == null) {
            logMessage("closeTab with mWebView == null");
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("closeTab failed, other operation in progress");
            return;
        }
        final String jsToCallFunc = "window.closeTab(" + index + ");";
        webView.evaluateJavascript(jsToCallFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCode) {
                logMessage("closeTab and errorCode is " + errorCode);
            }
        });
    }

    @Override
    public String getController() {
        return controllerRosterId;
    }

    @Override
    public ConfInfo[] getTabs() {
        ConfInfo[] tab_lists;
        if (tabs.isEmpty()) {
            tab_lists = new ConfInfo[0];
            return tab_lists;
        }
        ArrayList<ConfInfo> infoArrayList = new ArrayList<ConfInfo>();
        for (HashMap.Entry<String, ConfInfo> entry : tabs.entrySet()) {
            ConfInfo val = entry.getValue();
            if (val.isVideoEnabled()) {
                continue;
            }

            if (infoArrayList.isEmpty()) {
                infoArrayList.add(val);
                continue;
            }
            int i = 0;
            for (; i < infoArrayList.size(); i++) {
                if (val.getId() < infoArrayList.get(i).getId()) {
                    break;
                }
            }
            infoArrayList.add(i, val);
        }
        tab_lists = infoArrayList.toArray(new ConfInfo[infoArrayList.size()]);
        return tab_lists;
    }

    @Override
    public void getTool(final ToolListener callback) {
        logMessage("getTool");
        if (callback == null) {
            logMessage("getTool invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("getTool with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("getTool failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        final String jsCode = "window.getCBTool();";
        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String tool) {
                if (tool == null) {
                    callback.onError(ErrorCode.INVALID_STATE);
                    return;
                }
                final AnnotationTool cbType = parseToolType(tool);
                // selected callback
                callback.onTool(cbType);
            }
        });
    }

    @Override
    public WebView getContentView() {
        return webView;
    }

    @Override
    public void setPage(final String title, final int color) {
        this.title = title;
        this.color = color;

        setupWebView();
    }

    @Override
    public void start(ConfConfig config, NetworkProxy proxy, final Callback callback) {
        logMessage("joinCBConference config=" + config.toString());
        if (callback == null) {
            logMessage("joinCBConference invalid callback");
            return;
        }
        if ((config.extraInfo == null || config.extraInfo.equals(""))) {
            logMessage("joinCBConference invalid server host");
            callback.onError(ErrorCode.INVALID_PARAM);
            return;
        }

        if (webView == null) {
            logMessage("joinCBConference with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("startCBConference failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        final String url = "https://" + config.extraInfo + "/client/web/cb/cb.html";
        // When Safe Browsing is supported, the load waits until its initialisation reports back
        // and then proceeds even if initialisation failed.
        if (WebViewFeature.isFeatureSupported("START_SAFE_BROWSING")) {
            WebViewCompat.startSafeBrowsing(context, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(final Boolean success) {
                    if (!success) {
                        logMessage("Unable to initialize Safe Browsing!");
                    }
                    webView.loadUrl(url);
                }
            });
        } else {
            webView.loadUrl(url);
        }

        // config and the slot are set after loadUrl is issued; onPageFinished reads both when the
        // load completes.
        this.config = config;
        joinCallback = callback;
    }

    @Override
    public void openUrl(String url, final Callback callback) {
        logMessage("openCBUrl url=" + url);
        if (callback == null) {
            logMessage("openCBUrl invalid callback");
            return;
        }
        if (url == null || url.equals("")) {
            callback.onError(ErrorCode.INVALID_PARAM);
            return;
        }
        if (webView == null) {
            logMessage("openCBUrl with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("openCBUrl failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        url = jsString(url);
        final String jsToCallFunc = "window.openCB(" + url + ");";
        webView.evaluateJavascript(jsToCallFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCode) {
                if (errorCode == null) {
                    return;
                }
                ErrorCode cbError = ErrorCode.PENDING_CALL;
                try {
                    cbError = ErrorCode.fromCode(Integer.parseInt(errorCode));
                } catch (NumberFormatException exp) {
                    MXTracer.outputServerLog("webview", "parse error code error");
                    callback.onError(ErrorCode.UNKOWN_ERROR);
                    return;
                }
                if (cbError == ErrorCode.NO_ERROR) {
                    callback.onSuccess();
                } else {
                    callback.onError(cbError);
                }
            }
        });
    }

    @Override
    public void quit(Callback callback) {
        logMessage("requestStopCBConference");
        if (callback == null) {
            logMessage("requestStopCBConference invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("requestStopCBConference with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if (requestStopCallback != null) {
            logMessage("requestStopCBConference failed, request stop in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }
        requestStopCallback = callback;

        final String jsCode = "window.requestStopCB();";
        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCodeString) {
                // A null or non-numeric result, or PENDING_CALL, leaves the slot for handleMessage
                // or disconnect to settle.
                if (errorCodeString == null) {
                    return;
                }

                ErrorCode errorCode;
                ErrorCode pendingCode = ErrorCode.PENDING_CALL;
                try {
                    errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeString));
                } catch (NumberFormatException exp) {
                    MXTracer.outputServerLog("webview", "parse error code error");
                    return;
                }
                if (errorCode == pendingCode) {
                    return;
                }
                Callback localCallback = requestStopCallback;
                requestStopCallback = null;
                if (localCallback == null) {
                    return;
                }
                if (errorCode == ErrorCode.NO_ERROR) {
                    localCallback.onSuccess();
                } else {
                    localCallback.onError(errorCode);
                }
            }
        });
    }

    @Override
    public void selectTool(final AnnotationTool tool, final Callback callback) {
        logMessage("selectTool type=" + tool);
        if (callback == null) {
            logMessage("selectTool invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("selectTool with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }
        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("selectTool failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        final String jsCode = "window.selectCBTool(" + jsString(tool) + ");";
        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCodeString) {
                if (errorCodeString == null) {
                    return;
                }

                ErrorCode errorCode;
                ErrorCode pendingCode = ErrorCode.PENDING_CALL;
                try {
                    errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeString));
                } catch (NumberFormatException exp) {
                    MXTracer.outputServerLog("webview", "parse error code error");
                    return;
                }

                Callback localCallback = callback;
                if (localCallback == null) {
                    return;
                }
                if (errorCode == ErrorCode.NO_ERROR) {
                    localCallback.onSuccess();
                } else {
                    localCallback.onError(errorCode);
                }
            }
        });
    }

    @Override
    public void startWithToken(ConfConfig config, NetworkProxy proxy, String url, final Callback callback) {
        logMessage("startCBConference config=" + config.toString());
        if (callback == null) {
            logMessage("startCBConference invalid callback");
            return;
        }
        if ((config.extraInfo == null || config.extraInfo.equals(""))) {
            logMessage("startCBConference invalid server host");
            callback.onError(ErrorCode.INVALID_PARAM);
            return;
        }

        if (url == null || url.equals("")) {
            logMessage("startCBConference invalid url");
            callback.onError(ErrorCode.INVALID_PARAM);
            return;
        }

        if (webView == null) {
            logMessage("startCBConference with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if ((startCallback != null) || (joinCallback != null) || (stopCallback != null) || (requestStopCallback != null)) {
            logMessage("startCBConference failed, other operation in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        final String pageLink = "https://" + config.extraInfo + "/client/web/cb/cb.html";
        if (WebViewFeature.isFeatureSupported("START_SAFE_BROWSING")) {
            WebViewCompat.startSafeBrowsing(context, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(final Boolean success) {
                    if (!success) {
                        logMessage("Unable to initialize Safe Browsing!");
                    }
                    webView.loadUrl(pageLink);
                }
            });
        } else {
            webView.loadUrl(pageLink);
        }

        this.config = config;
        controllerRosterId = config.tpConfig.rosterId;
        pageUrl = url;
        startCallback = callback;
    }

    /**
     * A second call while recording only reports success. The first tick runs as soon as the main
     * looper reaches it, then the runnable reposts itself, so one frame per second is sent while
     * the view has a size.
     */
    @Override
    public void startRecording(final Callback callback) {
        logMessage("startRecording");

        if (callback == null) {
            logMessage("startRecording invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("startRecording with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (recordingTask == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    sendRecordFrame();
                    // The next tick is scheduled only after the frame is sent, so a snapshot
                    // taking 200 ms stretches the period to about 1200 ms rather than letting
                    // ticks queue up.
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            recordingTask = runnable;
            handler.postDelayed(recordingTask, 0);
            callback.onSuccess();
        } else {
            callback.onSuccess();
        }
    }

    @Override
    public void forceEnd(Callback callback) {
        logMessage("stopCBConference");

        if (callback == null) {
            logMessage("stopCBConference invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("stopCBConference with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if (stopCallback != null) {
            logMessage("stopCBConference failed, stop in progress");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        stopCallback = callback;
        final String jsCode = "window.stopCB();";
        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String errorCodeString) {
                if (errorCodeString == null) {
                    return;
                }
                ErrorCode errorCode;
                ErrorCode pendingCode = ErrorCode.PENDING_CALL;
                try {
                    errorCode = ErrorCode.fromCode(Integer.parseInt(errorCodeString));
                } catch (NumberFormatException exp) {
                    MXTracer.outputServerLog("webview", "parse error code error");
                    return;
                }

                if (errorCode == pendingCode) {
                    return;
                }
                Callback localCallback = stopCallback;
                stopCallback = null;
                if (localCallback == null) {
                    return;
                }
                if (errorCode == ErrorCode.NO_ERROR) {
                    localCallback.onSuccess();
                } else {
                    localCallback.onError(errorCode);
                }
            }
        });
    }

    @Override
    public void stopRecording(Callback callback) {
        logMessage("stopRecording");

        if (callback == null) {
            logMessage("stopRecording invalid callback");
            return;
        }
        if (webView == null) {
            logMessage("stopRecording with mWebView == null");
            callback.onError(ErrorCode.INVALID_STATE);
            return;
        }

        if (handler == null) {
            callback.onSuccess();
            return;
        }
        if (recordingTask != null) {
            handler.removeCallbacks(recordingTask);
            recordingTask = null;
        }
        callback.onSuccess();
    }

    /**
     * Object registered with the page; WebView calls its annotated method on a background thread
     * rather than the main thread, so it parses there and hands the message to the main thread.
     */
    public class JsBridge {
        private QuaraRaWebController owner;
        /**
         * Its own main-looper handler, separate from the recording handler and unaffected when
         * disconnect clears that one.
         */
        private Handler handler;


        public JsBridge(QuaraRaWebController _this) {
            owner = _this;
            handler = new Handler(Looper.getMainLooper());
        }

        @JavascriptInterface
        public void asyncCallback(String message) {
            try {
                final JSONObject jsonData = new JSONObject(message);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        owner.handleMessage(jsonData);
                    }
                });

            } catch (JSONException exp) {
                MXTracer.outputErrorStackToServerLog(TAG, exp);
            }
        }
    }
}
