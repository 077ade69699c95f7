/*
 * Keeps a process-wide singleton that turns call-log events into Call objects, tracks the one
 * active call session, and starts, joins, rejects or cancels calls through the meet manager.
 * setCallEventListener with a non-null listener subscribes a call-log interactor with this object
 * as its listener, so onUserCallLogsCreated and onUserCallLogsUpdated begin to fire and feed
 * incomingCalls, outgoingCalls, lastIncomingCall and callSession. joinCall and the start methods
 * move through chains of asynchronous callbacks, and each step asks tryCancelCall whether
 * cancelCall has flagged its ApiCallback in the meantime. Passing null to setCallEventListener, or
 * calling cleanup, drops this state.
 */
package com.belrazo.sdk2.chat.impl;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.data.DataManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.CallContactManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ContactNameUtil;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.options.MeetOptions;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.ChatClient;
import com.belrazo.sdk2.chat.ChatClientUCCallEx;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatClientImpl implements ChatClient, UserCallLogsInteractor.Listener {
    final static String TAG = "ChatClientImpl";

    /**
     * Regex class matching any character other than a digit, '*', '#' or '+'; with replaceAll it
     * turns "+1 (555) 010-9*2" into "+15550109*2".
     */
    public static final String PHONE_NUM_PATTERN = "[^0-9*#+]";
    /**
     * Gets onCallsReceived for a newly ringing incoming call and onCallsUpdated for each batch of
     * updated logs; null while no listener is set, and every dispatch checks for null first.
     */
    private ChatClientUCCallEx.CallEventListener callEventListener;
    /**
     * Caches Call objects by call ID so repeated events for one incoming call reuse one object;
     * cleared when the listener is removed.
     */
    private Map<String, Call> incomingCalls = new HashMap<>();
    /**
     * Same cache for logs with the outgoing direction; cleared together with incomingCalls.
     */
    private Map<String, Call> outgoingCalls = new HashMap<>();
    /**
     * The incoming call currently ringing; while it is non-null handleIncomingCall ignores every
     * further call. Cleared when that call reaches a final state in onUserCallLogsUpdated, when
     * ensureNoActiveCallSession finds its session stale, or when the listener is removed.
     */
    private Call lastIncomingCall;
    /**
     * The single session that counts as active; set only by createCallSession and dropped when its
     * call finishes, when its meet is no longer in progress, or when the listener is removed.
     */
    private CallSessionImpl callSession;
    /**
     * Meet session of the last session built by createCallSession; cleanup ends or leaves it
     * before releasing it.
     */
    private MeetSession meetSession;
    /**
     * Call-log subscription owned by this client; setCallEventListener cleans up the old one
     * before creating a new one, so only one subscription delivers events to this object.
     */
    private UserCallLogsInteractor callLogsInteractor;
    /**
     * Hash codes of ApiCallbacks flagged by cancelCall. An entry is consumed by
     * removeCanceledCallback once a step has acted on it, so each flag stops the first checking
     * step that sees it.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile ChatClientImpl instance = null;

    /**
     * The first check skips locking once an instance exists; the second check inside the lock
     * stops two threads that both passed the first from each building one. cleanup resets instance
     * to null, so the next call builds a fresh client with empty maps.
     */
    public static ChatClientImpl getInstance() {
        if (instance == null) {
            synchronized (ChatClientImpl.class) {
                if (instance == null) {
                    instance = new ChatClientImpl();
                }
            }
        }
        return instance;
    }


    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup() called");
        // When a meet session exists it is ended or left first; both outcomes clean it up and
        // clear the field and the singleton, so teardown finishes even if ending fails.
        if (meetSession != null) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            meetSession.endOrLeaveMeet(new ApiCallback<String>() {
                @Override
                public void onCompleted(String s) {
                    meetSession.cleanup();
                    meetSession = null;
                    instance = null;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "cleanup: endOrLeaveMeet onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    meetSession.cleanup();
                    meetSession = null;
                    instance = null;
                }
            });
        }

        // These run at once, without waiting for the meet to end; setCallEventListener(null) stops
        // contact tracking, clears both call caches and releases the call-log interactor.
        DataManager.getInstance().cleanup();
        if (callEventListener != null) {
            setCallEventListener(null);
        }
        // Cleared here too so getInstance hands out a new client even when there was no meet
        // session or its callback has not run yet.
        instance = null;
    }

    /**
     * Returns true when no session is held, or when the held one is stale because its meet session
     * or meet is missing or the meet is not in progress; a stale session is discarded first, along
     * with lastIncomingCall when it is that session's call. Returns false only while the held
     * session's meet is in progress, which callers treat as a refusal of the new call.
     */
    private boolean ensureNoActiveCallSession() {
        if (callSession == null) {
            return true;
        }

        MeetSession meetSession = callSession.getMeetSession();
        if (meetSession == null || meetSession.getMeet() == null || !meetSession.getMeet().isInProgress()) {
            Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");

            // Clear the last Incoming Call object first
            if (lastIncomingCall != null && lastIncomingCall.equals(callSession.getCall())) {
                Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
                this.lastIncomingCall = null;
            }
            callSession = null;
            return true;
        }

        Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
        return false;
    }

    public boolean isMobileNumber(String phoneNumber, com.belrazo.binder.model.entity.UserObject user) {
        if (user == null)
            return false;
        // PhoneNumberUtils.compare tolerates formatting differences between the two numbers; a
        // null user gives false before any comparison.
        return PhoneNumberUtils.compare(phoneNumber, user.getPhoneNumber());
    }

    /**
     * Rings at most one incoming call. It returns early when a session's meet is in progress or
     * any meet exists, and it stores the call in lastIncomingCall before the asynchronous status
     * update, so a second call arriving while the update is pending takes the "call existing"
     * branch.
     */
    private void handleIncomingCall(final Call call) {
        Log.i(TAG, "handleIncomingCall: begin");
        if (!ensureNoActiveCallSession() || MeetManager.isMeetExisting()) {
            Log.w(TAG, "handleIncomingCall: already in a call/meet!");
            return;
        }

        if (lastIncomingCall == null) {
            Log.i(TAG, "handleIncomingCall: received a new call");
            lastIncomingCall = call;
            // The listener hears of the call only after the server accepts the RINGING state.
            CallSessionImpl.updateCallStatus(call, CallState.RINGING, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "handleIncomingCall: completed");
                    if (callEventListener != null) {
                        callEventListener.onCallsReceived(Arrays.asList(new Call[]{call}));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "handleIncomingCall: errorCode={}, message={}", errorCode, errorMessage);
                    // If the update fails but the call already reads RINGING, the listener is
                    // still told; on other errors it is not. lastIncomingCall stays set in both
                    // cases, so later calls are ignored until an update log clears it.
                    if (call != null && call.getState() == CallState.RINGING) {
                        Log.i(TAG, "handleIncomingCall: already in ring");

                        // Dispatch the incoming call to the registered listener
                        if (callEventListener != null) {
                            callEventListener.onCallsReceived(Arrays.asList(new Call[]{call}));
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "handleIncomingCall: call existing");
        }

        Log.i(TAG, "handleIncomingCall: end");
    }

    /**
     * Builds Calls from created logs, reusing cached objects by call ID; outgoing logs are only
     * cached. Of the incoming ones, only the first is considered. Example: batch [outgoing A,
     * incoming B in RINGING, incoming C] caches all three, collects [B, C], and hands only B to
     * handleIncomingCall.
     */
    @Override
    public void onUserCallLogsCreated(final List<CallLog> callLogs) {
        // Only incoming calls are passed on to handleIncomingCall()
        if (callLogs == null || callLogs.isEmpty())
            return;

        List<Call> calls = new ArrayList<>();
        for (CallLog callLog : callLogs) {
            if (callLog == null) {
                continue;
            }

            // 20: incoming call, 10: outgoing call
            int direction = callLog.getDirection();
            if (direction == 20) {
                // Lookup-then-insert keeps one Call object per call ID across events.
                Call call = incomingCalls.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    incomingCalls.put(callLog.getCallId(), call);
                }
                calls.add(call);
            } else if (direction == 10) {
                Call call = outgoingCalls.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    outgoingCalls.put(callLog.getCallId(), call);
                }
            }
        }

        // A batch with no incoming logs has nothing to ring.
        if (calls.isEmpty()) {
            return;
        }

        // Check only first incoming call log
        Call call = calls.get(0);
        Log.i(TAG, "onUserCallLogsCreated: call={}", call);
        // Calls already past RINGING are not rung again.
        if (call != null && (call.getState() == CallState.INITIALIZED || call.getState() == CallState.RINGING)) {
            handleIncomingCall(call);
        }
    }

    /**
     * For each updated log, finds or creates the cached Call for its direction and collects it
     * (both directions here, unlike the create handler), then updates local state: a finished
     * ringing call frees lastIncomingCall, and a change to the active session's call may post a
     * feed, end a background meet and drop the session. The whole collected batch then goes to the
     * listener, even when it is empty.
     */
    @Override
    public void onUserCallLogsUpdated(final List<CallLog> callLogs) {
        if (callLogs == null || callLogs.isEmpty())
            return;

        List<Call> calls = new ArrayList<>();
        for (CallLog callLog : callLogs) {
            if (callLog == null) {
                continue;
            }

            Call call = null;
            // 20: incoming call, 10: outgoing call
            int direction = callLog.getDirection();
            if (direction == 20) {
                call = incomingCalls.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    incomingCalls.put(callLog.getCallId(), call);
                }
                calls.add(call);
            } else if (direction == 10) {
                call = outgoingCalls.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    outgoingCalls.put(callLog.getCallId(), call);
                }
                calls.add(call);
            }

            // Logs with a direction other than 20 or 10 leave call null and add nothing to the
            // batch.
            if (call == null) {
                continue;
            }

            CallState state = call.getState();
            // A ringing incoming call that ends up CANCELED, DECLINED, NO_ANSWER, ENDED or FAILED
            // frees the slot so handleIncomingCall accepts the next call.
            if (lastIncomingCall != null && lastIncomingCall.equals(call) &&
                    (state == CallState.CANCELED || state == CallState.DECLINED || state == CallState.NO_ANSWER || state == CallState.ENDED
                            || state == CallState.FAILED)) {
                lastIncomingCall = null;
            }

            // Only updates for the call held by the active session touch the session and meet
            // below.
            boolean isLastCallSession = callSession != null && call.equals(callSession.getCall());
            Log.i(TAG, "onUserCallLogsUpdated: call={}, isLastCallSession={}", call, isLastCallSession);
            if (isLastCallSession) {
                // For an outgoing call of the active session, ENDED, DECLINED, CANCELED and
                // NO_ANSWER are each posted as a call feed of the same state; FAILED posts
                // nothing.
                if (call.isOutgoing()) {
                    if (state == CallState.ENDED) {
                        CallSessionImpl.sendCallFeed(call, CallState.ENDED);
                    } else if (state == CallState.DECLINED) {
                        CallSessionImpl.sendCallFeed(call, CallState.DECLINED);
                    } else if (state == CallState.CANCELED) {
                        CallSessionImpl.sendCallFeed(call, CallState.CANCELED);
                    } else if (state == CallState.FAILED) {

                    } else if (state == CallState.NO_ANSWER) {
                        CallSessionImpl.sendCallFeed(call, CallState.NO_ANSWER);
                    }
                }

                // Runs before the session is dropped, ending a meet still running in the
                // background once its call has finished.
                if (state.isFinished() && MeetManager.getInstance().isMeetInBackground()) {
                    Log.i(TAG, "onUserCallLogsUpdated: end background meet");
                    MeetManager.getInstance().endMeet(null);
                }

                if (state.isFinished()) {
                    // Dropping the session lets ensureNoActiveCallSession return true at once for
                    // the next call.
                    callSession = null;
                }
            }
        }

        // Dispatch the updated calls to the registered listener
        if (callEventListener != null) {
            callEventListener.onCallsUpdated(calls);
        }
    }

    @Override
    public void onUserCallLogsDeleted(List<CallLog> list) {

    }

    public User getContactWithUserId(String userId) {
        // Wraps the call-contact manager's contact in a UserImpl; null when the manager has none
        // for the ID.
        UserObject userContact = CallContactManager.getInstance().getContactWithUserId(userId);
        if (userContact != null) {
            return new UserImpl(userContact);
        }
        return null;
    }

    public User getContactWithNumber(String phoneNumber) {
        // Same lookup keyed by phone number, also null when nothing matches.
        UserObject userContact = CallContactManager.getInstance().getContactWithNumber(phoneNumber);
        if (userContact != null) {
            return new UserImpl(userContact);
        }
        return null;
    }

    @Override
    public void getContactWithUniqueId(String uniqueId, String orgId, ApiCallback<User> callback) {
        Log.i(TAG, "getContactWithUniqueId() called() with uniqueId = {}, orgId = {}, callback = {}", uniqueId, orgId, callback);
        final UserContactsInteractor interactor = InteractorFactory.getInstance().makeUserContactsInteractor();
        interactor.init(DataManager.getInstance(), null);

        interactor.subscribe(new ResultCallback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> response) {
                Log.i(TAG, "getContactWithUniqueId() subscribe contacts success with contact size = {}", response.size());

                // Iterate the response collection to find the saved contact.
                UserImpl user = null;
                for (UserContact contact : response) {
                    if (contact == null) {
                        continue;
                    }
                    if (TextUtils.equals(uniqueId, contact.getUniqueId()) && TextUtils.equals(orgId, contact.getOrgId())) {
                        user = new UserImpl(contact);
                        break;
                    }
                }

                // The interactor is released after a successful scan, before the callback runs.
                interactor.cleanup();

                callback.onCompleted(user);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getContactWithUniqueId() subscribe failed with errorCode = {}, errorMsg = {}", errorCode, errorMsg);

                callback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void joinCall(final Call call, final ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);
        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }

        // Both paths prepare the meet here; the start path prepares it again right before
        // startMeet.
        MeetManager.getInstance().prepareMeet(true, false);

        // Used only on the join path: after joining, a session is built unless the caller canceled
        // meanwhile; a join failure goes straight to the callback.
        final MeetManager.MeetJoinListener joinListener = new MeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(callback, null)) {
                    return;
                }

                createCallSession(call, meetId, callback);
            }

            @Override
            public void onJoinFailed(int errorCode, String errorMsg) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onMeetInfo(MeetManager.MeetJoinInfo wrapper) {
            }
        };

        if (d.a.a.a.a.e_2.d(call.getMeetId())) {
            // On this path an in-progress session makes joinCall return without calling the
            // callback.
            if (!ensureNoActiveCallSession()) {
                return;
            }

            MeetOptions.StartOptions startOptions = new MeetOptions.StartOptions();
            // Title is the _s_Call string filled with the current user's name, unlike startCall,
            // which uses ContactNameUtil's display name.
            startOptions.title = AppResources.getString(R.string._s_Call, AppSession.getInstance().getCurrentUser().getName());
            startOptions.autoJoin = true;

            MeetManager.getInstance().prepareMeet(true, false);
            MeetManager.getInstance().startMeet(startOptions, null,
                    false, new MeetManager.MeetStartListener() {
                        @Override
                        public void onMeetStarted(String meetId) {
                            Log.i(TAG, "joinCall() success.");
                            if (tryCancelCall(callback, null)) {
                                return;
                            }

                            // A null result callback means the update is not awaited; session
                            // creation goes ahead at once.
                            CallSessionImpl.updateCallStatus(call, CallState.CONNECTING,
                                    MeetManager.getInstance().getCallerId(),
                                    MeetManager.getInstance().getCallerName(), null);
                            createCallSession(call, meetId, callback);
                        }

                        @Override
                        public void onMeetStartFailed(int errCode, String errMsg) {
                            Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                        }
                    });
        } else {
            // Once audio has auto-joined, and unless canceled, the call is marked CONNECTED; if
            // that update fails the caller gets the error and the meet is ended.
            final MeetManager.AudioAutoJoinListener audioJoinListener = new MeetManager.AudioAutoJoinListener() {
                @Override
                public void onAudioAutoJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    if (tryCancelCall(callback, null)) {
                        return;
                    }

                    // Repeats the d check on the meet ID; CONNECTED is sent only when it does not
                    // pass.
                    if (!d.a.a.a.a.e_2.d(call.getMeetId())) {
                        CallSessionImpl.updateCallStatus(call, CallState.CONNECTED,
                                new ResultCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        // Must end the meet
                                        if (callback != null) {
                                            callback.onError(errorCode, errorMessage);
                                        }
                                        MeetManager.getInstance().endMeet(null);
                                    }
                                });
                    }
                }

                @Override
                public void onAudioAutoJoinFailed(ErrorInfo error) {
                    // The ApiCallback is not told of the audio failure here; the call is marked
                    // FAILED without awaiting the result.
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}",
                            error.getErrorCode(), error.getErrorMessage());
                    CallSessionImpl.updateCallStatus(call, CallState.FAILED, null);

                    // Must end the meet
                    MeetManager.getInstance().endMeet(null);
                }
            };

            // The meet is joined only after the server accepts CONNECTING; a rejected update
            // reports to the callback and no meet is joined.
            CallSessionImpl.updateCallStatus(call, CallState.CONNECTING, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    MeetManager.getInstance().joinMeet(call.getMeetId(), false, joinListener, audioJoinListener);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * @param apiCallback if {@code null} returns {@code false}
     */
    final boolean isCallbackCanceled(ApiCallback<CallSession> apiCallback) {
        // A cancel matches only when cancelCall got this callback's hashCode(); keys never put
        // read as false.
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * @param call cannot be {@code null}
     * @param meetId Meet ID.
     */
    private void createCallSession(final Call call, String meetId, final ApiCallback<CallSession> apiCallback) {
        // Queries the meet's binder by meet ID, checks for cancel once more, then builds
        // MeetSessionImpl and CallSessionImpl and stores both in fields before handing the session
        // to the callback. The fields are set even when apiCallback is null; a cancel at this
        // point ends the meet and stores nothing.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new ResultCallback<Binder>() {
            @Override
            public void onCompleted(Binder binder) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }

                // Overwrites any earlier meetSession and callSession.
                meetSession = new MeetSessionImpl(binder);
                callSession = new CallSessionImpl(call, meetSession);
                // apiCallback may be null here.
                if (apiCallback != null) {
                    apiCallback.onCompleted(callSession);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.",
                        errorCode, errorMessage);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    final void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            // Deleting the flag keeps a later flow that passes the same callback object from being
            // stopped by this cancel.
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * @param call       call log to mark as canceled, may be {@code null}.
     * @return {@code true} if the callback had been canceled
     */
    final boolean tryCancelCall(ApiCallback<CallSession> apiCallback, CallLog call) {
        // For a flagged callback, optionally updates the given call log with code 200 (outcome
        // only logged), ends any meet, consumes the flag and returns true so the caller stops. A
        // null or unflagged callback returns false with no side effects. Every call site in this
        // class passes null for the log, so here only the meet end and flag removal happen.
        if (isCallbackCanceled(apiCallback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (call != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", call);
                UserCallLogsInteractor interactor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
                interactor.updateCallLog(call, 200, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "tryCancelCall: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
            MeetManager.getInstance().endMeet(null);

            removeCanceledCallback(apiCallback);
            return true;
        }

        return false;
    }

    @Override
    public void cancelCall(int callbackHash) {
        // An existing meet is ended at once; the flag then stops the next step of that callback's
        // flow that runs tryCancelCall or isCallbackCanceled.
        if (MeetManager.isMeetExisting()) {
            Log.i(TAG, "cancelCall: meet existing, end directly!");
            MeetManager.getInstance().endMeet(null);
        }

        Log.i(TAG, "cancelCall: callbackHash={}", callbackHash);
        // Flagging the same hash twice just overwrites the entry.
        canceledCallbacks.put(callbackHash, true);
    }

    @Override
    public void startCall(User contact, final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startCall() called with: user = {}, apiCallback = {}", contact, apiCallback);
        // Refuses with -3000 while a session's meet is in progress.
        if (!ensureNoActiveCallSession()) {
            if (apiCallback != null) {
                apiCallback.onError(-3000, "Existing call session");
            }

            return;
        }

        final MeetOptions.StartOptions startOptions = new MeetOptions.StartOptions();
        startOptions.title = AppResources.getString(R.string._s_Call, ContactNameUtil.getDisplayName(AppSession.getInstance().getCurrentUser()));
        startOptions.autoJoin = true;

        MeetManager.getInstance().prepareMeet(true, false);

        // Only a UserImpl contact goes ahead; any other User, null included, gets -3000 "No peer
        // user info.".
        if (contact instanceof UserImpl) {
            Log.i(TAG, "startCall: check existing 1 on 1 binder");
            CallSessionImpl.checkPrivateChatExisting(contact, true, new ResultCallback<Binder>() {
                @Override
                public void onCompleted(Binder binder) {
                    // This check only consumes the flag and returns; no meet has been started yet
                    // by this flow, so none is ended here.
                    if (isCallbackCanceled(apiCallback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(apiCallback);
                        return;
                    }

                    Log.i(TAG, "checkPrivateChatExisting: completed");
                    MeetManager.getInstance().startMeet(startOptions, null,
                            false, new MeetManager.MeetStartListener() {
                                @Override
                                public void onMeetStarted(String meetId) {
                                    Log.i(TAG, "onMeetStarted: meetId={}", meetId);
                                    // Its return value is ignored; a flagged callback ends the
                                    // meet just started.
                                    tryCancelCall(apiCallback, null);
                                }

                                @Override
                                public void onMeetStartFailed(int errCode, String errMsg) {
                                    Log.e(TAG, "onMeetStartFailed: errorCode={}, errMsg={}", errCode, errMsg);
                                    if (apiCallback != null) {
                                        apiCallback.onError(errCode, errMsg);
                                    }
                                }
                            });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, errorMessage);
                    }
                }
            });
        } else {
            if (apiCallback != null) {
                apiCallback.onError(-3000, "No peer user info.");
            }
        }
    }

    @Override
    public void startPBXCall(String phoneNumber, final ApiCallback<CallSession> apiCallback) {
        // Delegates with a null user, so the UserImpl cast in the overload is skipped.
        startPBXCall(null, phoneNumber, apiCallback);
    }

    public void startPBXCall(User user, String numberStr, final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startPBXCall: user={}, number={}", user, numberStr);

        // The d check on the raw string throws, while the same check on the stripped dial string
        // below returns quietly without calling the callback.
        if (d.a.a.a.a.e_2.d(numberStr)) {
            throw new IllegalArgumentException("The number must not be empty!");
        }

        // Strip every character that is not a digit, '*', '#' or '+'.
        String number = numberStr.replaceAll(PHONE_NUM_PATTERN, "");
        Log.i(TAG, "startPBXCall: dialString={}", number);
        if (d.a.a.a.a.e_2.d(number)) {
            Log.w(TAG, "startPBXCall: empty number");
            return;
        }

        // Same refusal as startCall, made only after the number checks above.
        if (!ensureNoActiveCallSession()) {
            if (apiCallback != null) {
                apiCallback.onError(-3000, "Existing call session");
            }

            return;
        }

        final MeetOptions.StartOptions startOptions = new MeetOptions.StartOptions();
        startOptions.title = AppResources.getString(R.string._s_Call, ContactNameUtil.getDisplayName(AppSession.getInstance().getCurrentUser()));
        startOptions.autoJoin = true;

        MeetManager.getInstance().prepareMeet(true, false);

        // A non-null user must be a UserImpl or the cast throws ClassCastException; only its
        // UserObject is passed on.
        UserObject remoteUser = user != null ? ((UserImpl) user).getUserObject() : null;
        startPBXMeet(startOptions, remoteUser, numberStr, apiCallback);
    }

    private void startPBXMeet(MeetOptions.StartOptions options, UserObject remoteUser,
                              String number, final ApiCallback<CallSession> apiCallback) {
        // On start only the cancel check runs; a start failure goes to the callback when one is
        // given.
        final MeetManager.MeetStartListener startListener = new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetId) {
                tryCancelCall(apiCallback, null);
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };
        MeetManager.getInstance().startMeet(options, null, false, startListener);
    }

    @Override
    public void setCallEventListener(ChatClientUCCallEx.CallEventListener listener) {
        // A non-null listener starts contact tracking and replaces the call-log subscription with
        // one that reports to this object, which drives the created and updated handlers; its
        // subscribe result is ignored. Setting a listener again resubscribes from scratch.
        callEventListener = listener;
        if (callEventListener != null) {
            final ResultCallback<List<CallLog>> resultCallback = new ResultCallback<List<CallLog>>() {
                @Override
                public void onCompleted(List<CallLog> callLogs) {

                }

                @Override
                public void onError(int errCode, String errMsg) {

                }
            };
            CallContactManager.getInstance().start();
            // The old subscription is cleaned first so two interactors never both deliver events
            // here.
            if (callLogsInteractor != null) {
                callLogsInteractor.cleanup();
            }
            callLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            callLogsInteractor.init(AppSession.getInstance().getCurrentUser(), this);
            callLogsInteractor.subscribe(resultCallback);
        } else {
            CallContactManager.getInstance().stop();
            // The session and ringing call are forgotten without ending any meet.
            callSession = null;
            lastIncomingCall = null;

            incomingCalls.clear();
            outgoingCalls.clear();

            if (callLogsInteractor != null) {
                callLogsInteractor.cleanup();
                callLogsInteractor = null;
            }
        }
    }

    @Override
    public void rejectCall(Call call, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        // The callback completes with null once DECLINED is accepted. lastIncomingCall is not
        // touched here; it stays set until an update log shows the call in a final state.
        CallSessionImpl.updateCallStatus(call, CallState.DECLINED, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    public void addContactWithUserId(String userId, final ApiCallback<User> callback) {
        // The add runs only when the d check on userId does not pass; otherwise the callback is
        // never called.
        if (!d.a.a.a.a.e_2.d(userId)) {
            CallContactManager.getInstance().addContact(userId, new ResultCallback<UserContact>() {
                @Override
                public void onCompleted(UserContact contact) {
                    Log.i(TAG, "addContactWithUserId: completed");
                    // A completed add with a null contact leaves the callback uncalled.
                    if (callback != null && contact != null) {
                        callback.onCompleted(new UserImpl(contact));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }
}
