/*
 * Wraps one meet as a CallSession: the constructor builds a MeetInfo host, caches the instance in
 * KeyedCache under the meet key and registers it on the event bus. Bus events arrive at the
 * @Subscribe handlers, which turn numeric event types into enum states or Participant objects and
 * pass them to whichever listeners the setters have installed. Leave and end requests go through
 * LiveMeetManager and report back through a Callback<String>. release() must run to drop the
 * listeners, unregister from the bus and evict the cache entry, and an end event triggers it
 * automatically.
 */
package app.meet;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.util.Log;

import app.call.CallHost;
import app.call.CallParticipant;
import app.call.CallSession;
import app.call3.CallState;
import app.core.ErrorMapper;
import app.core.KeyedCache;
import org.greenrobot.eventbus.Subscribe;
import app.events3.Callback;
import app.events3.ValueCallback;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.peer.Peer;

import java.util.ArrayList;
import java.util.List;

public class MeetSession implements CallSession {
    private static final String TAG = "e";

    private boolean released = false;

    /**
     * Declared as CallHost, but the constructor always stores a MeetInfo built from its binder,
     * and writeToParcel depends on that.
     */
    private final CallHost meetInfo;

    private ValueCallback<Void> endCallback;
    private ValueCallback<Integer> participantCountCallback;
    private ValueCallback<CallState> stateCallback;
    private ValueCallback<ReconnectState> reconnectCallback;
    private ValueCallback<String> nameCallback;
    private ValueCallback<ShareState> shareCallback;
    private ValueCallback<VideoState> videoCallback;
    private ValueCallback<VoipState> voipCallback;
    private ValueCallback<List<Peer>> rosterCallback;
    private ValueCallback<CallParticipant> joinCallback;
    private ValueCallback<CallParticipant> leaveCallback;
    private ValueCallback<CallParticipant> memberCallback;

    public MeetSession(UserBinder meet) {
        super();
        this.meetInfo = new MeetInfo(meet);

        // Cached under the meet id with the name "MeetSession". getOrCreate looks up the same
        // pair, because getMeetId() returns the binder's getMeetSessionKey(). The entry stays
        // until release().
        KeyedCache.getInstance().put(meetInfo.getMeetId(), "MeetSession", this);

        // Registering lets the @Subscribe methods below receive bus events, and the instance stays
        // registered until release() unregisters it.
        EventBusHelper.register(this);
        released = false;
    }

    /**
     * Returns the cached session for the binder's meet key when one exists; otherwise it
     * constructs a new one, which caches and registers itself. A null binder yields null.
     */
    private static MeetSession getOrCreate(UserBinder meetInfo) {
        if(meetInfo == null) {
            return null;
        }
        var endpoint = (MeetSession)KeyedCache.getInstance().get( meetInfo.getMeetSessionKey(), "MeetSession");
        if(endpoint != null) {
            return endpoint;
        }
        return new MeetSession(meetInfo);
    }

    /**
     * A null input gives null rather than an empty list. Each element is cast to SessionRoster, so
     * any other MeetParticipant type throws ClassCastException.
     */
    private List<CallParticipant> toParticipants(List<MeetParticipant> users) {
        List<CallParticipant> participants = null;
        if(users != null) {
            participants = new ArrayList<>();
            for(MeetParticipant u:users) {
                participants.add(new Participant((SessionRoster) u));
            }
        }
        return participants;
    }

    @Override
    public void leaveMeet(Callback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);

