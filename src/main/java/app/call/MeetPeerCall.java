/*
 * Drives a one-to-one call that runs on a live meet session and tracks the other party's progress
 * in a CallState that is reported to the listener. The constructor picks the peer and opens a
 * binder interactor on the meet's binder. It then either connects (host) or waits in CONNECTING.
 * dial sends a binder invitation followed by a meet invitation. Binder callbacks, event-bus roster
 * events and session reconnects feed checkPeerJoined, checkRsvpStatus and handleUserDeclined,
 * which move the state to CONNECTED, DECLINED or NO_ANSWER. When a third user joins or waits, the
 * call switches to a full meet and ends here; the interactor and the event-bus registration are
 * freed by release, onEnd or a completed switchToMeet.
 */
package app.call;

import app.call.CallHost;
import app.call.CallParticipant;
import app.call.CallSession;
import app.call.CallSession.ReconnectState;

import app.core.ParcelableUser;

import android.os.Handler;
import android.text.TextUtils;

import app.events2.Selection2;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import app.model.BoardUserGroup;
import app.model.SessionRoster;
import app.model.SessionRoster.InviteState;
import app.model.User;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.binder.BinderInteractorImpl;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.meet.MeetInfo;
import app.meet.Participant;

import app.call3.CallState;

import meet.config.MeetFeatureConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.callbase.BaseCall;

import app.peer.Peer;

import app.events3.Callback;

public class MeetPeerCall extends BaseCall {
    private static final String TAG = "b";
    /**
     * True while this object is on the event bus; release checks it so a second release does not
     * unregister again.
     */
    private boolean registered;
    private final CallHost host;
    /**
     * Last state reported to the listener; null after release, and onSessionEnded treats null like
     * an active call and turns it into ENDED.
     */
    private CallState callState;
    /**
     * The other party; it may be replaced once the binder's member list shows a member with a user
     * id.
     */
    private Peer peer;
    private final UserBinder binder;
    /**
     * Binder interactor for the meet's binder; releaseMeetSession sets it to null, which makes
     * later releases and switchToMeet do nothing.
     */
    private BinderService meetSession;
    /**
     * Bound to the Looper of the thread that builds this call, so startTimer runs onTimeOut on
     * that thread.
     */
    private Handler handler = new Handler();

    /**
     * Registers for events before setup so roster events that arrive meanwhile already reach this
     * object; host must also be a MeetInfo, since its session supplies the binder.
     */
    public MeetPeerCall(Peer peer, CallHost host, CallSession session) {
        super(session);
        this.host = host;

        EventBusHelper.register(this);
        registered = true;

        binder = ((MeetInfo) host).getSession();

        // With no peer given, the first board member that is not the current user becomes the
        // peer; if there is none, peer stays null and both invitations later fail with code 2.
        if (peer == null) {
            List<BoardUserGroup> users = binder.getBoardBinder().getMembers();
            for (BoardUserGroup user : users) {
                if (!user.isMyself2()) {
                    peer = new ParcelableUser(user);
                    break;
                }
            }
        }
        this.peer = peer;

        meetSession = new BinderInteractorImpl();
        meetSession.addBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean isForce) {
                // Rechecks whether the peer is in audio each time the binder content is current; a
                // forced refresh also reloads recent members.
                checkPeerJoined();

                if (isForce) {
                    meetSession.fetchRecentMembers(null);
                }
            }

            @Override
            public void onItemsAdded(List<BoardUserGroup> boardUserGroups) {
                // Only the host judges a decline here; a guest ignores member changes.
                if (!LiveMeetManager.getInstance().isHost()) {
                    return;
                }

                // With fewer than two users joined while the call is still active, a member change
                // is taken as the peer declining.
                if (getJoinedUserCount() < 2 && isActive()) {
                    handleUserDeclined();
                }
            }

            @Override
            public void onItemsRemoved(List<BoardUserGroup> boardUserGroups) {
                if (!LiveMeetManager.getInstance().isHost()) {
                    return;
                }

                if (getJoinedUserCount() < 2 && isActive()) {
                    // Because of the break below, only the first member other than the current
                    // user is examined; other removed members are ignored.
                    for (BoardUserGroup member : boardUserGroups) {
                        if (member.isMyself2()) {
                            continue;
                        }

                        // 20: declined
                        if (member.getAosmValue() == 20) {
                            Log.d(TAG, "Peer AOSM updated to DECLINED");
                            handleUserDeclined();
                        }

                        break;
                    }
                }
            }

