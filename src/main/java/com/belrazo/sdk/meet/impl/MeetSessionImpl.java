/*
 * Implements the SDK MeetSession for one meet built from a Binder. Its commands delegate to the
 * MeetManager singleton and report through ApiCallback, and it turns MeetEventHub events into
 * calls on listeners the app sets. The constructor registers the instance in
 * ActionListenerManager, under the meet id with the key "MeetSession", and on MeetEventHub.
 * cleanup undoes both and clears every listener, and checkup redoes the registration after a
 * cleanup. Invites first run a capability check, whose callback applies the member limit and sends
 * the invite. The session is Parcelable through its binder's two ids, and CREATOR reuses a
 * registered session when it finds one.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.ContactName;
import com.belrazo.binder.ui.meet.MeetEventHub;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.core.audio.SpeakerController;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetRosterItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Represents an instance of one meet session. <br/>
 * The MeetSession is the core of meet,
 * it also supply the basic meet operations. such as invite participants, join VoIP, mute VoIP, start filesharing,
 * send screen share, startVideo etc. for details, please refer to MeetSession.java
 */
public class MeetSessionImpl implements MeetSession {
    /**
     * Package-private so the invite callback classes in this package log under the same tag.
     */
    final static String TAG = MeetSessionImpl.class.getSimpleName();

    /**
     * Built once in the constructor from the binder. Its id is the key used to register and remove
     * this session.
     */
    private final Meet meet;

    /**
     * Each listener field holds at most one listener, and its setter replaces it. While a field is
     * null, the matching hub events are dropped.
     */
    private EventListener<Void> meetEndedListener;
    private EventListener<Integer> meetExpiredListener;
    private EventListener<MeetExpiredData> meetWillExpiredListener;
    private EventListener<MeetSession.ReconnectState> reconnectListener;
    private EventListener<MeetSession.ScreenShareState> screenShareStateListener;
    private EventListener<String> recordingUrlReadyListener;
    private EventListener<MeetSession.VideoState> videoStateListener;
    private EventListener<MeetSession.VoIPState> voipStateListener;
    private EventListener<List<User>> usersInvitedListener;

    private EventListener<MeetParticipant> participantJoinedListener;
    private EventListener<MeetParticipant> participantLeftListener;
    private EventListener<MeetParticipant> participantUpdatedListener;

    /**
     * Set by cleanup and checked by checkup to decide whether the registrations must be redone.
     */
    private boolean cleanedUp = false;

    /**
     * Returns null for a null binder. Otherwise it returns the session registered under the binder
     * id with the key "MeetSession". Only when none is found does it build a new one, which
     * registers itself in its constructor.
     */
    private static MeetSessionImpl obtainSession(Binder b) {
        if (b == null) {
            return null;
        }

        MeetSessionImpl ms = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(b.getBinderId(), "MeetSession");
        if (ms != null) {
            return ms;
        }

        return new MeetSessionImpl(b);
    }

    public MeetSessionImpl(Binder b) {
        meet = new MeetImpl(b);

        // This registration lets obtainSession find the instance again, and the hub registration
        // delivers events to the @Subscribe methods below. cleanup removes both.
        ActionListenerManager.getInstance().putObject(meet.getID(), "MeetSession", this);
        MeetEventHub.register(this);// Register the event listener

        cleanedUp = false;
    }

    /**
     * Redoes both registrations only after cleanup has run. On a session that was never cleaned
     * up, it does nothing.
     */
    public void checkup() {
        if (cleanedUp) {
            ActionListenerManager.getInstance().putObject(meet.getID(), "MeetSession", this);
            MeetEventHub.register(this);// Register the event listener
        }
    }

    /**
     * Demit any event listener and other resources
     */
    @Override
    public void cleanup() {
        /* Remove all event listeners */
        setOnMeetEndedEventListener(null);
        // Every listener is cleared, so no event reaches app code after cleanup even if one is
        // still delivered.
        setOnMeetExpiredEventListener(null);
        setOnMeetWillExpiredEventListener(null);
        setOnReconnectEventListener(null);
        setOnRecordingUrlReadyEventListener(null);

        setOnScreenShareStateEventListener(null);
        setOnVideoStateEventListener(null);
        setOnVoIPStateEventListener(null);
        setOnUsersInvitedEventListener(null);

        setOnParticipantUpdatedEventListener(null);
        setOnParticipantJoinedEventListener(null);
        setOnParticipantLeftEventListener(null);

        // The hub registration and the ActionListenerManager entry are removed after the
        // listeners. The flag is set last, so a later checkup will register the session again.
        MeetEventHub.unregister(this); // Remove the event listener
        ActionListenerManager.getInstance().removeObject(meet.getID(), "MeetSession");

        cleanedUp = true;
    }

