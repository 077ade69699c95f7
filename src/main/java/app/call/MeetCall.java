/*
 * Drives one call that belongs to a live meet: it wraps a Call and its CallSession, writes call
 * outcomes to the server call log, and reacts to event-bus and session events. The constructor
 * registers on the event bus, opens a BinderInteractor on the meet's recording binder and, for the
 * host only, connects at once. startCall installs a save-files callback on LiveMeetManager; when
 * it succeeds, user settings are updated, the host invites the peer and the meet client is
 * dropped. releaseMeet nulls meetClient, so any later invite or settings update returns early, and
 * release unregisters from the event bus at most once.
 */
package app.call;

import app.call.CallHost;
import app.call.CallSession;

import app.callbase.BaseCall;
import app.controller.CallController;

import app.binder.BinderInteractor;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;

import app.call3.Call;
import app.call3.CallLogHelper;
import app.call3.CallState;

import app.core.InteractorFactory;
import app.core.ParcelableUser;

import app.events3.Callback;

import app.model.CallLog;
import app.model.SessionRoster;
import app.model.UserBinder;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import flow.Invitees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.peer.Peer;

import org.greenrobot.eventbus.Subscribe;

public class MeetCall extends BaseCall {

    private final static String TAG = "d";

    /**
     * Assigned only in the constructor, yet every method still checks it for null before reading
     * status or peer.
     */
    private Call call;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this call, and
     * startTimer posts timeout checks onto it.
     */
    private Handler handler = new Handler();
    private CallController.CallListener listener;
    /**
     * Created in the constructor and nulled by releaseMeet; nothing here creates it again, so
     * after release every use of it is skipped.
     */
    private BinderInteractor meetClient;
    private final CallLog callLog;
    /**
     * Lets release unregister from the event bus once, even if release runs more than once.
     */
    private boolean registered;