            @Override
            public void onSessionsUpdated() {
                // A peer is needed for the query, and the cast below requires it to be a
                // ParcelableUser.
                if (!LiveMeetManager.getInstance().isHost() || MeetPeerCall.this.peer == null) {
                    return;
                }

                final String userId = ((ParcelableUser) MeetPeerCall.this.peer).getUser().getUserId();
                Log.d(TAG, "onBinderRSVPUpdated: userId={}", userId);

                // Asks for the peer's RSVP value alone; a result without the peer's id is ignored,
                // and errors are only logged.
                meetSession.countItemsByType(binder, Arrays.asList(userId), false, new ResultCallback2<Map<String, Integer>>() {
                    @Override
                    public void onResult(Map<String, Integer> result) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                        Integer rsvpStatus = result.get(userId);
                        if (rsvpStatus != null) {
                            checkRsvpStatus(rsvpStatus);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onThumbnailUpdated() {
                checkPeerJoined();

                meetSession.fetchRecentMembers(null);
            }
        }, null);

        // The listener is attached before loading starts, so no event from the load is missed.
        meetSession.loadContent(binder, null);

        // The host connects straight away; a guest starts in CONNECTING and waits for roster
        // events to report the peer.
        if (LiveMeetManager.getInstance().isHost()) {
            connect();
        } else {
            callState = CallState.CONNECTING;
        }
    }

    /**
     * Looks only at the first participant whose roster user exists and is not the current user. If
     * that user is in VoIP or on a telephony session, the state becomes CONNECTED and the listener
     * is told; otherwise the state is left as it was.
     */
    private void checkPeerJoined() {
        if (session == null) {
            Log.w(TAG, "checkPeerJoined: no meet session");
            return;
        }

        List<CallParticipant> participants = session.getParticipants();
        if (participants != null) {
            for (CallParticipant cp : participants) {
                SessionRoster user = ((Participant) cp).getUser();
                if (user == null || user.isMyself()) {
                    continue;
                }

                boolean isVoipJoined = user.isInVoipChannel();
                boolean isTelJoined = user.isInTelephonySession();

                Log.i(TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);

                if (isVoipJoined || isTelJoined) {
                    callState = CallState.CONNECTED;
                    if (listener != null) {
                        listener.onCallStateChanged(callState);
                    }
                }

                // Stops after the first other participant whether or not it joined, so later
                // participants never change the result.
                break;
            }
        }
    }

    /**
     * Only the declined value acts; every other RSVP value is ignored.
     */
    private void checkRsvpStatus(int rsvpStatus) {
        Log.d(TAG, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);

        switch (rsvpStatus) {
            // 20: declined
            case 20:
                handleUserDeclined();
                break;
            default:
                break;
        }
    }

    private void handleUserDeclined() {
        Log.d(TAG, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (listener != null) {
            listener.onCallStateChanged(callState);
        }

        Log.i(TAG, "onBinderMembersDeleted: declined by peer");
        // A host with files to save and sharing requested gets a selection event posted instead of
        // a hangup, so the call stays open for that step.
        if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() &&
                MeetFeatureConfig.isSharingRequested()) {
            Selection2 selection = Selection2.createAt(5001);
            EventBus.getDefault().post(selection);
        } else {
            // Calls the base hangup directly. The override in this class would overwrite DECLINED
            // with CANCELED for a host with fewer than two joined.
            super.hangup(null);
        }
    }

    /**
     * Does nothing once two users have joined or the call is no longer active; otherwise it
     * follows handleUserDeclined with NO_ANSWER as the state.
     */
    private void onTimeOut() {
        if (getJoinedUserCount() < 2 && isActive()) {
            Log.i(TAG, "onTimeOut: no answer");
            callState = CallState.NO_ANSWER;
            if (listener != null) {
                listener.onCallStateChanged(callState);
            }

            if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() &&
                    MeetFeatureConfig.isSharingRequested()) {
                Selection2 selection = Selection2.createAt(5001);
                EventBus.getDefault().post(selection);
            } else {
                super.hangup(null);
            }
        }
    }

    /**
     * Adds the peer to a binder and then goes on to sendMeetInvitation on both success and error,
     * so the callback is completed by the meet invitation. A null peer fails at once with code 2
     * and no request is sent.
     */
    private void sendBinderInvitation(Peer peer, Callback<Void> callback) {
        Log.d(TAG, "sendBinderInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User user = ((ParcelableUser) peer).getUser();
        List<String> emails = null;
        List<String> authUserIds = null;
        List<String> uniqueIds = new ArrayList<>();
        List<Map<String, Object>> orgMap = new ArrayList<>();
        // Uses one identifier in order: user id, then email, then unique id. A unique id in the
        // current user's org goes in uniqueIds. One from another org goes in orgMap as a single
        // entry, for example {"org_id": peer org, "unique_ids": [peer unique id]}.
        if (!TextUtils.isEmpty(user.getUserId())) {
            authUserIds = new ArrayList<>();
            authUserIds.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getPermissions().getOrgId(), peer.getOrgId())) {
                uniqueIds.add(peer.getUniqueId());
            } else {
                Map<String, Object> orgInfo = new HashMap<>();
                orgInfo.put("org_id", peer.getOrgId());
                List<String> uniqueId = new ArrayList<>();
                uniqueId.add(peer.getUniqueId());
                orgInfo.put("unique_ids", uniqueId);
                orgMap.add(orgInfo);
            }
        }

