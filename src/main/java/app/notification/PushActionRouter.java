/*
 * Turns a push-notification intent into an app action based on its "action_loc_key" extra.
 * process2 is the general entry point and dispatches to handlers that ring for a meet, show an
 * incoming call, check that an invitation still exists, open a binder chat at a given feed, or
 * post an event; processCallingUI handles only MIA. Every chat-opening path ends in
 * openBinderChat, which loads the binder through a one-shot BinderService and opens the chat once
 * it is up to date. Meet invites received while the tracer is OFFLINE are parked on a main-looper
 * handler that polls every 3 s; handler and retryCount are static state shared by handleMeetInvite
 * and JoinHandler.
 */
package app.notification;

import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.call2.RingCallManager;
import app.common.MeetUiUtil;
import app.call3.Call;
import app.call3.CallState;
import app.events2.Payload;
import app.image.BinderUtil;
import app.model.BoardUserGroup;
import app.model.CallLog;
import app.model.MeetEntity;
import app.model.UserBinder;
import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.CallLogService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.update.TracerManager;
import app.meet.client.MEPClient;
import meet.config.MeetConfigState;
import api.Remote.ApiClient.UserState;
import app.session.SessionHolder;
import bus.EventDispatcher;
import app.config.FeatureFlags;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActionRouter {
    private static final String TAG = "b";
    /**
     * Bound to the main looper, so delayed join retries run on the main thread; message code 1 is
     * the only one used.
     */
    private static Handler handler = new JoinHandler(Looper.getMainLooper());
    /**
     * Counts failed online checks for the pending invite; each new invite and each successful
     * check reset it to 0.
     */
    private static int retryCount;

    /**
     * Resolves the invited meet and starts ringing for it, choosing one of three lookups. With
     * site names disabled, an unlinked client fetches an id with fetchAnonymousUserId and passes
     * it to queryMeetAnonymous, while a linked client calls retrieveMeetBinder3. With site names
     * enabled, the meet is fetched with retrieveMeetBinderByAccount. Lookup errors show a
     * Join_Failed toast. The intent is null when the call comes from process2 or from a
     * JoinHandler retry.
     */
    private static void joinMeetFromNotification(final Intent intent, final MeetNotificationData data) {
        Log.d(TAG, "joinMeet data={}", data);

        if (!AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext())) {
            // An empty userId ends the join in either branch without any message to the user.
            if (!TextUtils.isEmpty(data.userId)) {
                Log.d(TAG, "joinMeet: meet from current account");

                if (!MEPClient.isLinked()) {
                    MyProfileInteractorImpl.getInstance().fetchAnonymousUserId(new ResultCallback2<String>() {

                        @Override
                        public void onResult(String timeZone) {
                            InteractorFactory.getInstance().getNotificationInteractor().queryMeetAnonymous(data.sessionKey, timeZone, null, new ResultCallback2<UserBinder>() {
                                @Override
                                public void onResult(final UserBinder meet) {
                                    Log.d(TAG, "queryMeetAnonymous(), meet={}", meet);
                                    // An ended meet is dropped silently: no ring and no toast.
                                    if (!meet.isMeetEnded()) {
                                        RingCallManager.getInstance().startRingForMeet(meet, data.userId, false);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "queryMeetAnonymous(), errorCode={}, message={}", errorCode, message);

                                    // Only the anonymous path checks for a timed-out session; it
                                    // hands the intent, possibly null, to forceCheckSessionTimeout
                                    // instead of showing the toast.
                                    if (AccountManager.isSessionTimedOut(SessionHolder.getInstance().getBaseDomain())) {
                                        MeetUiUtil.forceCheckSessionTimeout(intent);
                                    } else {
                                        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onError(int errorCode, String s) {
                            Log.e(TAG, "getAnonymousUser(), errorCode={}, message={}", errorCode, s);
                            UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                        }
                    });
                } else {
                    LiveMeetManager.getInstance().retrieveMeetBinder3(data.sessionKey, true, new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(final UserBinder meet) {
                            Log.i(TAG, "retrieveMeetBinder(), meet={}", meet);
                            if (!meet.isMeetEnded()) {
                                RingCallManager.getInstance().startRingForMeet(meet, data.userId, false);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String s) {
                            Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, s);
                            UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                        }
                    });
                }
            }
        } else {
            if (!TextUtils.isEmpty(data.userId)) {
                Log.d(TAG, "joinMeet: meet from another account");
                LiveMeetManager.getInstance().retrieveMeetBinderByAccount(data.userId, data.sessionKey,
                        new ResultCallback2<MeetEntity>() {
                            @Override
                            public void onResult(MeetEntity meet) {
                                // A null result and a set call flag are both treated as an ended
                                // meet, which is only logged.
                                if (meet == null || meet.isCallFlag()) {
                                    Log.w(TAG, "joinMeet: meet is ended!");

                                } else {
                                    RingCallManager.getInstance().startRingForUser(meet, data.userId,
                                            false, data.fromNormalMIA);
                                }

                            }

                            @Override
                            public void onError(int errorCode, String s) {
                                Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, s);

                                UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                            }
                        });
            }

        }
    }

    /**
     * Reads call_id from request.object.user.call_logs[0]. It then loads the call log list and,
     * when the matching entry is ringing, opens the incoming-call screen. getJSONObject and
     * getJSONArray throw JSONException on a missing key, so a malformed request ends in the catch
     * block with no navigation.
     */
    private static void handleAcaNotification(Context context, Bundle extras) {
        if (extras == null) {
            Log.w(TAG, "onACA: no extras");
            return;
        }

        String request = extras.getString("request");
        Log.i(TAG, "onACA: request={}", request);

        if (TextUtils.isEmpty(request)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(request);
            JSONObject owner = object.getJSONObject("object");
            if (owner != null) {
                JSONObject user = owner.getJSONObject("user");
                if (user != null) {
                    JSONArray callLogs = user.getJSONArray("call_logs");
                    // Only the first entry of call_logs is used.
                    if (callLogs != null && callLogs.length() > 0) {
                        JSONObject logObject = callLogs.getJSONObject(0);
                        if (logObject != null) {
                            final String callId = logObject.getString("call_id");

                            CallLogService mSettingsInteractor = InteractorFactory.getInstance().getSettingsInteractor();
                            // A null settings interactor leaves the notification without effect.
                            if (mSettingsInteractor != null) {
                                mSettingsInteractor.loadCallLogs(new ResultCallback2<List<CallLog>>() {
                                    @Override
                                    public void onResult(List<CallLog> callLogs) {
                                        if (callLogs != null) {
                                            for (CallLog callLog : callLogs) {
                                                // The first log with the same call id decides; the
                                                // return stops the scan whether or not that call is
                                                // still ringing.
                                                if (Objects.equals(callId, callLog.getCallId())) {

                                                    Call call = new Call(callLog);
                                                    if (call.getStatus() == CallState.RINGING) {
                                                        Navigator.navigateToIncomingCall(context, call, null);
                                                    }

                                                    return;
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "onACA: errorCode={}, message={}", errorCode, errorMsg);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that the board named by board_id still exists and shows an "invitation has expired"
     * alert when the fetch returns null or fails; a found meet leads to no further action.
     * process2 also sends CDA here.
     */
    private static void handleBiaNotification(final Context context, Bundle extras) {
        Log.d(TAG, "onBIA(), " + extras);

        //check if the meet is existed or not
        BinderUtil.fetchMeetById(extras.getString("board_id"), new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(final UserBinder meet) {
                if (meet == null) {
                    MXAlertDialog.showAlert(context, context.getResources().getString(R.string.The_invitation_has_expired), R.string.OK, null);
                }

            }

            @Override
            public void onError(int errCode, String errMsg) {

                MXAlertDialog.showAlert(context, context.getResources().getString(R.string.The_invitation_has_expired), R.string.OK, null);
            }
        });
    }

    private static void handleCiaNotification(Context context, Bundle extras) {

    }

    /**
     * Entry for MIA invites from both process2 and processCallingUI. Resetting retryCount and
     * removing pending code-1 messages means a new invite replaces any invite still waiting for
     * the connection.
     */
    private static void handleMeetInvite(final Intent intent, final Bundle extras) {
        Log.d(TAG, "onMIA(), " + extras);

        retryCount = 0;
        handler.removeMessages(1);

        String sessionKey = extras.getString("session_key");
        String userId = extras.getString("user_id");

        // An invite for the meet LiveMeetManager already reports only leaves the floating view;
        // Objects.equals also matches when both ids are null.
        if (Objects.equals(sessionKey, LiveMeetManager.getInstance().getMeetId())) {
            UIDeviceHelper.exitFloating();
            return;
        }

        MeetNotificationData meetData = new MeetNotificationData();
        meetData.sessionKey = sessionKey;
        meetData.userId = userId;
        // fromNormalMIA defaults to false and is used only by the account-based ringing path.
        meetData.fromNormalMIA = extras.getBoolean("fromNormalMIA", false);

        UserState userState = TracerManager.getTracer().getUserState();
        // Only OFFLINE defers the join; any other state joins straight away.
        if (userState == UserState.OFFLINE) {
            TracerManager.getTracer().reconnect();

            // retry joining once the connection is back
            Message message = Message.obtain();
            message.what = 1;
            message.obj = meetData;
            // First online check comes 3 s later. JoinHandler then rechecks every 3 s until it has
            // failed 11 times, about 33 s after the invite.
            handler.sendMessageDelayed(message, 3000L);
            return;
        }

        joinMeetFromNotification(intent, meetData);

    }

    private static void handleMvaNotification(Context context, Bundle extras) {
        Log.d(TAG, "onMVA(), " + extras);

        String boardId = extras.getString("board_id");
        if (TextUtils.isEmpty(boardId)) {
        }
    }

    private static void handleTiaNotification(Context context, Bundle extras) {
        Log.d(TAG, "onTIA(), " + extras);

    }

    /**
     * Opens the chat of boardId after loading that binder. Callers have already rejected an empty
     * boardId. A null context returns before any spinner is shown. A new BinderService is created
     * per call and disconnected by whichever terminal callback fires first.
     */
    private static void openBinderChat(final Context context, String boardId, final Bundle extras) {
        if (context == null) {
            return;
        }

        final BinderService binderService = new BinderInteractor();
        binderService.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean success) {
                // The spinner is dismissed and the one-shot service released before the chat
                // opens; when extras is null the chat opens at feed sequence 0.
                ProgressHudManager.dismiss2();
                if (binderService != null) {
                    binderService.disconnect();
                }
                // The binder is loaded: its chat opens (at the feed the notification names, if any).
                app.meet.client.MEPClientInternal.openChat(boardId, extras == null ? 0 : extras.getLong("feed_sequence"), extras, null);
            }

            // A failed update only clears the spinner and releases the service: no chat opens and
            // the user gets no message.
            @Override
            public void onUpToDateFailed(int code, String message) {
                ProgressHudManager.dismiss2();
                if (binderService != null) {
                    binderService.disconnect();
                }
            }

            // This and the following callbacks only forward the event and listener to
            // BinderCallbackLogs; they do not touch the spinner, the connection or navigation.
            @Override
            public void onBinderUpdated() {
                BinderCallbackLogs.onBinderUpdated(this);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogs.onBinderThumbnailUpdated(this);
            }

            @Override
            public void onMemberTyping(final BoardUserGroup group, long timeStamp) {
                BinderCallbackLogs.onBinderMemberTyping(this, group, timeStamp);
            }

            @Override
            public void onBinderLoaded() {
                BinderCallbackLogs.onBinderSessionsUpdated(this);
            }

            @Override
            public void onBinderDeleted() {
                BinderCallbackLogs.onBinderDeleted(this);
            }

            @Override
            public void onLoadFailed(int code, String message) {
                BinderCallbackLogs.onBinderLoadFailed(this, code, message);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogs.onBinderRSVPUpdated(this);
            }

            @Override
            public void onSyncStarted() {
                BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
            }

            @Override
            public void onSyncFinished() {
                BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
            }

            @Override
            public void onItemUpdated(BinderService.ItemState item) {
                BinderCallbackLogs.onUserEnterBinder(this, item);
            }

            @Override
            public void onPermissionChanged(int permissions) {
                BinderCallbackLogs.onBaseObjectContentEdited(this, permissions);
            }

            @Override
            public void onItemsAdded(List sequences) {
                BinderCallbackLogs.onBinderMembersDeleted(this, sequences);
            }

            @Override
            public void onItemsRemoved(List sequences) {
                BinderCallbackLogs.onBinderMembersUpdated(this, sequences);
            }

            @Override
            public void onMembersCreated(List members) {
                BinderCallbackLogs.onBinderMembersCreated(this, members);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                ProgressHudManager.dismiss2();
                if (binderService != null) {
                    binderService.disconnect();
                }
            }

        });

        // The spinner is dismissed by the up-to-date callbacks and by onError2.
        ProgressHudManager.showSpinner(context);
        // The fetch starts only after the listener and spinner are in place, so the terminal
        // callback that dismisses the spinner has one to dismiss.
        binderService.fetchBinderById(boardId, null);
    }

    /**
     * Shared by most binder action keys. It needs a non-empty board_id and passes null extras, so
     * openBinderChat opens the chat at feed sequence 0.
     */
    private static void openChat2(Context context, Bundle extras) {
        Log.d(TAG, "openChat(), " + extras);

        String boardId = extras.getString("board_id");
        if (TextUtils.isEmpty(boardId)) {
            Log.e(TAG, "openChat(), binder id is empty");
            return;
        }

        MeetConfigState.getChatHelper();
        Log.w(TAG, "openChat(), callback listener is null!");
        openBinderChat(context, boardId, null);
    }

    private static void openTodo2(Context context, Bundle extras) {
        Log.d(TAG, "openTodo(), extras = " + extras);

        String boardId = extras.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            openBinderChat(context, boardId, null);
        } else {
            Log.e(TAG, "openTodo, boardId = " + boardId);
        }
    }

    private static void openTodoFlow(Context context, Bundle extras) {
        Log.d(TAG, "openTodo(), extras = " + extras);

        String boardId = extras.getString("board_id");
        String request = extras.getString("request");
        String actionKey = extras.getString("action_loc_key");

        Bundle arguments = new Bundle();
        try {
            JSONObject requestObject = new JSONObject(request);
            JSONObject object = requestObject.getJSONObject("object");
            JSONObject board = object.optJSONObject("board");
            long feedSequence;
            if (actionKey.equals("TRMA")) {
                JSONArray todos = board.optJSONArray("todos");
                JSONObject json = todos.getJSONObject(0);
                feedSequence = json.optLong("sequence");
                arguments.putString("type", "todo");
            } else {
                JSONArray flows = board.optJSONArray("flows");
                JSONObject json = flows.getJSONObject(0);
                feedSequence = json.optLong("sequence");
                arguments.putString("type", "flow");
            }

            // The board id is checked only after parsing, so a request that fails to parse aborts
            // even when board_id is present.
            if (!TextUtils.isEmpty(boardId)) {
                arguments.putLong("feed_sequence", feedSequence);
                openBinderChat(context, boardId, arguments);
            } else {
                Log.e(TAG, "openTodo, boardId = " + boardId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reached for TRAA, TRSA and TRUA. It opens the chat of request.object.board.id at
     * feeds[0].sequence, with type "feed". The board id comes from the request JSON, not from the
     * board_id extra. For example, board {"id":"x","feeds":[{"sequence":7}]} opens board x at
     * sequence 7; without a feeds array the sequence stays -1.
     */
    private static void openTransactionDetails(Context context, Bundle extras) {
        if (extras == null) {
            Log.w(TAG, "openTransactionDetails: no extras");
            return;
        }

        String request = extras.getString("request");
        Log.i(TAG, "openTransactionDetails: request={}", request);

        if (TextUtils.isEmpty(request)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(request);
            JSONObject owner = object.getJSONObject("object");
            if (owner != null) {
                JSONObject board = owner.getJSONObject("board");
                if (board != null) {
                    JSONArray feeds = board.optJSONArray("feeds");

                    long sequence = -1;
                    if (feeds != null) {
                        sequence = feeds.getJSONObject(0).optLong("sequence");
                    }

                    // optString returns an empty string for a missing id, so the check below skips
                    // navigation in that case.
                    String boardId = board.optString("id");
                    if (!TextUtils.isEmpty(boardId)) {
                        Bundle extras2 = new Bundle();
                        extras2.putString("type", "feed");
                        extras2.putLong("feed_sequence", sequence);
                        openBinderChat(context, boardId, extras2);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on action_loc_key and returns whether a handler ran. It returns false for a null
     * intent or extras, a null or unknown key, a key switched off by a feature flag, BDA, and GIA.
     */
    public static boolean process2(Context context, Intent intent) {
        Log.d(TAG, "process(), intent: " + intent);

        if (intent == null) {
            Log.e(TAG, "process() invalid intent!");
            return false;
        }

        boolean handled = false;
        Bundle extras = intent.getExtras();
        Log.d(TAG, "process(), extras = " + extras);

        if (extras == null) {
            Log.e(TAG, "process(), extras = null");
            return false;
        }

        String actionKey = extras.getString("action_loc_key");
        // The if chains below are independent but all compare the same key, so at most one branch
        // runs and the order matters only for the GIA reset.
        if ("MIA".equals(actionKey)) {
            // No intent is passed here, so a session timeout during the anonymous join is checked
            // with a null intent.
            handleMeetInvite(null, extras);
            handled = true;
        } else if ("MVA".equals(actionKey) || "MHA".equals(actionKey)) {
            // A set discard flag returns false at once, so MVA and MHA are then reported as
            // unhandled to the caller.
            if (FeatureFlags.getInstance().getBoolean(R.bool.discard_notificaion_MVA)) {
                Log.d(TAG, "process(), should not have MVA");
                return false;
            }
            handleMvaNotification(context, extras);
            handled = true;
        }

        if ("ACA".equals(actionKey)) {
            handleAcaNotification(context, extras);
            handled = true;
        }

        if ("BIA".equals(actionKey)) {
            if (FeatureFlags.getInstance().getBoolean(R.bool.discard_notification_BIA)) {
                Log.d(TAG, "process(), should not have BIA");
                return false;
            }
            handleBiaNotification(context, extras);
            handled = true;
        } else if ("CIA".equals(actionKey)) {
            if (FeatureFlags.getInstance().getBoolean(R.bool.discard_notification_CIA)) {
                Log.d(TAG, "process(), should not have CIA");
                return false;
            }
            handleCiaNotification(context, extras);
            handled = true;
        }

        if ("TIA".equals(actionKey)) {
            if (FeatureFlags.getInstance().getBoolean(R.bool.discard_notification_TIA)) {
                Log.d(TAG, "process(), should not have TIA");
                return false;
            }
            handleTiaNotification(context, extras);
            handled = true;
        }

        if ("BDA".equals(actionKey)) {
            // BDA is recognized but left unhandled
        } else if ("CDA".equals(actionKey)) {
            // CDA reuses the BIA existence check on board_id.
            handleBiaNotification(context, extras);
            handled = true;
        } else if ("BJA".equals(actionKey) || "BLA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        }

        // All of these keys open the binder chat at feed sequence 0 through openChat2.
        if ("BCA".equals(actionKey) || "BAA".equals(actionKey)
                || "BFA".equals(actionKey)
                || "BFDA".equals(actionKey)
                || "BPA".equals(actionKey)
                || "BVA".equals(actionKey)
                || "BMA".equals(actionKey)
                || "BNA".equals(actionKey)
                || "BEA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        }

        // The four P keys are routed identically to openChat2.
        if ("PA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        } else if ("PDA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        } else if ("PCA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        } else if ("PAA".equals(actionKey)) {
            openChat2(context, extras);
            handled = true;
        }

        if ("TCRA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("FRMA".equals(actionKey)) {
            openTodoFlow(context, extras);
            handled = true;
        } else if ("TUPA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TDLA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TASA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TDDA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TCPA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TCMA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TATA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TRMA".equals(actionKey)) {
            openTodoFlow(context, extras);
            handled = true;
        } else if ("TRPA".equals(actionKey)) {
            openTodo2(context, extras);
            handled = true;
        }

        if ("GIA".equals(actionKey)) {
            // GIA is forced to false so that it is logged as unhandled and the caller sees false.
            handled = false;
        }

        if ("PMA".equals(actionKey)) {
            // PMA posts an event instead of navigating.
            postNotificationEvent(context, extras);
            handled = true;
        }

        if ("TRAA".equals(actionKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        }
        if ("TRSA".equals(actionKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        }
        if ("TRUA".equals(actionKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        }

        // Only unhandled keys are logged here; handled ones were logged by their handlers.
        if (!handled) {
            Log.i(TAG, "process: action_loc_key={} not handled", actionKey);
        }

        return handled;
    }

    /**
     * Handles only MIA and, unlike process2, passes the intent on so a session-timeout check can
     * use it; intent must not be null because getExtras is called without a check.
     */
    public static void processCallingUI(Intent intent) {
        Log.d(TAG, "processCallingUI");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String actionKey = extras.getString("action_loc_key");
        if ("MIA".equals(actionKey)) {
            handleMeetInvite(intent, extras);
        }
    }

    /**
     * Wraps all the extras in a Payload of type 199 aimed at the session_key value and posts it on
     * the default EventDispatcher.
     */
    private static void postNotificationEvent(Context context, Bundle extras) {
        Payload payload = new Payload(199);
        payload.setExtras(extras);
        payload.setTarget(extras.getString("session_key"));

        EventDispatcher.getDefault().post(payload);
    }

    /**
     * Polls the tracer's user state for code-1 messages carrying a MeetNotificationData, joining
     * as soon as the state is ONLINE.
     */
    private static class JoinHandler extends Handler {

        JoinHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                UserState userState = TracerManager.getTracer().getUserState();
                // Once online, the counter is reset and any other pending retries are dropped, so
                // the invite joins once, with a null intent.
                if (userState == UserState.ONLINE) {
                    retryCount = 0;
                    handler.removeMessages(1);
                    joinMeetFromNotification(null, (MeetNotificationData) msg.obj);

                } else {
                    // Trace: retryCount is 1 after the first failed check at 3 s. Retries continue
                    // while it is 10 or less, and the 11th failed check, at about 33 s, shows
                    // Join_Failed and stops.
                    retryCount++;
                    if (retryCount <= 10) {
                        // A copy is posted because the message being handled still belongs to the
                        // looper's dispatch and is recycled after it returns.
                        handler.sendMessageDelayed(Message.obtain(msg), 3000L);

                    } else {
                        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                    }
                }
            }

            super.handleMessage(msg);
        }

    }

    /**
     * Carries the invite's fields from handleMeetInvite to joinMeetFromNotification, including
     * through a delayed message's obj.
     */
    private static class MeetNotificationData {
        String sessionKey;
        String userId;
        boolean fromNormalMIA;

        /**
         * Used in log output; the flag is printed under the label isFromNormalMIA.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MeetNotificationData").append('{');
            sb.append("sessionKey").append("='").append(sessionKey).append('\'');
            sb.append(", ").append("userId").append("='").append(userId).append('\'');
            sb.append(", ").append("isFromNormalMIA").append("='").append(fromNormalMIA).append('\'');
            sb.append('}');

            return sb.toString();
        }

    }

}