    /**
     * Works like updateCallLogStatus but also passes actor and originator to
     * updateCallLogWithBoard; on a null call or null status it only logs, and the callback is not
     * invoked.
     */
    public static void updateCallLog(Call call, CallState newStatus, String actor, String originator, ResultCallback2<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog callLog = (call != null) ? CallLogHelper.toCallLog(call) : null;
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().getSettingsInteractor().updateCallLogWithBoard(callLog, newStatus.getCode(), actor, originator, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Converts the Call to a CallLog and sends the state code to the settings interactor; every
     * caller in this class passes a null callback, so the result is never seen here.
     */
    public static void updateCallLogStatus(Call call, CallState newStatus, ResultCallback2<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        CallLog callLog = (call != null) ? CallLogHelper.toCallLog(call) : null;
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().getSettingsInteractor().updateCallLog(callLog, newStatus.getCode(), callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public Call getCall() {
        return call;
    }

    public MeetCall(Call call, CallSession session) {
        super(session);
        this.call = call;
        callLog = CallLogHelper.toCallLog(call);
        // Registered before any work that could post events; the flag lets release undo the
        // registration only once.
        EventBusHelper.register(this);
        registered = true;

        meetClient = new BinderInteractor();
        meetClient.addBinderCallbacks(null, null);
        // No callback is given, so a failed binder fetch is not reported to this call.
        meetClient.fetchBinderById(LiveMeetManager.getInstance().getRecordingId(), null);

        if (LiveMeetManager.getInstance().isHost()) {
            connect();
        }
    }

    @Override
    public void hangup(Callback<String> callback) {
        Log.i(TAG, "hangup() called with listener = {}", callback);
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        // The state read next is therefore the state from before this hangup.
        hangupRequested = true;
        CallState state = call.getStatus();
        Log.i(TAG, "hangup: old state={}", state);

        // The host records the outcome in the call log and then hangs up through the base class.
        if (LiveMeetManager.getInstance().isHost()) {
            // For the host, CONNECTED is logged as ENDED and INITIALIZED, RINGING or CONNECTING as
            // CANCELED; any other state writes no log before the base hangup.
            if (state == CallState.CONNECTED) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
            if (state == CallState.INITIALIZED || state == CallState.RINGING || state == CallState.CONNECTING) {
                updateCallLogStatus(call, CallState.CANCELED, null);
            }
            super.hangup(callback);
        } else {
            // A non-host logs ENDED only when the call is CONNECTED and isEstablished also holds,
            // so a non-host who hangs up earlier leaves the log unchanged.
            if (state == CallState.CONNECTED && isEstablished()) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
            super.hangup(callback);
        }
    }

    @Override
    public void hold(Callback<Void> callback) {
    }


    @Override
    public void setListener(CallController.CallListener l) {
        listener = l;
    }

    @Override
    public void sendDtmf(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public CallState getState() {
        // Returns null when there is no call, so callers must handle a null state.
        return (call != null) ? call.getStatus() : null;
    }

    @Override
    public CallHost getHost() {
        return (session != null) ? session.getHost() : null;
    }

    @Override
    public Peer getPeer() {
        // Falls back to the base class peer when no call is set.
        return (call != null) ? call.getPeer() : super.getPeer();
    }

    @Override
    public void startCall() {
        // The base start runs first; the switch to the meet happens only later, when
        // LiveMeetManager invokes the save-files callback.
        super.startCall();
        switchCall();
    }

    @Override
    protected void release() {
        // The listener is cleared before the meet client is disconnected, so nothing done during
        // teardown reaches it.
        super.release();
        listener = null;
        releaseMeet();
        if (registered) {
            EventBusHelper.unregister(this);
            registered = false;
        }
    }


    // invites the peer user of this call to the meet
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (call == null) {
            return;
        }
        // Each guard returns quietly: no call, an empty peer user id or an already released meet
        // client all skip the invite.
        String peerUserId = call.getPeerUserId();
        Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
        if (TextUtils.isEmpty(peerUserId)) {
            return;
        }
        if (meetClient == null) {
            return;
        }

        // A single-element list that holds only the peer's user id.
        final List<String> userIds = Arrays.asList(peerUserId);

        // The peer is invited by user id into the meet's own binder; errors are only logged.
        meetClient.createBinderWithDetails(null, userIds, null, null, null, 200, null, false, false, true, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.d(TAG, "invitePeerToMeet: onCompleted");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Only updates the call log and does not end the call: RINGING becomes NO_ANSWER, INITIALIZED
     * becomes FAILED, and any other state is only logged.
     */
    private void onTimeout() {
        if (session == null || call == null) {
            return;
        }
        Log.w(TAG, "startTimer: timeout, the call will be auto ended");
        CallState state = call.getStatus();
        if (state == CallState.RINGING) {
            updateCallLogStatus(call, CallState.NO_ANSWER, null);
        } else if (state == CallState.INITIALIZED) {
            updateCallLogStatus(call, CallState.FAILED, null);
        } else {
            Log.w(TAG, "startTimer: {} is ignoring", state);
        }
    }

    private void switchToMeet() {
        if (meetClient == null) {
            return;
        }
        // Sends the key "API_MXCallFlag" with the value "false"; on success the client is
        // released, so any call made after that returns early.
        Map<String, String> settings = new HashMap<>();
        settings.put("API_MXCallFlag", Boolean.FALSE.toString());
        meetClient.updateUserSettings(settings, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "switchToMeet: completed");
                releaseMeet();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private void switchCall() {
        Log.i(TAG, "switchCall: switching");
        LiveMeetManager.getInstance().setSaveFilesCallback(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "switchCallToMeet: completed");
                // switchToMeet and invitePeerToMeet both read meetClient, so they must run before
                // releaseMeet nulls it; the settings update itself finishes asynchronously.
                switchToMeet();
                if (LiveMeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }
                releaseMeet();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Safe to call again, because the null check makes any repeat call do nothing.
     */
    private void releaseMeet() {
        if (meetClient != null) {
            meetClient.disconnect();
            meetClient = null;
        }
    }

    /*
     *  Check if the user and peer user already have a private chat binder
     *  @param peer The user to be queried with
     *  @param callback The completion callback to receive the loaded binder
     */
    public static void checkPrivateChatExisting2(Peer peer, final boolean searchBoard, final ResultCallback2<UserBinder> callback) {
        // A null peer fails at once with code 404 and no lookup is made.
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }
        final TransactionManager transactionManager = new UserBindersInteractorImpl();
        String myId = SessionManager.getInstance().getPermissions().getUserId();

        final Invitees invitees = new Invitees();
        List<String> userIds = new ArrayList<>();
        // Your own id goes into userIds, but that list reaches the invitees only if the peer has a
        // user id.
        if (!TextUtils.isEmpty(myId)) {
            userIds.add(myId);
        }

        // Only ParcelableUser peers fill the invitees, in this order: user id, then unique id
        // grouped under its org id, then email; any other peer searches with empty invitees. For
        // example, an empty user id with unique id u1 in org o1 gives {o1: [u1]}, and your own id
        // is not included.
        if (peer instanceof ParcelableUser) {
            String peerId = ((ParcelableUser) peer).getUser().getUserId();
            if (!TextUtils.isEmpty(peerId)) {
                userIds.add(peerId);
                invitees.setUserIds(userIds);
            } else if (!TextUtils.isEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgIdMap = new HashMap<>();
                List<String> orgIds = new ArrayList<>();

                orgIds.add(peer.getUniqueId());
                orgIdMap.put(peer.getOrgId(), orgIds);
                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIdMap);

                invitees.setOrgIds(orgIdMap);
            } else if (!TextUtils.isEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                invitees.setEmails(emails);
            }
        }

        transactionManager.loadTransactionsFor(invitees, new ResultCallback2<List<UserBinder>>() {
            @Override
            public void onResult(List<UserBinder> binders) {
                if (binders != null && !binders.isEmpty()) {
                    // When several binders match, only the first is returned.
                    UserBinder binder = binders.get(0);
                    if (callback != null) {
                        callback.onResult(binder);
                    }
                } else {
                    // Reached on a null or empty list; a loadBoard error is turned into
                    // onResult(null) rather than onError, while an error from the first lookup is
                    // passed on unchanged.
                    if (searchBoard) {
                        transactionManager.loadBoard(invitees, false, new ResultCallback2<UserBinder>() {
                            @Override
                            public void onResult(UserBinder userBinder) {
                                if (callback != null) {
                                    callback.onResult(userBinder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    // audio event ids toggle the meet audio flag
    @Subscribe
    public void onAudioEvent(EventBusHelper.ObjectEvent event) {
        // Types 1794 and 1795 pass true and false to clearDeprecatedFlag; any other type is
        // ignored.
        switch (event.getType()) {
            case 1794:
                LiveMeetManager.getInstance().clearDeprecatedFlag(true);
                break;
            case 1795:
                LiveMeetManager.getInstance().clearDeprecatedFlag(false);
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.QuadEvent event) {
        // Only logs the event type and changes no state.
        int id = event.getType();
        Log.d(TAG, "onSubscribeEvent: id = {}", id);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host invites the peer and then the meet client is released, so any resume after the
        // first cannot send another invite.
        if (LiveMeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        releaseMeet();
    }

    @Override
    public void onSessionEvent(CallSession.ReconnectState state) {
        super.onSessionEvent(state);
        // RECONNECT_TIMEOUT and RECONNECT_FAILED both report onReconnectFailed; every other state
        // gets only the base class handling.
        switch (state) {
            case RECONNECTED:
                if (listener != null) {
                    listener.onReconnected(this);
                }
                break;
            case RECONNECTING:
                if (listener != null) {
                    listener.onReconnecting(this);
                }
                break;
            case RECONNECT_TIMEOUT:
            case RECONNECT_FAILED:
                if (listener != null) {
                    listener.onReconnectFailed(this);
                }
                break;
        }
    }

    @Override
    protected boolean onRosterLeft() {
        // ENDED is logged only when the base class reports that this user is leaving and the call
        // was CONNECTED.
        boolean leaving = super.onRosterLeft();
        if (leaving && call != null) {
            CallState state = call.getStatus();
            Log.i(TAG, "onRosterLeft: old state={}", state);
            if (state == CallState.CONNECTED) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
        }

        return leaving;
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        // The listener must be notified before release, because release clears it.
        if (listener != null) {
            listener.onCallEnded(this);
        }
        release();
    }

    @Override
    protected void startTimer() {
        // Posted with no delay, so onTimeout runs on a later turn of the handler's looper rather
        // than after a set interval.
        handler.post(() -> onTimeout());
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent event) {
        // Passed unchanged to the base class handleEvent.
        handleEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.UserValueEvent event) {
        // Type 1027 runs the roster-left logic and type 1025 may switch to the meet; any other
        // type is ignored.
        switch (event.getType()) {
            case 1027:
                onRosterLeft();
                break;
            case 1025:
                int count = getActiveCount();
                // The switch happens when more than two participants are active, or when the
                // event's user is someone else still waiting for a response and more than two are
                // waiting. For example, an active count of 3 switches, and so does a count of 2
                // with such a waiting user and a waiting count of 3.
                boolean waiting = !event.user.isMyself() && (event.user.getInviteState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE);
                if (count > 2 || (waiting && (getWaitingCount() > 2))) {
                    // switch this call to meet
                    switchToMeet();
                    // onResume releases meetClient right after switchToMeet has started its
                    // asynchronous settings update.
                    onResume();
                }
                break;
            default:
                break;
        }
    }
}