        // The meet id is read once before the request, and the success callback reports this
        // captured value rather than reading the manager again.
        var meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);

                if (apiCallback != null) {
                    apiCallback.onSuccess(meetId);
                }
            }

            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", meetError);

                if (apiCallback != null) {
                    // Errors are turned into a numeric code and its message before they reach the
                    // caller. With a null apiCallback, both outcomes are only logged.
                    var code = ErrorMapper.mapException(meetError);
                    var str = ErrorMapper.getErrorMessage(code);

                    apiCallback.onError(code, str);
                }
            }
        });
    }

    @Override
    public void release() {
        // Nulls every listener, so handlers that fire afterwards find null and do nothing.
        setEndCallback(null);
        setParticipantCountCallback(null);
        setStateCallback(null);
        setReconnectCallback(null);
        setNameCallback(null);
        setShareCallback(null);
        setVideoCallback(null);
        setVoipCallback(null);
        setRosterCallback(null);
        setJoinCallback(null);
        setMemberCallback(null);
        setLeaveCallback(null);

        // After unregistering and eviction, a later getOrCreate for the same meet builds a new
        // session.
        EventBusHelper.unregister(this);
        KeyedCache.getInstance().remove(meetInfo.getMeetId(), "MeetSession");

        released = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The cast holds because meetInfo is always a MeetInfo. The same two strings are written
        // in the same order as MeetInfo.writeToParcel.
        dest.writeString(((MeetInfo)meetInfo).getSession().getId());
        dest.writeString(((MeetInfo)meetInfo).getSession().getObjectId());
    }


    @Override
    public CallHost getHost() {
        return meetInfo;
    }

    public ValueCallback<Integer> getParticipantCountCallback() {
        return participantCountCallback;
    }

    public ValueCallback<CallState> getStateCallback() {
        return stateCallback;
    }

    public ValueCallback<List<Peer>> getRosterCallback() {
        return rosterCallback;
    }


    @Override
    public List<CallParticipant> getParticipants() {
        // Built anew on each call from LiveMeetManager's current rosters rather than from state
        // held here, and it may return null.
        return toParticipants(LiveMeetManager.getInstance().getAllRosters());
    }

    /**
     * Each setter replaces the previous listener, and passing null stops delivery of that kind of
     * event.
     */
    public void setEndCallback(ValueCallback<Void> endCallback) {
        this.endCallback = endCallback;
    }

    public void setParticipantCountCallback(ValueCallback<Integer> participantCountCallback) {
        this.participantCountCallback = participantCountCallback;
    }

    @Override
    public void endMeet(Callback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);

        var meetId = LiveMeetManager.getInstance().getMeetId();
        // Unlike leaveMeet, this passes true to leaveOrEndMeet; success and error reporting
        // otherwise match leaveMeet.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);

                if (apiCallback != null) {
                    apiCallback.onSuccess(meetId);
                }
            }

            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", meetError);

                if (apiCallback != null) {
                    var code = ErrorMapper.mapException(meetError);
                    var str = ErrorMapper.getErrorMessage(code);

                    apiCallback.onError(code, str);
                }
            }
        });
    }

    public void setStateCallback(ValueCallback<CallState> stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Subscribe
    public void onAudioEvent(EventBusHelper.ObjectEvent event) {
        // Only the two mapped types reach voipCallback. All other types are dropped, as is every
        // event that arrives while no listener is set.
        switch (event.getType()) {
            case 1794:
                if (voipCallback != null) {
                    voipCallback.onResult(VoipState.VoIP_JOINED);
                }
                break;
            case 1795:
                if (voipCallback != null) {
                    voipCallback.onResult(VoipState.VoIP_LEFT);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onRosterEvent(EventBusHelper.UserValueEvent event) {
        switch (event.getType()) {
            case 1025: {
                var user = event.user;
                // For this type the user is forwarded only when its invite state is JOINED, and
                // users in any other invite state are dropped.
                if (user.getInviteState() == SessionRoster.InviteState.JOINED) {
                    if (memberCallback != null) {
                        memberCallback.onResult(new Participant(user));
                    }
                }
                break;
            }
            case 1026:
                if (joinCallback != null) {
                    joinCallback.onResult(new Participant(event.user));
                }
                break;
            case 1027:
                if (leaveCallback != null) {
                    leaveCallback.onResult(new Participant(event.user));
                }
                break;
            case 1033:
                if (videoCallback != null) {
                    // Boolean.TRUE.equals treats a null value and FALSE alike, so anything but
                    // TRUE reports VIDEO_STOPPED.
                    videoCallback.onResult(Boolean.TRUE.equals(event.value) ? VideoState.VIDEO_STARTED : VideoState.VIDEO_STOPPED);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onShareEvent(EventBusHelper.QuadEvent event) {
        // Two event types map to screen-share start and stop, and every other type is ignored.
        switch (event.getType()) {
            case 519:
                if (shareCallback != null) {
                    shareCallback.onResult(ShareState.SCREEN_SHARE_STARTED);
                }
                break;
            case 520:
                if (shareCallback != null) {
                    shareCallback.onResult(ShareState.SCREEN_SHARE_STOPPED);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent event) {
        switch (event.getType()) {
            case 257:
                // endCallback must be called before release(), because release() clears it. The
                // session then unregisters and leaves the cache.
                if (endCallback != null) {
                    endCallback.onResult(null);
                }
                release();
                break;
            case 264:
                // Each remaining type maps to one ReconnectState, and these events are dropped
                // when no reconnectCallback is set.
                if (reconnectCallback != null) {
                    reconnectCallback.onResult(ReconnectState.RECONNECTED);
                }
                break;
            case 265:
                if (reconnectCallback != null) {
                    reconnectCallback.onResult(ReconnectState.RECONNECTING);
                }
                break;
            case 263:
                if (reconnectCallback != null) {
                    reconnectCallback.onResult(ReconnectState.RECONNECT_FAILED);
                }
                break;
            case 266:
                if (reconnectCallback != null) {
                    reconnectCallback.onResult(ReconnectState.RECONNECT_TIMEOUT);
                }
                break;

            default:
                break;
        }
    }

    public void setMemberCallback(ValueCallback<CallParticipant> memberCallback) {
        this.memberCallback = memberCallback;

    }

    public void setLeaveCallback(ValueCallback<CallParticipant> leaveCallback) {
        this.leaveCallback = leaveCallback;
    }

    public void setJoinCallback(ValueCallback<CallParticipant> joinCallback) {
        this.joinCallback = joinCallback;
    }

    public void setReconnectCallback(ValueCallback<ReconnectState> reconnectCallback) {
        this.reconnectCallback = reconnectCallback;
    }

    public void setNameCallback(ValueCallback<String> nameCallback) {
        this.nameCallback = nameCallback;
    }

    public void setShareCallback(ValueCallback<ShareState> shareCallback) {
        this.shareCallback = shareCallback;
    }

    public void setRosterCallback(ValueCallback<List<Peer>> rosterCallback) {
        this.rosterCallback = rosterCallback;
    }

    public void setVideoCallback(ValueCallback<VideoState> videoCallback) {
        this.videoCallback = videoCallback;
    }

    public void setVoipCallback(ValueCallback<VoipState> voipCallback) {
        this.voipCallback = voipCallback;
    }

    /**
     * Unparcelling goes through getOrCreate. If a session for the new binder's meet key is cached,
     * that live instance, with its listeners, is returned instead of a new one.
     */
    public static final Parcelable.Creator<CallSession> CREATOR  = new Parcelable.Creator<CallSession>() {
        @Override
        public CallSession createFromParcel(Parcel source) {

            var binderId = source.readString();
            var binderObjectId = source.readString();
            var binder = new UserBinder();
            binder.setId(binderId);
            binder.setObjectId(binderObjectId);
            return MeetSession.getOrCreate(binder);
        }

        @Override
        public CallSession[]  newArray(int size) {
            return new CallSession[size];
        }
    };
}
