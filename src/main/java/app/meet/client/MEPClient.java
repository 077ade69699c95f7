/*
 * Static entry point to the client SDK; initialize must run first with the Application, since it
 * installs the logger, event bus, app listener, device utilities, the internal layer, a
 * notification channel and analytics. A user is linked either through linkWithCredentials or
 * linkWithAccessToken, which first unlinks any current user and then waits for a connection under
 * a BizConnectionHelper. isLinked reads DeviceUtils.isConnected and gates the unread count, the
 * last-active time and, together with a session check, notification parsing.
 * parseRemoteNotification turns a push Intent into a flat map of string ids. Shared static state
 * is the stored application, the lazily built logger and delegate, and the single pending link
 * timer.
 */
package app.meet.client;

import app.core2.ApplicationDelegate;
import app.core2.RepeatRuleCodec;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.events3.Callback;
import app.helper.BizConnectionHelper;
import app.livechat.MEPClientDelegate;
import app.update.TracerManager;
import chat.session.AccessTokenLinker;
import app.image.ByteStrings;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.belrazo.util.Log;
import pin.presenter.PinController;
import app.terms.AnalyticsInit;
import chatclient.DeviceUtils;
import logging.LogLevelConfig;
import app.session.SessionHolder;
import app.recurrence.EventHandler;
import ssl.SslConfig;
import sdk.SdkLogger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEPClient {

    private static final String TAG = "MEPClient";

    /**
     * Volatile so the double-checked creation in createSdkLogger never hands another thread a
     * half-built logger.
     */
    private static volatile SdkLogger sdkLogger;
    /**
     * Holds at most one pending link wait; each linkWithAccessToken call cancels the previous one
     * before creating its own.
     */
    private static BizConnectionHelper linkTimer;
    /**
     * Volatile for the same double-checked creation in getClientDelegate; built on first use, not
     * during initialize.
     */
    private static volatile ClientDelegate clientDelegate;

    /**
     * Set by initialize and null before it runs.
     */
    static Application application;

    public static Fragment createTimelineFragment() {
        Log.i(TAG, "createTimelineFragment");
        return TimelineFragment.newInstance(true, true);
    }

    public static ClientDelegate getClientDelegate() {
        // Double-checked locking on ClientDelegate.class: the outer check skips the lock once the
        // delegate exists, the inner one stops two racing threads from each building their own
        // MEPClientDelegate.
        if (clientDelegate == null) {
            synchronized (ClientDelegate.class) {
                if (clientDelegate == null) {
                    clientDelegate = new MEPClientDelegate();
                }
            }
        }
        Log.d(TAG, "getClientDelegate: {}", clientDelegate);
        return clientDelegate;
    }

    public static long getLastActiveTimestamp() {
        // 0 is returned as the "no activity" value whenever no user is linked, without touching
        // the stored time.
        if (!isLinked()) {
            return 0;
        }
        long lastActiveTimestamp;
        // While user interaction is blocked, the current moment counts as activity and is stored,
        // so a later read after unblocking returns that stored time rather than an older one.
        if (ApplicationDelegate.getInstance().isUserInteractionBlocked()) {
            lastActiveTimestamp = System.currentTimeMillis();
            MEPClientInternal.setLastActiveTime(lastActiveTimestamp);
        } else {
            lastActiveTimestamp = MEPClientInternal.getLastActiveTime();
        }
        Log.d(TAG, "getLastActiveTimestamp: {}", Long.valueOf(lastActiveTimestamp));
        return lastActiveTimestamp;
    }

    /**
     * Builds one logger, lazily and at most once, that forwards every level (d, e, i, v, w), each
     * with and without a Throwable, directly to android.util.Log; initialize installs it.
     */
    private static SdkLogger createSdkLogger() {
        if (sdkLogger == null) {
            synchronized (MEPClient.class) {
                if (sdkLogger == null) {
                    sdkLogger = new SdkLogger() {
                        @Override
                        public void d(String tag, String msg) {
                            android.util.Log.d(tag, msg);
                        }

                        @Override
                        public void e(String tag, String msg) {
                            android.util.Log.e(tag, msg);
                        }

                        @Override
                        public void i(String tag, String msg) {
                            android.util.Log.i(tag, msg);
                        }

                        @Override
                        public void v(String tag, String msg) {
                            android.util.Log.v(tag, msg);
                        }

                        @Override
                        public void w(String tag, String msg) {
                            android.util.Log.w(tag, msg);
                        }

                        @Override
                        public void d(String tag, String msg, Throwable th) {
                            android.util.Log.d(tag, msg, th);
                        }

                        @Override
                        public void e(String tag, String msg, Throwable th) {
                            android.util.Log.e(tag, msg, th);
                        }

                        @Override
                        public void i(String tag, String msg, Throwable th) {
                            android.util.Log.i(tag, msg, th);
                        }

                        @Override
                        public void v(String tag, String msg, Throwable th) {
                            android.util.Log.v(tag, msg, th);
                        }

                        @Override
                        public void w(String tag, String msg, Throwable th) {
                            android.util.Log.w(tag, msg, th);
                        }
                    };
                }
            }
        }
        return sdkLogger;
    }

    public static int getUnreadMessageCount() {
        if (!isLinked()) {
            Log.w(TAG, "getUnreadMessageCount: user not linked!");
            return 0;
        }
        // The activity manager may be null, for example before the core is ready; the count then
        // stays at 0 rather than failing.
        ConversationManager conversationManager = MepCoreManager.getInstance().getActivityManager();
        int unreadMessageCount = 0;
        if (conversationManager != null) {
            unreadMessageCount = conversationManager.getUnreadCount(false);
        }
        Log.d(TAG, "getUnreadMessageCount: {}", Integer.valueOf(unreadMessageCount));
        return unreadMessageCount;
    }

    public static void initialize(Application application) {
        Log.i(TAG, "initialize");
        // The application is stored first so the static field is set before any later step runs.
        MEPClient.application = application;
        TracerManager.setContext(application);
        // The logger is installed before the remaining setup steps, so any logging they do reaches
        // android.util.Log.
        Log.setLogger(createSdkLogger());
        ApplicationDelegate.getInstance().setEventBus(new EventHandler());
        ApplicationDelegate.getInstance().setAppListener(new RepeatRuleCodec());
        DeviceUtils.initialize(application);
        MEPClientInternal.initialize();
        String packageName = application.getPackageName();
        // The channel id is the package name plus a fixed suffix, e.g. "org.example.app" becomes
        // "org.example.app$meet"; no channel is created when the package name is empty.
        if (!TextUtils.isEmpty(packageName)) {
            MEPClientInternal.createNotificationChannel2(application, packageName + "$meet", application.getString(R.string.Meet));
        }
        AnalyticsInit.initialize(application);
    }

    public static boolean isLinked() {
        boolean linked = DeviceUtils.isConnected();
        Log.d(TAG, "isLinked: {}", Boolean.valueOf(linked));
        return linked;
    }

    public static void linkWithCredentials(String meetId, String userName, String userEmail, String password, final Callback<Void> callback) {
        // Always passes true for the fixed flag and hands the caller's callback through unchanged.
        MEPClientInternal.joinMeetAnonymously(meetId, userName, userEmail, password, true, callback);
    }

    public static void linkWithAccessToken(final String accessToken, final Callback<Void> callback) {
        Log.i(TAG, "linkWithAT");
        // Checked before the token is even looked at, and checked again in onStart once the
        // connection wait begins.
        MEPClientInternal.checkDomainInitialized();
        // A blank token fails at once with MEPInvalidAccountError; with no callback the call
        // simply returns.
        if (ByteStrings.isBlank(accessToken)) {
            if (callback != null) {
                callback.onError(MeetingError.MEPInvalidAccountError.getErrorCode(), MeetingError.MEPInvalidAccountError.getErrorMessage());
                return;
            }
            return;
        }
        // An already linked user is unlinked first, then this method calls itself again with the
        // same token and callback; an unlink failure is reported to the caller with its code
        // passed through mapErrorType.
        if (isLinked()) {
            Log.i(TAG, "linkWithAT(), but should logout current user.");
            unlink(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(MEPClient.TAG, "linkWithAT(), logout current user done!");
                    MEPClient.linkWithAccessToken(accessToken, callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(MEPClient.TAG, "linkWithAT(), logout current user failed with errorCode={}, errMsg={}!", Integer.valueOf(errorCode), errorMessage);
                    Callback<Void> listener = callback;
                    if (listener != null) {
                        listener.onError(MEPClientInternal.mapErrorType(errorCode), errorMessage);
                    }
                }
            });
            return;
        }
        // Cancelling the previous wait keeps at most one link timer active, so two overlapping
        // calls do not both run the timeout handling.
        BizConnectionHelper previousTimer = linkTimer;
        if (previousTimer != null) {
            previousTimer.cancel();
            linkTimer = null;
        }
        // onCancel reports MEPInvalidAccountError; onResult treats "still not linked and not
        // cancelled" as a timeout, unlinks to clear any partial state and reports MEPNetworkError.
        // If the link succeeded, onResult reports nothing here.
        linkTimer = new BizConnectionHelper(new BizConnectionHelper.ConnectionCallback() {
            @Override
            public void onCancel() {
                Callback<Void> listener = callback;
                if (listener != null) {
                    listener.onError(MeetingError.MEPInvalidAccountError.getErrorCode(), MeetingError.MEPInvalidAccountError.getErrorMessage());
                }
            }

            @Override
            public void onResult(boolean cancelled) {
                if (!MEPClient.isLinked() && !cancelled) {
                    Log.i(MEPClient.TAG, "linkWithAT: timeout");
                    MEPClient.unlink(null);
                    Callback<Void> listener = callback;
                    if (listener != null) {
                        listener.onError(MeetingError.MEPNetworkError.getErrorCode(), MeetingError.MEPNetworkError.getErrorMessage());
                    }
                }
            }

            @Override
            public void onStart() {
                MEPClientInternal.checkDomainInitialized();
            }
        }, 100);
        // The caller's callback goes to the linker as well, so the success report comes from
        // AccessTokenLinker and not from the timer.
        AccessTokenLinker linker = new AccessTokenLinker(callback);
        linkTimer.waitForConnection(linker, accessToken);
    }

    public static void localUnlink(Callback<Void> callback) {
        Log.i(TAG, "localUnlink");
        DeviceUtils.localUnlink(callback);
    }

    public static void openChat(String chatId, long feedSequence, Callback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, Long.valueOf(feedSequence));
        // No extra argument is passed beyond the chat id and feed sequence, so the third parameter
        // is null.
        MEPClientInternal.openChat(chatId, feedSequence, null, callback);
    }

    public static void parseRemoteNotification(Intent intent, Callback<Map<String, String>> callback) {
        boolean hasSessionKey = false;
        // A null intent fails with MEPObjectNotFoundError before anything is parsed.
        if (intent == null) {
            Log.w(TAG, "parseRemoteNotification: no notification content!");
            if (callback != null) {
                callback.onError(MeetingError.MEPObjectNotFoundError.getErrorCode(), MeetingError.MEPObjectNotFoundError.getErrorMessage());
                return;
            }
            return;
        }
        Log.d(TAG, "parseRemoteNotification: notificationIntent={}", intent);
        Map<String, String> hashMap = new HashMap<>();
        // Parsing needs an active session; without one the method falls through to the
        // MEPNotLinkedError report at the end.
        if (SessionHolder.getInstance().getSession() != null) {
            // When action_loc_key matches this fixed value, only meet fields are returned (see the
            // branch below); any other value, or a missing one, takes the chat path.
            boolean equals = "MIA".equals(intent.getStringExtra("action_loc_key"));
            String stringExtra = intent.getStringExtra("request");
            String chatId = null;
            String meetId = null;
            String feedSequence = null;
            String todoSequence = null;
            String transactionSequence = null;
            String signatureSequence = null;
            // The request extra is optional JSON. If it is missing or malformed, every id stays
            // null and only the plain intent extras below can fill the map.
            if (TextUtils.isEmpty(stringExtra)) {
                Log.i(TAG, "parseRemoteNotification, no request field.");
            } else {
                JSONObject jSONObject = null;
                try {
                    jSONObject = new JSONObject(stringExtra);
                } catch (JSONException e) {
                    Log.i(TAG, "parseRemoteNotification, malformed request field.");
                    e.printStackTrace();
                }
                if (jSONObject != null) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("object");
                    if (optJSONObject != null) {
                        String originalBoardId = null;
                        JSONObject sessionObject = optJSONObject.optJSONObject("session");
                        // A session carrying session_key takes priority: its key becomes the meet
                        // id, original_board_id becomes the chat id, and scheduled_start_time is
                        // stored as text ("0" when absent, since optLong defaults to 0).
                        if (sessionObject != null) {
                            hasSessionKey = sessionObject.has("session_key");
                            if (hasSessionKey) {
                                meetId = sessionObject.optString("session_key");
                                originalBoardId = sessionObject.optString("original_board_id");
                                hashMap.put("scheduled_start_time", String.valueOf(sessionObject.optLong("scheduled_start_time")));
                            }
                        }
                        JSONObject boardObject = optJSONObject.optJSONObject("board");
                        if (!hasSessionKey && boardObject != null) {
                            chatId = boardObject.optString("id");
                            JSONArray feeds = boardObject.optJSONArray("feeds");
                            JSONObject feed;
                            if (feeds != null && feeds.length() > 0 && (feed = feeds.optJSONObject(0)) != null) {
                                feedSequence = feed.optString("sequence");
                            }
                            JSONArray todos = boardObject.optJSONArray("todos");
                            JSONObject todo;
                            if (todos != null && todos.length() > 0 && (todo = todos.optJSONObject(0)) != null) {
                                todoSequence = todo.optString("sequence");
                            }
                            JSONArray transactions = boardObject.optJSONArray("transactions");
                            JSONObject transaction;
                            if (transactions != null && transactions.length() > 0 && (transaction = transactions.optJSONObject(0)) != null) {
                                transactionSequence = transaction.optString("sequence");
                            }
                            JSONArray signatures = boardObject.optJSONArray("signatures");
                            if (signatures != null && signatures.length() > 0) {
                                JSONObject signature = signatures.optJSONObject(0);
                                if (signature != null) {
                                    signatureSequence = signature.optString("sequence");
                                }
                            }
                        } else {
                            // Reached when a session key was found or there is no board object;
                            // originalBoardId is then null unless the session supplied it.
                            chatId = originalBoardId;
                        }
                    } else {
                        Log.i(TAG, "parseRemoteNotification, no object field.");
                    }
                }
            }
            // The meet branch puts meet_id (from the JSON or the session_key extra) and
            // meet_started="true"; any chat id or sequences parsed above are dropped.
            if (equals) {
                if (TextUtils.isEmpty(meetId)) {
                    meetId = intent.getStringExtra("session_key");
                }
                if (!TextUtils.isEmpty(meetId)) {
                    hashMap.put("meet_id", meetId);
                }
                hashMap.put("meet_started", "true");
            } else {
                // The board_id extra is only a fallback when the JSON gave no chat id and no
                // session key, so a session notification without a board id yields no chat_id.
                if (TextUtils.isEmpty(chatId) && !hasSessionKey) {
                    chatId = intent.getStringExtra("board_id");
                }
                if (!TextUtils.isEmpty(chatId)) {
                    hashMap.put("chat_id", chatId);
                }
                if (!TextUtils.isEmpty(meetId)) {
                    hashMap.put("meet_id", meetId);
                }
                if (TextUtils.isEmpty(feedSequence)) {
                    feedSequence = intent.getStringExtra("feed_sequence");
                }
                if (!TextUtils.isEmpty(feedSequence)) {
                    hashMap.put("feed_sequence", feedSequence);
                }
                if (!TextUtils.isEmpty(todoSequence)) {
                    hashMap.put("todo_sequence", todoSequence);
                }
                if (!TextUtils.isEmpty(transactionSequence)) {
                    hashMap.put("transaction_sequence", transactionSequence);
                }
                if (!TextUtils.isEmpty(signatureSequence)) {
                    hashMap.put("signature_equence", signatureSequence);
                }
            }
            // Success is reported even when the map is empty, so callers must check for the keys
            // they need.
            if (callback != null) {
                callback.onSuccess(hashMap);
                return;
            }
            return;
        }
        Log.i(TAG, "parseRemoteNotification: user not linked!");
        if (callback != null) {
            callback.onError(MeetingError.MEPNotLinkedError.getErrorCode(), MeetingError.MEPNotLinkedError.getErrorMessage());
        }
    }

    public static void setLogLevel(LogLevelConfig config) {
        if (config != null) {
            Log.setLogLevel(config.getLevel());
        } else {
            // A null config sets level 100 instead of leaving the current level in place.
            Log.setLogLevel(100);
        }
    }

    public static void setupDomain(String domain, SslConfig sslConfig) {
        Log.i(TAG, "setupDomain: domain={}", domain);
        // Only the domain and SSL settings are passed on; the third argument is always null here.
        MEPClientInternal.setupDomain2(domain, sslConfig, null);
    }

    public static void showMEPWindow(Context context) {
        Log.i(TAG, "showMEPWindow: ");
        // Opens the dashboard when the board manager has it enabled, otherwise the main landing
        // screen, starting it from the given context.
        context.startActivity(MepCoreManager.getInstance().getBoardManager().isDashboardEnabled() ? DashboardActivity.getStartIntent(context) : MainActivity.createIntent(context));
    }

    public static void unlink(Callback<Void> callback) {
        Log.i(TAG, "unlink");
        // The session handler is refreshed right after the unlink request is made, without waiting
        // for the callback to report the unlink's result.
        DeviceUtils.unlink(callback);
        PinController sessionHandler = MEPClientInternal.getSessionHandler();
        if (sessionHandler != null) {
            sessionHandler.refresh();
        }
    }
}
