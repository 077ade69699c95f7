package app.callbase;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;

import app.call.CallHost;
import app.call.CallParticipant;
import app.call.CallSession;
import app.call3.CallState;
import app.controller.CallController;
import app.events3.Callback;
import app.meet.MeetSession;
import app.peer.Peer;

/**
 * What a one-to-one call run over a meeting shares (app.call.MeetPeerCall, app.call.MeetCall): the
 * meeting session it runs in, ringing the peer until the ring times out, counting who joined,
 * hanging up (ending the meet when the caller is left alone) and the session's reconnecting and
 * end. The subclasses keep the call's state and tell their listener.
 */
public abstract class BaseCall implements CallController {
    private static final String TAG = "BaseCall";
    /** How long the peer is rung before the call counts as not answered. */
    protected static final long RING_TIMEOUT_MS = 60_000L;

    protected CallSession session;
    protected CallController.CallListener listener;
    /** The user hung up (so a session end is the user's own doing). */
    protected boolean hangupRequested;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable ringTimeout = this::startTimer;
    private boolean active;
    private boolean established;

    protected BaseCall(CallSession session) {
        this.session = session;
        this.active = true;
        if (session instanceof MeetSession) {
            MeetSession meetSession = (MeetSession) session;
            meetSession.setReconnectCallback(this::onSessionEvent);
            meetSession.setEndCallback(value -> onSessionEnded());
        }
    }

    /** Starts ringing: when the ring time is up, startTimer() decides what a missing answer means. */
    protected void connect() {
        timerHandler.removeCallbacks(ringTimeout);
        timerHandler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    }

    /** The ring time is up; the subclass marks the call not answered (or ignores it once answered). */
    protected abstract void startTimer();

    public boolean isActive() {
        return active;
    }

    /** Whether the peer was in the call with me at some time. */
    public boolean isEstablished() {
        if (!established && getJoinedUserCount() >= 2) {
            established = true;
        }
        return established;
    }

    /** How many participants are in the call now. */
    public int getJoinedUserCount() {
        int count = 0;
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        if (participants != null) {
            for (CallParticipant participant : participants) {
                if (participant.getState() == CallParticipant.ParticipantState.JOINED) {
                    count++;
                }
            }
        }
        if (count >= 2) {
            established = true;
        }
        return count;
    }

    /** How many participants the call has, joined or still rung. */
    public int getRosterCount() {
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        return participants != null ? participants.size() : 0;
    }

    public int getActiveCount() {
        return getJoinedUserCount();
    }

    /** How many are rung and have not answered yet. */
    public int getWaitingCount() {
        int count = 0;
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        if (participants != null) {
            for (CallParticipant participant : participants) {
                if (participant.getState() == CallParticipant.ParticipantState.WAIT_FOR_RESPONSE) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public CallHost getHost() {
        return session != null ? session.getHost() : null;
    }

    /** The other person: the first participant of the call's session who is not this user (none yet: null). */
    @Override
    public Peer getPeer() {
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        for (CallParticipant p : participants != null ? participants : java.util.Collections.<CallParticipant>emptyList()) {
            app.model.SessionRoster user = ((app.meet.Participant) p).getUser();
            if (user != null && !user.isMyself()) {
                return new app.core.ParcelableUser(user);
            }
        }
        return null;
    }

    @Override
    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    @Override
    public void startCall() {
        Log.i(TAG, "startCall");
        connect();
        if (listener != null) {
            listener.onCallStarted(this);
        }
    }

    /** Rings the peer (the subclass invites them); done at once when there is nobody to ring. */
    @Override
    public void dial(Callback<Void> callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Keeps the call waiting for the peer: the ring starts and the peer is dialled. */
    @Override
    public void hold(Callback<Void> callback) {
        startCall();
        dial(callback);
    }

    @Override
    public void sendDtmf(char digit) {
        LiveMeetManager.getInstance().sendDtmfCode(digit);
    }

    /**
     * Leaves the call's meet; the caller who hangs up before anyone joined (or is left alone) ends
     * it for everyone. The callback gets the meet id.
     */
    @Override
    public void hangup(Callback<String> callback) {
        hangupRequested = true;
        String meetId = getHost() != null ? getHost().getMeetId() : LiveMeetManager.getInstance().getMeetId();
        boolean end = LiveMeetManager.getInstance().isHost() && getJoinedUserCount() < 2;
        Log.i(TAG, "hangup: meetId={}, end={}", meetId, end);
        LiveMeetManager.getInstance().leaveOrEndMeet(end, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(meetId);
                }
                onEnd();
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error.getErrorCode(), error.getMessage());
                }
                onEnd();
            }
        });
    }

    /** The peer left: a call that was established ends (hung up). */
    protected boolean onRosterLeft() {
        boolean leaving = isActive() && isEstablished() && getJoinedUserCount() < 2;
        if (leaving) {
            hangup(null);
        }
        return leaving;
    }

    /** The call goes on as a meeting (more people joined): it stops being a call. */
    public void onResume() {
        Log.i(TAG, "onResume: the call continues as a meet");
        timerHandler.removeCallbacks(ringTimeout);
        if (listener != null) {
            listener.onCallLeft(this);
        }
    }

    /** The session reconnects (or could not). */
    public void onSessionEvent(CallSession.ReconnectState event) {
        if (listener == null || event == null) {
            return;
        }
        switch (event) {
            case RECONNECTING:
                listener.onReconnecting(this);
                break;
            case RECONNECTED:
                listener.onReconnected(this);
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                listener.onReconnectFailed(this);
                break;
            default:
                break;
        }
    }

    /** The meet of the call ended. */
    public void onSessionEnded() {
        if (listener != null) {
            listener.onCallEnded(this);
        }
        release();
    }

    /** Session events of the meeting (EventBusHelper 0x100 codes) the subclasses hand on. */
    protected void handleEvent(EventBusHelper.DualValueEvent event) {
        switch (event.getType()) {
            case 264:
                onSessionEvent(CallSession.ReconnectState.RECONNECTED);
                break;
            case 265:
                onSessionEvent(CallSession.ReconnectState.RECONNECTING);
                break;
            case 263:
                onSessionEvent(CallSession.ReconnectState.RECONNECT_FAILED);
                break;
            case 266:
                onSessionEvent(CallSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
            default:
                break;
        }
    }

    /** The call is over for this side (hung up, or turned into a meet). */
    protected void onEnd() {
        timerHandler.removeCallbacks(ringTimeout);
        active = false;
    }

    /** Drops the session and the listener. */
    protected void release() {
        timerHandler.removeCallbacks(ringTimeout);
        active = false;
        if (session != null) {
            session.release();
            session = null;
        }
        listener = null;
    }

    @Override
    public CallSession getSession() {
        return session;
    }

    @Override
    public CallState getState() {
        return null;
    }
}