    /**
     * Get the current meet reference
     *
     * @return {@link Meet} class Reference
     */
    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    public void setOnMeetEndedEventListener(EventListener<Void> meetEndedListener) {
        this.meetEndedListener = meetEndedListener;
    }

    @Override
    public void setOnMeetExpiredEventListener(EventListener<Integer> meetExpiredListener) {
        this.meetExpiredListener = meetExpiredListener;
    }

    /**
     * These getters return the listener currently set, or null when none is set.
     */
    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return meetExpiredListener;
    }

    @Override
    public void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> listener) {
        this.meetWillExpiredListener = listener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return meetWillExpiredListener;
    }

    @Override
    public void setOnReconnectEventListener(EventListener<ReconnectState> listener) {
        this.reconnectListener = listener;
    }

    @Override
    public void setOnScreenShareStateEventListener(EventListener<ScreenShareState> listener) {
        this.screenShareStateListener = listener;
    }

    @Override
    public void setOnUsersInvitedEventListener(EventListener<List<User>> l) {
        this.usersInvitedListener = l;
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return usersInvitedListener;
    }

    @Override
    public void setOnRecordingUrlReadyEventListener(EventListener<String> listener) {
        this.recordingUrlReadyListener = listener;
    }

    public EventListener<String> getOnRecordingUrlReady() {
        return recordingUrlReadyListener;
    }

    @Override
    public void setOnVideoStateEventListener(EventListener<VideoState> listener) {
        this.videoStateListener = listener;
    }

    @Override
    public void setOnVoIPStateEventListener(EventListener<VoIPState> listener) {
        this.voipStateListener = listener;
    }

    /**
     * Returns null for a null list and an empty list for an empty one. Every item is cast to
     * ContactName, so the roster list must hold only ContactName entries.
     */
    private List<MeetParticipant> convertParticipants(List<MeetRosterItem> pl) {
        List<MeetParticipant> participants = null;
        if (pl != null) {
            participants = new ArrayList<MeetParticipant>();
            for (MeetRosterItem item : pl) {
                ContactName contact = (ContactName) item;
                MeetParticipant participant = new MeetParticipantImpl(contact);
                participants.add(participant);
            }
        }

        return participants;
    }

    /**
     * Get the current participants in the meet
     *
     * @return List of {@link MeetParticipant} objects
     */
    @Override
    public List<MeetParticipant> getParticipants() {
        // Participants come from the MeetManager singleton's roster list, not from this session's
        // meet field.
        List<MeetRosterItem> pl = MeetManager.getInstance().getRosters();
        return convertParticipants(pl);
    }

    @Override
    public void inviteParticipants(List<User> users, ApiCallback<Void> apiCallback) {
        // users must be non-null, because its size is read for the log before anything else runs.
        Log.i(TAG, "inviteParticipants() called with: users\u3002size = {}, apiCallback = {}", users.size(), apiCallback);
        final MeetManager meetManager = MeetManager.getInstance();
        final String meetConversationId = meetManager.getMeetId();
        // Only the capability check starts here. When it succeeds, InviteUsersCallback checks the
        // member limit and sends the invite. Every failure reaches apiCallback as an SDK error.
        InteractorFactory.getInstance().makeUserCapInteractor().checkMeetCapability(meetConversationId, new InviteUsersCallback(this, users, meetManager,apiCallback));
    }


    /**
     * Invite the participants into this meet
     *
     * @param orgId       : the org of the participants, the current user's org when empty
     * @param uniqueIDs : the unique IDs of the participants
     * @param apiCallback : the callback
     */
    @Override
    public void inviteParticipants(String orgId, List<String> uniqueIDs, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteParticipants() called with: orgId = {}, uniqueIDs = {}, apiCallback = {}", orgId, uniqueIDs, apiCallback);
        final MeetManager meetManager = MeetManager.getInstance();
        final String meetConversationId = meetManager.getMeetId();
        // Same flow as the list variant, but InviteByOrgCallback puts every ID under one org,
        // which defaults to the user's own org.
        InteractorFactory.getInstance().makeUserCapInteractor().checkMeetCapability(meetConversationId, new InviteByOrgCallback(this, uniqueIDs, meetManager, apiCallback, orgId));
    }

    /**
     * Join the VoIP
     *
     * @param mute        : mute VoIP when first time join
     * @param apiCallback : the callback
     */
    @Override
    public void joinVoIP(boolean mute, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "joinVoIP() called with: status = {}, apiCallback = {}", mute, apiCallback);
        // The mute flag is passed as given, with a fixed true as the second argument. Both
        // outcomes call apiCallback directly, so it must be non-null, and failures pass the raw
        // code and message through unconverted.
        MeetManager.getInstance().joinVoIP(mute, true, new MeetManager.JoinVoIPCallback() {
            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(TAG, "joinVoIP(): onError() called with: errorCode = {}, message = {}", errorInfo.getErrorCode(), errorInfo.getMessage());
                apiCallback.onError(errorInfo.getErrorCode(), errorInfo.getMessage());
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "joinVoIP() called success.");
                apiCallback.onCompleted(null);
            }
        });
    }

    /**
     * Leave the VoIP
     */
    @Override
    public void leaveVoIP() {
        Log.i(TAG, "leaveVoIP() called.");
        // The result is ignored both ways, so the caller gets no notice of success or failure.
        MeetManager.getInstance().leaveVoIP(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // no callback.
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                // no callback.
            }
        });
    }

    /**
     * Calls the VoIP provider only when the requested state differs from the roster's current mute
     * state. If the states already match, it completes at once.
     */
    public void mute(boolean mute, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", mute, apiCallback);
        ContactName myRoster = MeetManager.getInstance().getMyRoster();
        if (myRoster == null) {
            Log.e(TAG, "mute failed with my roster null.");
            // apiCallback is checked for null here as in the other branches.
            // The error code is 0 with an empty message.
            if (apiCallback != null) {
                apiCallback.onError(0, "");
            }
            return;
        }
        // The user's roster must have a VoIP channel and a VoIP provider must exist. Otherwise the
        // caller gets error 0 with an empty message, as in the null-roster case.
        if (myRoster.hasVoipChannel() && MeetManager.getInstance().getVoipProvider() != null) {
            final MeetCallback<Void> voipCallback = new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "mute() success.");
                    if (apiCallback != null) {
                        apiCallback.onCompleted(aVoid);
                    }
                }

                @Override
                public void onFailed(ErrorInfo errorInfo) {
                    Log.e(TAG, "mute() failed with errorCode = {} and errorMessage = {}",
                            errorInfo.getErrorCode(), errorInfo.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onError(errorInfo.getErrorCode(), errorInfo.getMessage());
                    }
                }
            };
            // Example: mute false while muted calls unmute, and mute true while unmuted calls
            // mute. Mute true while already muted reaches the else branch and completes with null.
            if (!mute && myRoster.isVoipMuted()) {
                MeetManager.getInstance().getVoipProvider().unmute(voipCallback);
            } else if (mute && !myRoster.isVoipMuted()) {
                MeetManager.getInstance().getVoipProvider().mute(voipCallback);
            } else {
                Log.i(TAG, "mute() done, already in {} status.", mute ? "mute" : "unmute");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        } else {
            Log.e(TAG, "mute failed : VOIP channel {} and VOIP provider is {}.",
                    myRoster.hasVoipChannel(), MeetManager.getInstance().getVoipProvider());
            if (apiCallback != null) {
                apiCallback.onError(0, "");
            }
        }
    }

    /**
     * Start video
     */
    @Override
    public void startVideo(int position, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startVideo() called with cameraId = {}, callback = {}.", position, apiCallback);
        // position is passed to MeetManager as given. Both outcomes call apiCallback directly, so
        // it must be non-null, and a failure's ErrorInfo is mapped to an SDK code and message.
        MeetManager.getInstance().startVideo(position, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startVideo() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(TAG, "startVideo(): onError() called with: errorCode = {}, message = {}", errorInfo.getErrorCode(), errorInfo.getMessage());
                int ret = ErrorCodeUtils.convertToSDKErrorCode(errorInfo);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(ret);
                apiCallback.onError(ret, errorMsg);
            }
        });
    }

    /**
     * Share the file in the meet
     *
     * @param path     local path of the file which will be shared
     * @param callback the callback
     */
    @Override
    public void startFileSharing(final String path, final ApiCallback<Void> callback) {
        Log.i(TAG, "startFileSharing() called with filePath = {}, callback = {}.", path, callback);
        // Works like startVideo: callback must be non-null, and failures are mapped to an SDK code
        // and message.
        MeetManager.getInstance().startFileSharing(path, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startFileSharing() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(TAG, "startFileSharing(): onError() called with: errorCode = {}, message = {}", errorInfo.getErrorCode(), errorInfo.getMessage());
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorInfo);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Share whiteboard in the meet
     *
     * @param filename the desired filename of the whiteboard.
     * @param callback the callback
     */
    @Override
    public void startWhiteBoardSharing(String filename, final ApiCallback<Void> callback) {
        Log.i(TAG, "startWhiteBoardSharing() called with filename = {}, callback = {}.", filename, callback);
        // Unlike startVideo and startScreenSharing, a failure here passes the raw ErrorInfo code
        // and message through unconverted.
        MeetManager.getInstance().startWhiteBoardSharing(filename, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startWhiteBoardSharing() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(TAG, "startWhiteBoardSharing(): onError() called with: errorCode = {}, message = {}", errorInfo.getErrorCode(), errorInfo.getMessage());
                callback.onError(errorInfo.getErrorCode(), errorInfo.getMessage());
            }
        });
    }

    /**
     * Share screen in the meet
     *
     * @param callback the callback
     */
    @Override
    public void startScreenSharing(ApiCallback<Void> callback) {
        Log.i(TAG, "startScreenSharing() called with callback = {}.", callback);
        // The first argument is always null here. Failures are mapped to an SDK code and message,
        // and callback must be non-null.
        MeetManager.getInstance().startScreenSharing(null, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startScreenSharing() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(TAG, "startScreenSharing(): onError() called with: errorCode = {}, message = {}", errorInfo.getErrorCode(), errorInfo.getMessage());
                int ret = ErrorCodeUtils.convertToSDKErrorCode(errorInfo);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(ret);
                callback.onError(ret, errorMsg);
            }
        });

    }

    /**
     * Send end or leave meet command to the Meet Server
     *
     * @param apiCallback the callback function,  {@link ApiCallback}
     */
    @Override
    public void endOrLeaveMeet(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        // The meet id is read before the request is sent and handed to the callback on success, so
        // the caller learns which meet was ended or left.
        final String meetConversationId = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().endOrLeaveMeet(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetConversationId);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetConversationId);
                }
            }

            @Override
            public void onFailed(ErrorInfo error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (apiCallback != null) {
                    // The code is converted from ErrorInfo first, and the message is then looked
                    // up from that converted code.
                    int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                    String s = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, s);
                }

            }
        });
    }

    /**
     *
     * Send end meet command to the Meet Server
     *
     * @param apiCallback the callback function,  {@link ApiCallback}
     */
    @Override
    public void forceEndMeet(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        final String meetConversationId = MeetManager.getInstance().getMeetId();
        // Calls endMeet with true instead of endOrLeaveMeet. The logs reuse the endOrLeaveMeet
        // wording, and the meet id and errors reach the caller the same way as in that method.
        MeetManager.getInstance().endMeet(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetConversationId);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetConversationId);
                }
            }

            @Override
            public void onFailed(ErrorInfo error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (apiCallback != null) {
                    int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                    String s = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, s);
                }

            }
        });
    }

    /**
     * Set OnParticipantUpdatedEvent Listener
     */
    @Override
    public void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> listener) {
        this.participantUpdatedListener = listener;
    }

    /**
     * Set OnParticipantJoinedEvent Listener
     */
    @Override
    public void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> listener) {
        this.participantJoinedListener = listener;
    }

    /**
     * Set OnParticipantLeftEvent Listener
     */
    @Override
    public void setOnParticipantLeftEventListener(EventListener<MeetParticipant> listener) {
        this.participantLeftListener = listener;
    }

    @Override
    public int describeContents() {
        // Nothing special, such as a file descriptor, is written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the user binder's id and then its object id. CREATOR reads them back in this
        // order, so the two must change together. The cast holds because the constructor always
        // builds a MeetImpl.
        out.writeString(((MeetImpl) this.meet).getUserBinder().getId());
        out.writeString(((MeetImpl) this.meet).getUserBinder().getObjectId());
    }

    @Subscribe
    public void onAudioEvent(MeetEventHub.AudioEvent event) {
        // Type 1794 is reported as VoIP_JOINED and 1795 as VoIP_LEFT. Any other audio event type
        // is ignored.
        switch (event.getType()) {
            case 1794:
                if (this.voipStateListener != null)
                    this.voipStateListener.onEvent(VoIPState.VoIP_JOINED);
                break;
            case 1795:
                if (this.voipStateListener != null)
                    this.voipStateListener.onEvent(VoIPState.VoIP_LEFT);
                break;
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventHub.RosterEvent event) {

        // Type 1026 means updated, 1025 joined, 1027 left and 1033 video state; other types are
        // ignored. Each participant event wraps event.roster in a new MeetParticipantImpl.
        switch (event.getType()) {
            case 1026:
                if (this.participantUpdatedListener != null)
                    this.participantUpdatedListener.onEvent(new MeetParticipantImpl(event.roster));
                break;
            case 1025:
                // A join event is passed on only when the roster's status is already JOINED.
                if (event.roster.getStatus() == ContactName.Status.JOINED && this.participantJoinedListener != null) {
                    this.participantJoinedListener.onEvent(new MeetParticipantImpl(event.roster));
                }
                break;
            case 1027:
                if (this.participantLeftListener != null)
                    this.participantLeftListener.onEvent(new MeetParticipantImpl(event.roster));
                break;
            case 1033:
                if (this.videoStateListener != null) {
                    // Only Boolean.TRUE in event.data counts as started. False, null or any other
                    // value reports VIDEO_STOPPED.
                    this.videoStateListener.onEvent(Boolean.TRUE.equals(event.data) ? VideoState.VIDEO_STARTED : VideoState.VIDEO_STOPPED);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventHub.MeetEvent event) {
        // Type 257 ends the session. Types 265, 264, 266 and 263 map to RECONNECTING, RECONNECTED,
        // RECONNECT_TIMEOUT and RECONNECT_FAILED, and other types are ignored.
        switch (event.getType()) {
            case 257:
                // The ended listener runs before cleanup because cleanup clears it. After cleanup
                // the session is off the hub and gets no more events until checkup is called.
                if (this.meetEndedListener != null) {
                    this.meetEndedListener.onEvent(null);
                }
                // Call cleanup
                cleanup();
                break;
            case 265:
                if (this.reconnectListener != null)
                    reconnectListener.onEvent(ReconnectState.RECONNECTING);
                break;
            case 264:
                if (this.reconnectListener != null)
                    reconnectListener.onEvent(ReconnectState.RECONNECTED);
                break;
            case 266:
                if (this.reconnectListener != null)
                    reconnectListener.onEvent(ReconnectState.RECONNECT_TIMEOUT);
                break;
            case 263:
                if (this.reconnectListener != null)
                    reconnectListener.onEvent(ReconnectState.RECONNECT_FAILED);
                break;
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventHub.ShareEvent event) {
        // Type 519 reports SCREEN_SHARE_STARTED and 520 reports SCREEN_SHARE_STOPPED. Other share
        // event types are ignored.
        switch (event.getType()) {
            case 519:
                if (this.screenShareStateListener != null)
                    this.screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STARTED);
                break;
            case 520:
                if (this.screenShareStateListener != null)
                    this.screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STOPPED);
                break;
        }
    }

    /**
     * Turn on the speaker
     *
     * @param turnOn true to turn on the speaker, false to turn off
     */
    @Override
    public void turnOnSpeaker(boolean turnOn) {
        Log.i(TAG, "turnOnSpeaker() called with speakerOn = {}.", turnOn);
        // With no speaker controller, the call does nothing and gives the caller no feedback.
        SpeakerController sc = MeetManager.getInstance().getSpeakerController();
        if (sc != null) {
            sc.setSpeakerOn(turnOn);
        }
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them and puts them on a new Binder.
     * obtainSession then returns the session registered for that binder, or a new one.
     */
    public static final Parcelable.Creator<MeetSession> CREATOR = new Parcelable.Creator<MeetSession>() {
        @Override
        public MeetSession createFromParcel(Parcel source) {
            String id = source.readString();
            String ut = source.readString();

            final Binder b = new Binder();
            b.setId(id);
            b.setObjectId(ut);
            return  obtainSession(b);
        }

        @Override
        public MeetSession[] newArray(int size) {
            return new MeetSession[size];
        }
    };
}