        meetSession.createBinderWithDetails(emails, authUserIds, uniqueIds, null,
                orgMap, 200, null, true,
                false, true, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {
                Log.d(TAG, "sendBinderInvitation: onCompleted");
                // The fetch is not awaited; sendMeetInvitation below starts at once with the peer
                // passed in, so a replacement peer found here only affects later lookups.
                meetSession.fetchMembers(new ResultCallback2<List<BoardUserGroup>>() {

                    @Override
                    public void onResult(List<BoardUserGroup> result) {
                        // Reads the field rather than the parameter, so the peer checked is the
                        // one currently held.
                        User user = ((ParcelableUser) MeetPeerCall.this.peer).getUser();
                        // A peer found only by email or unique id has no user id yet; the first
                        // other member of the meet's binder takes its place so later RSVP checks can
                        // use a user id.
                        if (result != null && TextUtils.isEmpty(user.getUserId())) {
                            for (BoardUserGroup member : result) {
                                if (member.isMyself2()) {
                                    continue;
                                }

                                MeetPeerCall.this.peer = new ParcelableUser(member);
                                if (listener != null) {
                                    listener.onPeerUpdated();
                                }
                                break;
                            }
                        }
                    }

                    // On error the peer keeps its earlier identity.
                    @Override
                    public void onError(int errorCode, String message) {
                        // NOOP
                    }
                });

                // The meet invitation is sent whether or not the peer was added to the binder, so
                // a binder error never blocks the invite.
                sendMeetInvitation(peer, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, errorMessage);
                sendMeetInvitation(peer, callback);
            }
        });
    }

    /**
     * Invites the peer into the live meet and maps the result onto callback: success passes null,
     * and failure passes the meet error's code and message. A null peer fails with code 2.
     */
    private void sendMeetInvitation(Peer peer, Callback<Void> callback) {
        Log.d(TAG, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User user = ((ParcelableUser) peer).getUser();
        List<String> emails = null;
        List<String> authUserIds = null;
        List<String> uniqueIds = new ArrayList<>();
        // Unlike the binder request, a peer from another org goes in a map keyed by org id, for
        // example {peer org: [peer unique id]}.
        Map<String, List<String>> orgUniqueIdMap = new HashMap<>();
        if (!TextUtils.isEmpty(user.getUserId())) {
            authUserIds = new ArrayList<>();
            authUserIds.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getPermissions().getOrgId(), peer.getOrgId())) {
                uniqueIds.add(peer.getUniqueId());
            } else {
                List<String> uniqueId = new ArrayList<>();
                uniqueId.add(peer.getUniqueId());
                orgUniqueIdMap.put(peer.getOrgId(), uniqueId);
            }
        }

        LiveMeetManager.getInstance().inviteToMeet3(null, emails,
                authUserIds, uniqueIds, null, orgUniqueIdMap, null, new MeetCallback<Void>() {

                    @Override
                    public void onSuccess(Void v) {
                        Log.i(TAG, "sendMeetInvitation: completed");
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MeetError err) {
                        Log.e(TAG, "sendMeetInvitation: error={}", err);
                        if (callback != null) {
                            callback.onError(err.getErrorCode(), err.getMessage());
                        }
                    }
                });
    }

    /**
     * Sets the user setting "API_MXCallFlag" to "false" and releases the interactor only after the
     * request succeeds. On error the interactor is kept and only the error is logged; with no
     * interactor nothing is sent.
     */
    private void switchToMeet() {
        if (meetSession != null) {
            Map<String, String> settings = new HashMap<>();
            settings.put("API_MXCallFlag", Boolean.FALSE.toString());
            meetSession.updateUserSettings(settings, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "switchToMeet: completed");

                    releaseMeetSession();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Disconnects once; clearing the field makes repeat calls do nothing.
     */
    private void releaseMeetSession() {
        if (meetSession != null) {
            meetSession.disconnect();
            meetSession = null;
        }
    }

    /**
     * A host hanging up before two users have joined reports CANCELED first, then the base hangup
     * runs.
     */
    @Override
    public void hangup(Callback<String> callback) {
        if (LiveMeetManager.getInstance().isHost() && getJoinedUserCount() < 2) {
            callState = CallState.CANCELED;
            if (listener != null) {
                listener.onCallStateChanged(callState);
            }
        }
        super.hangup(callback);
    }

    /**
     * Only a host on a binder whose scheduled start time is 0 sends invitations; in every other
     * case the callback succeeds at once without sending anything.
     */
    @Override
    public void dial(Callback<Void> callback) {
        if (LiveMeetManager.getInstance().isHost() && binder != null &&
                binder.getScheduledStartTime() == 0) {
            sendBinderInvitation(peer, callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * DTMF digits are not supported by this call type; every call throws.
     */
    @Override
    public void sendDtmf(char digit) {
        throw new UnsupportedOperationException("Not support for Nimbus Audio");
    }

    @Override
    public CallState getState() {
        return callState;
    }

    @Override
    public CallHost getHost() {
        return host;
    }

    /**
     * Prefers the peer held by the base class and falls back to this class's own peer when that is
     * null.
     */
    @Override
    public Peer getPeer() {
        Peer temp = super.getPeer();
        return temp == null ? peer : temp;
    }

    /**
     * Posts with no delay, so onTimeOut runs on the handler's thread after the current message
     * finishes rather than inside this call.
     */
    @Override
    protected void startTimer() {
        handler.post(() -> onTimeOut());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume tries the switch to a full meet, which also releases the interactor on
        // success.
        switchToMeet();
    }

    /**
     * Clears the state, frees the interactor and leaves the event bus; the registered flag makes a
     * repeat call skip the unregister.
     */
    @Override
    protected void release() {
        super.release();

        callState = null;

        releaseMeetSession();

        if (registered) {
            EventBusHelper.unregister(this);
            registered = false;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.UserValueEvent event) {
        switch (event.getType()) {
            // user roster entered
            case 1025:
                // Counted once and reused for both checks below.
                int joinedUserCount = getJoinedUserCount();
                Log.d(TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", joinedUserCount, event.user);

                // Moves to CONNECTING only when exactly two are joined and the entry is another
                // user who has joined; the id comparison also skips an entry carrying the current
                // user's id.
                if (listener != null && !event.user.isMyself() &&
                        event.user.getInviteState() == InviteState.JOINED &&
                        joinedUserCount == 2) {
                    // need not others in session
                    // only check whether inviting peer is joined
                    if (!TextUtils.equals(event.user.getUserId(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId())) {
                        callState = CallState.CONNECTING;
                        listener.onCallStateChanged(callState);
                    }
                }

                // Switches to a full meet when more than two have joined, or when another user is
                // waiting and the roster holds more than two. For example, 2 joined plus 1 waiting
                // with a roster of 3 switches, while 2 joined with a roster of 2 does not.
                boolean hasUserWaiting = !event.user.isMyself() &&
                        event.user.getInviteState() == InviteState.WAIT_FOR_RESPONSE;
                if (joinedUserCount > 2 || (hasUserWaiting && getRosterCount() > 2)) {
                    switchToMeet();

                    // Ends this call right after starting the switch without waiting for it. onEnd
                    // releases the interactor, so the switch's own release finds it already null.
                    onEnd();
                }
                break;
            // user roster updated
            case 1026:
                SessionRoster user = event.user;

                boolean isVoipJoined = user.isInVoipChannel();
                boolean isTelJoined = user.isInTelephonySession();

                // Only a move out of CONNECTING counts here: another user now in VoIP or on
                // telephony makes the state CONNECTED, and other states are left alone.
                if (listener != null && !user.isMyself() &&
                        callState == CallState.CONNECTING &&
                        (isVoipJoined || isTelJoined)) {
                    // need not others in session
                    // only check whether inviting peer is joined
                    if (!TextUtils.equals(user.getUserId(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId())) {
                        Log.d(TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}", isVoipJoined, isTelJoined, callState, user);
                        callState = CallState.CONNECTED;
                        listener.onCallStateChanged(callState);
                    }
                }
                break;
            // user roster cleared
            case 1027:
                onRosterLeft();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEnd() {
        // Runs the base end handling first, then disconnects the interactor.
        super.onEnd();

        releaseMeetSession();
    }

    @Override
    public void onSessionEvent(ReconnectState event) {
        super.onSessionEvent(event);
        // The peer may have joined while the session was reconnecting, so the joined check runs
        // again.
        if (event == ReconnectState.RECONNECTED) {
            checkPeerJoined();
        }
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded: mCallState={}", callState);
        // Null, CONNECTED and CONNECTING become ENDED; DECLINED, NO_ANSWER and CANCELED are kept
        // so the listener sees why the call ended.
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }

        if (listener != null) {
            // NO_ANSWER was already reported by onTimeOut, so it is not sent again; onCallEnded is
            // still sent whenever there is a listener.
            if (callState != CallState.NO_ANSWER) {
                listener.onCallStateChanged(callState);
            }
            listener.onCallEnded(this);
        }

        // Release comes last, after the listener has been told.
        release();
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent event) {
        // Dual-value events are passed to handleEvent unchanged.
        handleEvent(event);
    }
}
