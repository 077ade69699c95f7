/*
 * Keeps the one live meeting of the process and the SDK parts joined in it, as a lazily made
 * singleton that every meeting screen shares. A start or join first passes checkMeetPreconditions,
 * then goes through joinSession to SessionManager; attach keeps the returned provider and hooks
 * the presenter, life and foreground listeners, and onMeetStarted joins the chat, starts
 * MeetService and opens LiveMeetActivity. After that, the SDK listener fields update this object's
 * state and re-post each change as an EventBusHelper event for the screens. Leaving, ending, an
 * SDK session end or an error all lead to onMeetEnded, which drops every per-meet field, stops the
 * service and posts 257. While a meet runs, going to the background quits my video and coming back
 * joins it again.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.meetsdk.ActiveSpeaker;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetChat;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.QuaraRaComponent;
import com.belrazo.meetsdk.SessionListener;
import com.belrazo.meetsdk.FilePresentingComponent;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.binder.ui.meet.video.main.MeetVideoContainer;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.JsonRequest;
import api.json.JsonWrapper;

import api.Remote.ApiClient;
import app.api.MeetService;
import app.audio.SpeakerDevice;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.UserCapInteractorImpl;
import app.binder.UserMeetsInteractor;
import app.call.CallHost;
import meet.call.CallStateManager;
import app.call3.Call;
import app.call.MeetCall;
import app.controller.CallController;
import app.core.InteractorFactory;
import app.events2.Payload;
import app.events3.Callback;
import app.events3.EventCallback;
import app.meet.MeetInfo;
import app.meet.MeetSession;
import app.meet.pager.FilePresentingProviderImpl;
import app.media3.ImageProcessor;
import app.meetings.error.SdkError;
import app.model.BinderPage;
import app.model.Board;
import app.model.EntityNode;
import app.model.File2;
import app.model.KeyValueItem;
import app.model.MeetEntity;
import app.model.SessionRoster;
import app.model.TreeEntity;
import app.model.UserBinder;
import app.peer.Peer;
import app.quarara.QuaraRaArgs;
import app.quarara.QuaraRaProvider;
import app.update.TracerManager;
import app.video.VideoProvider;
import audio.AudioProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import flow.Invitees;
import meet.brief.MeetFloatingIndicator;
import meet.call.MeetCallLauncher;
import meet.config.MeetPolicy;
import meet.session.MeetSessionProvider;
import meet.session.SessionApi;
import meet.session.SessionManager;

/**
 * The app's live meeting: starting, joining and leaving it, the parts joined in it (audio, video,
 * chat, screen share, file presenting, co-browse), the host's controls and the meeting's state. It
 * runs the session through meet.session.SessionManager / MeetSessionProvider and tells the screens
 * what happens through EventBusHelper events (their codes are listed there). The audio/video engine
 * under the components is a device.
 */
public class LiveMeetManager implements Foreground.Listener {
    private static final String TAG = "LiveMeetManager";
    /**
     * Preferences file and keys for the last dial-in choice: saveLastCallInLocation writes both
     * keys and getLastCallInLocation reads them back; the number key alone decides whether a saved
     * choice exists.
     */
    private static final String PREFS = "live_meet";
    private static final String KEY_CALL_IN_LOCATION = "last_call_in_location";
    private static final String KEY_CALL_IN_NUMBER = "last_call_in_number";

    /**
     * The singleton, created under the class lock by getInstance. isMeetInProgress and
     * logSessionInfo read this field directly, so they never create an instance: with it null they
     * report no meet and skip the server log.
     */
    private static LiveMeetManager instance;
    /** Set by the host app to hear the invite button of the participant list; null = the app's own invite screen. */
    private static EventCallback<CallHost> meetCallbackHolder;

    /** How a join that could not enter the meet at once goes on. */
    public enum WaitingStatus {
        WAITING,
        ADMITTED,
        DENIED
    }

    /** Told when a meet was started (or failed to start). */
    public interface StartCallback {
        void onStarted(String meetId);

        /**
         * By default the error path forwards to onStartFailed, so a caller may override either
         * one; every start method here reports failures through onError.
         */
        default void onError(int errorCode, String message) {
            onStartFailed(errorCode, message);
        }

        default void onStartFailed(int errorCode, String message) {
        }
    }

    /** Told when joining a meet completed, failed, or has to wait for the host. */
    public interface JoinCallback {
        void onSuccess(String meetId);

        void onFailure(int errorCode, String message);

        /**
         * Default is a no-op: a caller that does not override it gets neither onSuccess nor
         * onFailure when onMeetJoined makes a personal-room guest wait.
         */
        default void onWaiting(WaitingStatus status) {
        }
    }

    /** Told when joining the audio (VoIP) completed or failed. */
    public interface AudioCallback {
        void onCompleted();

        /**
         * Gets the SDK's error, SdkError.fromCode(259) when no session is held, or
         * SdkError.fromCode(5) when the join call itself threw.
         */
        void onFailed(MeetError error);
    }

    /**
     * Set by init. While it is null the meeting screen is not opened, MeetService is not started,
     * and no video container or speaker device is made.
     */
    Application application;
    /**
     * Fetched once in the constructor. attach registers this manager on it and onMeetEnded removes
     * it, so the background and foreground callbacks reach this object only while a session is
     * held.
     */
    final Foreground foreground;
    /**
     * The joined session. isMeetInProgress needs it non-null and in session; session() may fill it
     * from SessionManager at any getter call, and onMeetEnded nulls it.
     */
    MeetSessionProvider sessionProvider;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Places and answers one-to-one calls (startAudioCall, joinAudioCall); those requests go to
     * MeetCallLauncher and do not pass through joinSession here.
     */
    private final MeetService callLauncher = new MeetCallLauncher();

    /**
     * Non-null while VoIP audio is joined on this device; isAudioSharing, hasVoiceRecording and
     * getAudioManagerHelper read it. It is cleared on leaveVoip, on an audio error from the
     * listener and in onMeetEnded.
     */
    private AudioProvider audioProvider;
    /**
     * Set by a successful joinVideo; while it is set joinVideo reports success without joining
     * again. quitVideo, turnOffCamera and onMeetEnded clear it.
     */
    private VideoProvider videoProvider;
    /**
     * Set when joinChat2 succeeds and dropped when the chat component stops or the meet ends.
     * joinChat2 returns at once while it is set, so repeated Chat start events and onMeetStarted
     * do not join twice.
     */
    private MeetChat chatProvider;
    /**
     * Set when joinQuaraRa or startQuaraRa succeeds; cleared by quitQuaraRa, by the co-browse
     * status listener and by onMeetEnded.
     */
    private QuaraRaProvider quaraRaProvider;
    /**
     * Made on demand by getVideoView; every video and roster callback forwards to it only while it
     * exists, and onMeetEnded detaches it from its owner view and drops it.
     */
    private MeetVideoContainer videoView;
    /**
     * Made by getAudioManagerHelper only once audio is joined; leaveVoip and onMeetEnded stop it
     * and drop the reference, so the next audio join builds a new one.
     */
    private SpeakerDevice speakerDevice;

    /**
     * The active speaker as last reported by the audio or video engine; setCurrentRoster changes
     * it and posts 1028, and it is reset when that roster leaves or the meet ends.
     */
    private SessionRoster currentRoster;
    /**
     * Sum of the sizes of every added-messages batch since onMeetStarted or clearChatCount;
     * removed messages do not lower it.
     */
    private int chatMessageCount;
    /**
     * True between the session's start-reconnecting and reconnected (or timeout) callbacks;
     * cancelReconnect and onMeetEnded also clear it.
     */
    private boolean reconnecting;
    /**
     * Written by LiveMeetActivity in onStart and onStop and by its back handling; nothing here
     * changes it on meet end.
     */
    private boolean sessionActive;
    private boolean floatViewEnabled;
    /**
     * True from the start of a video join until its success or error. onBecameForeground starts no
     * second join while it is set.
     */
    private boolean videoJoining;
    /** My video should be on: the user turned it on (the Video button) and has not stopped it. */
    private boolean videoOn;
    /**
     * Wall-clock milliseconds of the last video join, set both by the join callback and the
     * listener's onJoined; 0 after quitVideo or meet end.
     */
    private long videoStartTime;
    /** My video was running when the app went to the background. */
    private boolean videoBeforeBackground;
    /**
     * Set by quitScreenShare; cleared when a screen share component starts (a new share may prompt
     * again) and when the meet ends.
     */
    private boolean screenShareHidden;
    /**
     * The host app's answer to the end-of-meet save prompt; the listener registered in
     * setSaveFilesCallback reads this field when the prompt fires, not the value it had when
     * registered.
     */
    private ResultCallback2<Void> saveFilesCallback;

    /** Join the audio at once when entering the meet; start the video at once. */
    private boolean autoJoinAudio;
    /**
     * Written by setMeetFlags together with the matching MeetPolicy flag; shouldStartVideo returns
     * it.
     */
    private boolean autoStartVideo;
    /**
     * Snapshot taken by saveMeetFlags and put back by restoreMeetFlags; only these two fields are
     * kept, not MeetPolicy's autoMuteOnEntry.
     */
    private boolean savedAutoJoinAudio;
    private boolean savedAutoStartVideo;
    /**
     * True when saveAndLeaveVoip left a joined VoIP; restoreVoip clears it once it joins again.
     */
    private boolean voipSaved;
    /** Set once the mute-on-entry setting of the meet was applied to the first audio join. */
    public boolean useSaveFlag;

    /** The meeting session's events, re-told to the screens as EventBusHelper events. */
    final MeetRecordingEvents.Listener meetSessionListener = new MeetRecordingEvents.Listener() {
        // Each started component is mapped to its event: sharing types post codes in the 0x200
        // range, Video posts roster event 1030 for me, and Chat joins the chat part.
        @Override
        public void onComponentStarted(MeetRecordingEvents session, MeetRecordingEvents.SessionType type) {
            Log.i(TAG, "onComponentStarted: type={}", type);
            switch (type) {
                // A new screen share clears the earlier dismissal so the prompt can show again,
                // then 519 tells the screens the share began.
                case ScreenShare:
                    screenShareHidden = false;
                    postShareEvent(519);
                    break;
                // The file presenting part is joined first without a callback; joinFileShare
                // returns early if it is already joined, so a repeated start is harmless.
                case FilePresenting:
                    joinFileShare(null);
                    postShareEvent(517);
                    break;
                // joinChat2 does nothing when the chat is already joined or disabled by
                // MeetPolicy, so no event is posted here; it posts 2059 itself once joined.
                case Chat:
                    joinChat2();
                    break;
                case Video:
                    EventBusHelper.post(new EventBusHelper.UserValueEvent(1030, getMyRoster(), null));
                    break;
                case QuaraRa:
                    postShareEvent(514);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onComponentStopped(MeetRecordingEvents session, MeetRecordingEvents.SessionType type) {
            Log.i(TAG, "onComponentStopped: type={}", type);
            switch (type) {
                case ScreenShare:
                    postShareEvent(520);
                    break;
                case FilePresenting:
                // File presenting and co-browsing both end with 518, the same code the file
                // presenting listener and the co-browse status listener post.
                case QuaraRa:
                    postShareEvent(518);
                    break;
                case Video:
                    EventBusHelper.post(new EventBusHelper.UserValueEvent(1031, getMyRoster(), null));
                    break;
                case Chat:
                    // Only the reference is dropped (no quit call), so a later Chat start lets
                    // joinChat2 join again.
                    chatProvider = null;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRosterEnter(MeetRecordingEvents session, MeetParticipant participant) {
            // Every participant the session reports is cast to SessionRoster here and below;
            // another MeetParticipant type would throw a ClassCastException.
            if (videoView != null) {
                videoView.addJoinedParticipant((SessionRoster) participant);
            }
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1025, (SessionRoster) participant, null));
        }

        @Override
        public void onRosterLeft(MeetRecordingEvents session, MeetParticipant participant) {
            // When the active speaker leaves, currentRoster is cleared and 1028 goes out with a
            // null roster; the general left event 1027 follows either way.
            if (participant != null && participant.equals(currentRoster)) {
                currentRoster = null;
                EventBusHelper.post(new EventBusHelper.UserValueEvent(1028, null, null));
            }
            if (videoView != null && participant != null) {
                videoView.onParticipantLeft((SessionRoster) participant);
            }
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1027, (SessionRoster) participant, null));
        }

        @Override
        public void onRosterUpdate(MeetRecordingEvents session, MeetParticipant participant) {
            SessionRoster roster = (SessionRoster) participant;
            if (videoView != null && roster != null) {
                videoView.onParticipantJoined(roster);
            }
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1026, roster, null));
            if (roster != null && roster.isMyself()) {
                EventBusHelper.post(new EventBusHelper.UserValueEvent(1034, roster, roster.isHost()));
            }
        }

        @Override
        public void onRecordingStatusChanged(MeetRecordingEvents session, MeetRecordingEvents.RecordingStatusEnum status) {
            // The status is the RecordingStatusEnum itself, read back by screens through
            // RecordingEvent.getValue.
            EventBusHelper.post(new EventBusHelper.RecordingEvent(1281, status));
        }

        @Override
        public void onAudioMuteChanged(boolean muted) {
            // A mute change posts two events: 267 with the new muted state, and 1032 for my roster
            // carrying the meet's lock state, the code lockCallback also posts.
            EventBusHelper.post(new EventBusHelper.DualValueEvent(267, muted, null));
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1032, getMyRoster(), isMeetLocked()));
        }

        @Override
        public void onSessionStartReconnecting(MeetRecordingEvents session) {
            // Reconnect started: the flag goes up, then session event 265 and connection-lost 4097
            // are posted.
            reconnecting = true;
            EventBusHelper.post(new EventBusHelper.DualValueEvent(265));
            EventBusHelper.post(new EventBusHelper.ConnectionEvent(4097));
        }

        @Override
        public void onSessionReconnected(MeetRecordingEvents session) {
            // Reconnected: the flag drops, session event 264 and connection-restored 4098 follow.
            reconnecting = false;
            EventBusHelper.post(new EventBusHelper.DualValueEvent(264));
            EventBusHelper.post(new EventBusHelper.ConnectionEvent(4098));
        }

        @Override
        public void onSessionReconnectTimeout(MeetRecordingEvents session) {
            // Timed out: the flag drops and only session event 266 is posted; no ConnectionEvent
            // goes out, and the session is not left here.
            reconnecting = false;
            EventBusHelper.post(new EventBusHelper.DualValueEvent(266));
        }

        @Override
        public void onSessionEnded(MeetRecordingEvents session) {
            Log.i(TAG, "onSessionEnded");
            // onMeetEnded returns at once when a leave already cleaned up, so this and a leave's
            // callback never clean up twice.
            onMeetEnded();
        }
    };

    /** Presenter and host changes of the session. */
    final SessionApi.ActionListener presenterListener = new SessionApi.ActionListener() {
        @Override
        public void onStartAction() {
            // Presenter started an action: share event 521 with no payload.
            postShareEvent(521);
        }

        @Override
        public void onStopAction() {
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1034, getMyRoster(), isHost()));
        }
    };

    /** The session's life: expired, its info updated, its elapsed time. */
    final SessionApi.ComponentListener sessionLifecycleListener = new SessionApi.ComponentListener() {
        @Override
        public void onComponentStarted(MeetRecordingEvents session) {
            // The start callback of this listener is read as the session having expired: it is
            // logged and 263 posted; handleSessionError posts 263 too, with the error.
            Log.w(TAG, "session expired");
            EventBusHelper.post(new EventBusHelper.DualValueEvent(263));
        }

        @Override
        public void onComponentStopped(MeetRecordingEvents session) {
            // Posts 1035 with my roster when the session's component stops.
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1035, getMyRoster(), null));
        }

        // The elapsed-time tick is ignored; no event is posted for it.
        @Override
        public void onComponentTick(MeetRecordingEvents session, long duration) {
        }
    };

    /**
     * Registered on every joinAudio. joinAudioWithVoip posts 1800, 1794 and 1795 itself as well,
     * so these codes can arrive from both the listener and the join callback.
     */
    private final MeetAudio.AudioListener audioListener = new MeetAudio.AudioListener() {
        @Override
        public void onJoining(MeetAudio audio) {
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1800));
        }

        @Override
        public void onJoined(MeetAudio audio) {
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1794));
        }

        @Override
        public void onError(MeetAudio audio, MeetError error) {
            // Dropping the provider turns isAudioSharing and getAudioManagerHelper's creation off;
            // the error travels as the payload of 1795.
            audioProvider = null;
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1795, error));
        }

        @Override
        public void onMuteByHost(MeetAudio audio) {
            // Host mute posts the same 267 code as an own mute change, always with true.
            EventBusHelper.post(new EventBusHelper.DualValueEvent(267, true, null));
        }

        @Override
        public void onActiveSpeakers(MeetAudio audio, List<MeetParticipant> speakers) {
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1802, speakers));
            // Only the first listed speaker becomes the current roster, and only if it is a
            // SessionRoster; setCurrentRoster posts 1028 only when it differs from the current
            // one.
            if (speakers != null && !speakers.isEmpty() && speakers.get(0) instanceof SessionRoster) {
                setCurrentRoster((SessionRoster) speakers.get(0));
            }
        }

        @Override
        public void onNetworkInfo(MeetAudio audio, List<MeetAudio.NetworkInfo> infos) {
            // The per-stream network infos go out unchanged as the payload of 1797.
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1797, infos));
        }

        @Override
        public void onVoiceActivityStart(MeetAudio audio) {
        }
    };

    /** The video engine's events: the screen's video container (if shown) renders the tracks. */
    private final MeetVideo.VideoListener videoListener = new MeetVideo.VideoListener() {
        @Override
        public void onJoining(MeetVideo video) {
            // Mirrors joinVideo's own flag handling so a join started by the SDK also blocks
            // onBecameForeground from joining again.
            videoJoining = true;
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1803));
        }

        @Override
        public void onJoined(MeetVideo video) {
            videoJoining = false;
            videoStartTime = System.currentTimeMillis();
            EventBusHelper.post(new EventBusHelper.ObjectEvent(1804));
        }

        @Override
        public void onError(MeetVideo video, MeetError error) {
            videoJoining = false;
            // A video error is posted as sharing event 529 with the error as payload, through
            // QuadEventBuilder.
            QuadEventBuilder.post(529, error);
        }

        @Override
        public void onActiveSpeakerChanged(MeetVideo video, com.belrazo.meetsdk.VideoTrack track, String rosterId) {
            if (videoView != null) {
                videoView.onActiveSpeakerChanged(video, track, rosterId);
            }
            // The roster is looked up by id among all rosters. An unknown id still posts 2306,
            // with a null display name, and leaves currentRoster unchanged.
            SessionRoster roster = findRoster(rosterId);
            if (roster != null) {
                setCurrentRoster(roster);
            }
            EventBusHelper.post(new EventBusHelper.SpeakerEvent(2306,
                    new ActiveSpeaker(rosterId, roster != null ? roster.getDisplayName() : null)));
        }

        @Override
        public void onVideoTrackAdded(MeetVideo video, com.belrazo.meetsdk.VideoTrack track) {
            // Track added, removed, block changes and spotlight all post 522; only a size change
            // posts 524. The container is updated before the event in each case.
            if (videoView != null) {
                videoView.onVideoTrackAdded(video, track);
            }
            postShareEvent(522);
        }

        @Override
        public void onVideoTrackRemoved(MeetVideo video, com.belrazo.meetsdk.VideoTrack track) {
            if (videoView != null) {
                videoView.onVideoTrackRemoved(video, track);
            }
            postShareEvent(522);
        }

        @Override
        public void onVideoBlockStatusChanged(MeetVideo video, com.belrazo.meetsdk.VideoTrack track, boolean blocked) {
            if (videoView != null) {
                videoView.onVideoBlockStatusChanged(video, track, blocked);
            }
            postShareEvent(522);
        }

        @Override
        public void onVideoSizeChanged(MeetVideo video, com.belrazo.meetsdk.VideoTrack track, com.belrazo.meetsdk.VideoTrack.Size size) {
            if (videoView != null) {
                videoView.onVideoSizeChanged(video, track, size);
            }
            postShareEvent(524);
        }

        @Override
        public void onSpotlightChanged(MeetVideo video, com.belrazo.meetsdk.VideoTrack track) {
            if (videoView != null) {
                videoView.onSpotlightChanged(video, track);
            }
            postShareEvent(522);
        }
    };

    private final MeetChat.ChatListener chatListener = new MeetChat.ChatListener() {
        @Override
        public void onChatsAdded(MeetChat chat, List<ChatMessage> messages) {
            if (messages != null) {
                // A null batch adds nothing to the count but still posts 2058 with null.
                chatMessageCount += messages.size();
            }
            EventBusHelper.post(new EventBusHelper.SingleValueEvent(2058, messages));
        }

        @Override
        public void onChatsRemoved(MeetChat chat, List<ChatMessage> messages) {
            // Unlike additions, removal posts 2059 with the chat's whole current item list rather
            // than the removed messages; joinChat2 posts the same code with the full list after
            // joining.
            EventBusHelper.post(new EventBusHelper.SingleValueEvent(2059, chat.getItems()));
        }
    };

    /**
     * Shared by joinScreenShare (watching someone's share) and startScreenShare (sharing mine):
     * start posts 514, stop 520, update 522.
     */
    private final SessionListener.ScreenShareEventListener screenShareListener = new SessionListener.ScreenShareEventListener() {
        @Override
        public void onShareStarted(SessionListener share) {
            postShareEvent(514);
        }

        @Override
        public void onShareStopped(SessionListener share) {
            postShareEvent(520);
        }

        @Override
        public void onShareUpdated(SessionListener share) {
            postShareEvent(522);
        }
    };

    private final FilePresentingComponent.FilePresentingListener fileShareListener = new FilePresentingComponent.FilePresentingListener() {
        @Override
        public void onSharingStopped(FilePresentingComponent component) {
            // File presenting stopped by the SDK: 518, the same code the session's component stop
            // posts.
            postShareEvent(518);
        }
    };

    /** What happens in the shared browser: the co-browsing screens refresh on 522. */
    private final QuaraRaComponent.QuaraRaListener quaraRaListener = new QuaraRaComponent.QuaraRaListener() {
        @Override
        public void onToolSwitched(int tool) {
            // Every co-browse change (tool, controller, url, tabs) posts the same 522 refresh
            // code.
            postShareEvent(522);
        }

        @Override
        public void onControllerChanged(String controller) {
            postShareEvent(522);
        }

        @Override
        public void onUrlOpened() {
            postShareEvent(522);
        }

        @Override
        public void onTabsUpdated() {
            postShareEvent(522);
        }
    };

    /** The co-browsing ended (or failed). */
    private final QuaraRaComponent.QuaraRaStatusListener quaraRaStatusListener = error -> {
        // Called whether co-browsing ended or failed; the error is not passed on. With the
        // provider gone, isQuaraRaActive depends on the session's component state only.
        quaraRaProvider = null;
        postShareEvent(518);
    };

    private LiveMeetManager() {
        // Private: instances come only from getInstance.
        foreground = Foreground.get();
    }

    public static synchronized LiveMeetManager getInstance() {
        if (instance == null) {
            instance = new LiveMeetManager();
        }
        return instance;
    }

    /** Kotlin callers' name for getInstance(). */
    public static LiveMeetManager getInst() {
        return getInstance();
    }

    /** Called once by the application: gets the meeting session manager ready. */
    public static void init(Application app) {
        LiveMeetManager manager = getInstance();
        // The application is stored before the SDK initialize, so it is set even when initialize
        // throws; that exception is only logged.
        manager.application = app;
        try {
            MeetRecordingEvents.initialize(app);
        } catch (Exception e) {
            Log.e(TAG, "init: meeting sdk not initialized", e);
        }
    }

    public static boolean isMeetInProgress() {
        LiveMeetManager manager = instance;
        // Reads the field directly rather than through session(), so it never pulls a session from
        // SessionManager; after onMeetEnded it stays false until something fills the field again.
        return manager != null && manager.sessionProvider != null && !manager.sessionProvider.isNotInSession();
    }

    public static boolean isInMeet() {
        return isMeetInProgress();
    }

    /** Whether the meet of this session key is the one running now. */
    public static boolean isCurrentMeet(String meetSessionKey) {
        // An empty or null key never counts as the current meet, even if getMeetId also returns
        // null.
        return isMeetInProgress() && !TextUtils.isEmpty(meetSessionKey)
                && TextUtils.equals(meetSessionKey, getInstance().getMeetId());
    }

    /** Whether a ring (an incoming meet or call) is showing now. */
    public static boolean isAlreadyRinging() {
        // Any ring remembered by RingCallManager counts; acceptCall clears it before joining.
        return app.call2.RingCallManager.getInstance().getLastRingCall() != null;
    }

    public static EventCallback<CallHost> getMeetCallbackHolder() {
        return meetCallbackHolder;
    }

    private MeetSessionProvider session() {
        // Every getter goes through here, so any getter may take up SessionManager's session again
        // after onMeetEnded nulled the field; the result may still be null.
        if (sessionProvider == null) {
            sessionProvider = SessionManager.getInstance().getMeetSession();
        }
        return sessionProvider;
    }

    public MeetSessionProvider getMeetSession() {
        return session();
    }

    /** The running meet's session key (its meet id); null when no meet runs. */
    public String getMeetId() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getSessionId() : null;
    }

    public String getSessionId() {
        return getMeetId();
    }

    /** The meet's binder (board): files, members, settings of the meeting. */
    public Board getBinderObject() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getBoard() : null;
    }

    /** The meet's own userboard (its scheduled settings). */
    public UserBinder getMeetObject() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getUserBoard() : null;
    }

    /** The meet as a call host, read from the meet's userboard. */
    public void getMeetObject(ResultCallback2<CallHost> callback) {
        String meetId = getMeetId();
        // With no running meet id the callback gets 404 at once and no server query is made.
        if (TextUtils.isEmpty(meetId)) {
            if (callback != null) {
                callback.onError(404, "no meet in progress");
            }
            return;
        }
        retrieveMeetBinder3(meetId, false, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                if (callback != null) {
                    // The userboard is wrapped as a MeetInfo call host; a null userboard gives a
                    // null result, not an error.
                    callback.onResult(binder != null ? new MeetInfo(binder) : null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public String getRecordingId() {
        // The recording id is the meet board's object id, the same id onMeetEnded sends with 257.
        Board board = getBinderObject();
        return board != null ? board.getObjectId() : null;
    }

    public String getMeetTopic() {
        MeetSessionProvider provider = session();
        // Null when no session or no session binder; the topic comes from the session binder, not
        // the userboard.
        if (provider != null && provider.getSessionBinder() != null) {
            return provider.getSessionBinder().getTopic();
        }
        return null;
    }

    public String getMeetUrl() {
        UserBinder meet = getMeetObject();
        return meet != null ? meet.getMeetUrl() : null;
    }

    public SessionRoster getMyRoster() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getLocalUser() : null;
    }

    public SessionRoster getHostRoster() {
        MeetSessionProvider provider = session();
        return provider != null ? (SessionRoster) provider.getHostRoster() : null;
    }

    /** The roster of the current presenter (the one sharing), else the host. */
    public SessionRoster getPresenter() {
        List<MeetParticipant> rosters = getAllRosters();
        // The first roster flagged presenter wins, in the list's order; with none it falls back to
        // the host, which may also be null.
        for (MeetParticipant p : rosters) {
            if (p instanceof SessionRoster && ((SessionRoster) p).isPresenter()) {
                return (SessionRoster) p;
            }
        }
        return getHostRoster();
    }

    /** Everyone in the meet (joined, waiting and left), never null. */
    public List<MeetParticipant> getAllRosters() {
        MeetSessionProvider provider = session();
        List<MeetParticipant> participants = provider != null ? provider.getParticipants() : null;
        // A null list from the provider becomes a new empty list, so callers may loop without a
        // check.
        return participants != null ? participants : new ArrayList<>();
    }

    public List<MeetParticipant> getParticipants() {
        return getAllRosters();
    }

    public List<MeetParticipant> getAllParticipants() {
        return getAllRosters();
    }

    /** The active speaker (the roster shown large), if any. */
    public SessionRoster getCurrentRoster() {
        return currentRoster;
    }

    private void setCurrentRoster(SessionRoster roster) {
        // Null is ignored and the same roster (by equals) posts nothing, so 1028 fires only on a
        // real change.
        if (roster != null && !roster.equals(currentRoster)) {
            currentRoster = roster;
            EventBusHelper.post(new EventBusHelper.UserValueEvent(1028, roster, null));
        }
    }

    private SessionRoster findRoster(String rosterId) {
        // Empty ids return null without a search; a match is cast to SessionRoster.
        if (TextUtils.isEmpty(rosterId)) {
            return null;
        }
        for (MeetParticipant p : getAllRosters()) {
            if (rosterId.equals(p.getRosterId())) {
                return (SessionRoster) p;
            }
        }
        return null;
    }

    public boolean isHost() {
        SessionRoster me = getMyRoster();
        return me != null && me.isHost();
    }

    public boolean isPresenter() {
        SessionRoster me = getMyRoster();
        return me != null && me.isPresenter();
    }

    /** Neither host nor presenter. */
    public boolean isAttendee() {
        // With no local roster both checks are false, so this reports true.
        return !isHost() && !isPresenter();
    }

    public boolean isMeetLocked() {
        MeetSessionProvider provider = session();
        // False when no session or no session binder, as the lock state lives on the session
        // binder.
        return provider != null && provider.getSessionBinder() != null && provider.getSessionBinder().isLocked();
    }

    public boolean isScreenSharing() {
        MeetSessionProvider provider = session();
        // True for anyone's screen share while the ScreenShare component is started.
        return provider != null && provider.isComponentStarted(MeetRecordingEvents.SessionType.ScreenShare);
    }

    /** A screen share runs in the meet (someone's, mine or another's). */
    public boolean isSharingScreen() {
        return isScreenSharing();
    }

    /** Whether I share my own screen now. */
    public boolean isPresentingScreen() {
        return isScreenSharing() && isPresenter();
    }

    public boolean isFilePresenting() {
        MeetSessionProvider provider = session();
        return provider != null && provider.isComponentStarted(MeetRecordingEvents.SessionType.FilePresenting);
    }

    public boolean isFileSharing() {
        return isFilePresenting();
    }

    public boolean isQuaraRaActive() {
        MeetSessionProvider provider = session();
        // True when this device holds a co-browse provider, or the session reports the co-browse
        // component started, so it stays true briefly after a local quit until the session stops
        // the component.
        return quaraRaProvider != null
                || (provider != null && provider.isComponentStarted(MeetRecordingEvents.SessionType.QuaraRa));
    }

    public boolean isScreenShareJoined() {
        MeetSessionProvider provider = session();
        return provider != null && provider.getScreenShareProvider() != null;
    }

    /** The attendee dismissed the prompt to watch the running screen share. */
    public boolean isScreenShareHidden() {
        return screenShareHidden;
    }

    public boolean isChatEnabled() {
        // Read fresh from MeetPolicy on each call; joinChat2 checks it before joining.
        return !MeetPolicy.getInstance().getFlags().chatDisabled;
    }

    public boolean isAudioSharing() {
        return audioProvider != null;
    }

    public boolean isAudioMuted() {
        SessionRoster me = getMyRoster();
        // No local roster counts as muted, and any audio state other than Unmute does too.
        return me == null || me.getAudioStatus() != MeetParticipant.AudioMuteState.Unmute;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public void setVideoOn(boolean on) {
        // Only stores the flag; it neither starts nor quits the video.
        videoOn = on;
    }

    public boolean isVideoJoining() {
        return videoJoining;
    }

    public boolean hasVideoProvider() {
        return videoProvider != null;
    }

    public long getVideoStartTime() {
        return videoStartTime;
    }

    /**
     * A call (audio call flag) is the meet that runs now. Whether a meet runs is asked first: while the
     * meet's end (257) is told, the session manager still holds the ended session, which session() would
     * take up again.
     */
    public boolean hasActiveCall() {
        UserBinder meet = isMeetInProgress() ? getMeetObject() : null;
        return meet != null && meet.isCallFlagSet();
    }

    /** Whether the meeting has a voice channel going: VoIP joined or someone on the phone. */
    public boolean hasVoiceRecording() {
        // A VoIP join on this device is enough; otherwise any roster getAllRosters lists that is
        // in the VoIP channel or on the phone counts.
        if (audioProvider != null) {
            return true;
        }
        for (MeetParticipant p : getAllRosters()) {
            if (p instanceof SessionRoster && (((SessionRoster) p).isInVoipChannel() || ((SessionRoster) p).isInTelephonySession())) {
                return true;
            }
        }
        return false;
    }

    /** The meet board holds files the host may save when the meet ends. */
    public boolean hasFilesToSave() {
        // A null or empty file list both give false.
        List<File2> files = getMeetFiles();
        return files != null && !files.isEmpty();
    }

    public List<File2> getMeetFiles() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getFiles() : null;
    }

    public BinderPage getSharingPage() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getCurrentPage() : null;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /** Whether the meeting screen is showing now (then no floating indicator is shown). */
    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public void setFloatViewEnabled(boolean enabled) {
        floatViewEnabled = enabled;
    }

    public MeetRecordingEvents.RecordingStatusEnum getRecordingStatus() {
        MeetSessionProvider provider = session();
        // Without a session the status is None and, below, the state STOPPED.
        return provider != null ? provider.getRecordingStatus() : MeetRecordingEvents.RecordingStatusEnum.None;
    }

    public SessionApi.SessionState getRecordingSessionState() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getRecordingState() : SessionApi.SessionState.STOPPED;
    }

    public int getChatMessageCount() {
        return chatMessageCount;
    }

    public void clearChatCount() {
        // After zeroing the count, 2058 is posted with an empty list, the code new messages use,
        // so listeners hear of the change with nothing added.
        chatMessageCount = 0;
        EventBusHelper.post(new EventBusHelper.SingleValueEvent(2058, Collections.emptyList()));
    }

    /** The meet's dial-in numbers. */
    public List<KeyValueItem> getTelephonyNumbers() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getTelephonyCallinNumbers() : new ArrayList<>();
    }

    public boolean hasTelephony() {
        // Both the policy flag and at least one dial-in number are needed.
        return MeetPolicy.getInstance().getFlags().telephonyEnabled && !getTelephonyNumbers().isEmpty();
    }

    /** A meet setting of the running meet's board (a user setting stored on the meet). */
    public String getDisplayNameForAccount(String key, String defaultValue) {
        Board board = getBinderObject();
        // The setting is a string property stored on the meet board; a missing board or client, or
        // an empty value, gives the default.
        ApiClient client = TracerManager.getTracer();
        if (board == null || client == null) {
            return defaultValue;
        }
        String value = client.getStringProperty(board.getObjectId(), null, key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public AudioProvider getAudioProvider() {
        return audioProvider;
    }

    public VideoProvider getVideoProvider() {
        return videoProvider;
    }

    public MeetChat getChatProvider() {
        return chatProvider;
    }

    public QuaraRaProvider getQuaraRaProvider() {
        return quaraRaProvider;
    }

    public ScreenShareProviderImpl getScreenShareProvider() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getScreenShareProvider() : null;
    }

    public FilePresentingProviderImpl getFilePresentingProvider() {
        MeetSessionProvider provider = session();
        return provider != null ? provider.getFilePresentingProvider() : null;
    }

    /** The video tiles view, moved between the screens that show it; created when first asked for. */
    public MeetVideoContainer getVideoView() {
        // Made only during a meet and after init, then reused until onMeetEnded drops it.
        if (videoView == null && isMeetInProgress() && application != null) {
            videoView = new MeetVideoContainer(application);
        }
        return videoView;
    }

    /** The audio route (speaker, earpiece, bluetooth) of the meeting's audio. */
    public SpeakerDevice getAudioManagerHelper() {
        // Made only while audio is joined; joinAudioWithVoip sets audioProvider before calling
        // this so the device can be built there.
        if (speakerDevice == null && audioProvider != null && application != null) {
            speakerDevice = new SpeakerDevice(application, true, true);
        }
        return speakerDevice;
    }

    public void joinChat2() {
        MeetSessionProvider provider = session();
        // No session, a chat already joined or chat disabled by policy all return without a
        // callback or event.
        if (provider == null || chatProvider != null || !isChatEnabled()) {
            return;
        }
        try {
            provider.joinChat(chatListener, new MeetCallback<MeetChat>() {
                @Override
                public void onSuccess(MeetChat chat) {
                    chatProvider = chat;
                    // The joined chat's current items go out as 2059 so screens can show the
                    // existing messages.
                    EventBusHelper.post(new EventBusHelper.SingleValueEvent(2059, chat.getItems()));
                }

                @Override
                public void onError(MeetError error) {
                    Log.e(TAG, "joinChat: error={}", error);
                }
            });
        } catch (Exception e) {
            // A throw from the SDK join is only logged; the chat stays unjoined and a later call
            // may retry.
            Log.e(TAG, "joinChat", e);
        }
    }

    public void joinAudioWithVoip(boolean muted, boolean speakerOn, AudioCallback callback) {
        MeetSessionProvider provider = session();
        // Without a session the failure goes to the callback with 259 and no 1800 event is posted.
        if (provider == null) {
            if (callback != null) {
                callback.onFailed(SdkError.fromCode(259));
            }
            return;
        }
        // Joining is announced before the request, so screens show progress even if the SDK never
        // calls onJoining.
        EventBusHelper.post(new EventBusHelper.ObjectEvent(1800));
        try {
            provider.joinAudio(muted, audioListener, new MeetCallback<MeetAudio>() {
                @Override
                public void onSuccess(MeetAudio audio) {
                    audioProvider = (AudioProvider) audio;
                    // With speakerOn the device is built now that audioProvider is set, then
                    // started; the false argument is passed to SpeakerDevice.start unchanged.
                    if (speakerOn && getAudioManagerHelper() != null) {
                        speakerDevice.start(false);
                    }
                    EventBusHelper.post(new EventBusHelper.ObjectEvent(1794));
                    if (callback != null) {
                        callback.onCompleted();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    // A failed join posts 1795 with the error but leaves audioProvider as it was.
                    EventBusHelper.post(new EventBusHelper.ObjectEvent(1795, error));
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinAudioWithVoip", e);
            if (callback != null) {
                // A throw from the SDK call is reported as code 5; no 1795 event is posted for it.
                callback.onFailed(SdkError.fromCode(5));
            }
        }
    }

    /** Leaves the audio (VoIP) and tells the screens so. */
    public void leaveVoip(MeetCallback<Void> callback) {
        // The provider and speaker are dropped before the quit request, so isAudioSharing is false
        // at once; with nothing joined the callback succeeds and no event is posted.
        AudioProvider audio = audioProvider;
        audioProvider = null;
        if (speakerDevice != null) {
            speakerDevice.stop();
            speakerDevice = null;
        }
        if (audio == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        audio.quitVoip(callback);
        // 1795 is posted with no payload right after the quit is requested, not after it
        // completes; the same code carries errors elsewhere.
        EventBusHelper.post(new EventBusHelper.ObjectEvent(1795));
    }

    /** A phone call came in: leave the VoIP and remember to join it again afterwards. */
    public void saveAndLeaveVoip() {
        // voipSaved is true only when audio was joined, so restoreVoip rejoins only what was
        // actually left.
        voipSaved = audioProvider != null;
        if (voipSaved) {
            leaveVoip(null);
        }
    }

    public void restoreVoip() {
        // The rejoin is muted with the speaker off and no callback; with no meet running nothing
        // happens.
        if (voipSaved && isMeetInProgress()) {
            voipSaved = false;
            joinAudioWithVoip(true, false, null);
        }
    }

    public void sendDtmfCode(char code) {
        MeetSessionProvider provider = session();
        if (provider != null) {
            provider.sendDtmfCode(code);
        }
    }

    public void joinVideo(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        // Already joined counts as success without a new join; no session gives 259.
        if (provider == null || videoProvider != null) {
            if (callback != null) {
                if (provider == null) {
                    callback.onError(SdkError.fromCode(259));
                } else {
                    callback.onSuccess(null);
                }
            }
            return;
        }
        // Set before the SDK call so onBecameForeground cannot start a parallel join.
        videoJoining = true;
        try {
            provider.joinVideo(videoListener, new MeetCallback<MeetVideo>() {
                @Override
                public void onSuccess(MeetVideo video) {
                    videoJoining = false;
                    videoProvider = (VideoProvider) video;
                    videoStartTime = System.currentTimeMillis();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(MeetError error) {
                    videoJoining = false;
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            // A throw clears the flag and reports code 5.
            videoJoining = false;
            Log.e(TAG, "joinVideo", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    public void quitVideo() {
        // No callback is passed to the SDK; the start time is reset but videoOn is left for the
        // screens to change.
        VideoProvider video = videoProvider;
        videoProvider = null;
        videoStartTime = 0;
        if (video != null) {
            video.quitVideo(null);
        }
    }

    /** Turns my camera off (leaves the video). */
    public void turnOffCamera(MeetCallback<Void> callback) {
        // With no video joined this is an immediate success; otherwise the provider is dropped
        // before the quit, and the callback is handed to the SDK.
        VideoProvider video = videoProvider;
        if (video == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        videoProvider = null;
        video.quitVideo(callback);
    }

    /** Picks the camera by its index (0 front, 1 back). */
    public void selectCamera(int index, MeetCallback<Void> callback) {
        VideoProvider video = videoProvider;
        // No video or no camera capture gives 1283; index 1 picks the back camera and every other
        // index the front one, e.g. 0 or 2 both give Front.
        if (video == null || video.getCameraCapture() == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(1283));
            }
            return;
        }
        video.getCameraCapture().selectCamera(index == 1 ? CameraInfo.CameraFacing.Back : CameraInfo.CameraFacing.Front, callback);
    }

    public void joinScreenShare(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        try {
            // Joins to watch the running share; voidCallback drops the SDK result and passes on
            // success or the error.
            provider.joinScreenShare(screenShareListener, voidCallback(callback));
        } catch (Exception e) {
            Log.e(TAG, "joinScreenShare", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    /** Starts sharing my screen (the capture permission was granted by the screen). */
    public void startScreenShare(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        try {
            // Starts sharing my screen; the null first argument is passed to the SDK as is, and
            // the same listener as joinScreenShare gets the share's events.
            provider.startScreenShare(null, screenShareListener, voidCallback(callback));
        } catch (Exception e) {
            Log.e(TAG, "startScreenShare", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    public void quitScreenShare(MeetCallback<Void> callback) {
        ScreenShareProviderImpl share = getScreenShareProvider();
        // The dismissal flag is set even when no share is joined, in which case the callback
        // succeeds at once.
        screenShareHidden = true;
        if (share != null) {
            share.quitShare(callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** The host stops the share of whoever presents. */
    public void forceEndShareByHost(MeetCallback<Void> callback) {
        ScreenShareProviderImpl share = getScreenShareProvider();
        // With no screen share joined this ends file presenting instead, which itself succeeds at
        // once if none is joined.
        if (share != null) {
            share.forceEndShareByHost(callback);
        } else {
            quitFileShare(callback);
        }
    }

    public void forceEndScreenShare(MeetCallback<Void> callback) {
        forceEndShareByHost(callback);
    }

    public void joinFileShare(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        // An already joined part is reported as success without asking the SDK again;
        // onComponentStarted calls this with a null callback.
        if (provider.getFilePresentingProvider() != null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        try {
            provider.joinFilePresenting(fileShareListener, voidCallback(callback));
        } catch (Exception e) {
            Log.e(TAG, "joinFileShare", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    public void quitFileShare(MeetCallback<Void> callback) {
        FilePresentingProviderImpl share = getFilePresentingProvider();
        if (share != null) {
            share.quitShare(callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Runs a file-share action once the file presenting part is joined. */
    private void withFileShare(MeetCallback<Void> callback, ShareAction action) {
        // The action gets the caller's callback itself, so its result reaches the caller directly;
        // if the part is still missing after a successful join the caller gets 769.
        joinFileShare(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                FilePresentingProviderImpl share = getFilePresentingProvider();
                if (share == null) {
                    if (callback != null) {
                        callback.onError(SdkError.fromCode(769));
                    }
                    return;
                }
                action.run(share);
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
                // A failed join reaches both the caller and the screens, as sharing event 531 with
                // the error.
                QuadEventBuilder.post(531, error);
            }
        });
    }

    private interface ShareAction {
        void run(FilePresentingProviderImpl share);
    }

    /** Shares a file of the meet's binder. */
    public void startShareFile(File2 file, MeetCallback<Void> callback) {
        // One file of a binder goes through the binder-files path as a one-element list, with the
        // file's own binder id.
        List<File2> files = new ArrayList<>();
        files.add(file);
        startShareBinderFiles(file.getBinderId(), files, callback);
    }

    /** Shares files of a binder (copied into the meet). */
    public void startShareBinderFiles(String binderId, List<File2> files, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareBinderFiles(binderId, files, callback));
    }

    /** Shares files of an agent (a desktop helper) in the meet. */
    /** Shares files of a desktop agent (the agent's folder node and the file entry under it). */
    public void startShareAgentFiles(EntityNode agent, TreeEntity file, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareAgentFiles(agent, file, callback));
    }

    /** Shares a video of this device (uploaded to the meet as a file). */
    public void startShareVideoFile(ImageProcessor.VideoInfo videoInfo, MeetCallback<Void> callback) {
        // The video is uploaded by its content uri under its name.
        withFileShare(callback, share -> share.uploadFile(videoInfo.uri, videoInfo.name, callback));
    }

    /** Shares a file of this device by its path. */
    public void startShareWithFilePath(String filePath, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareFile(filePath, callback));
    }

    public void startShareLocalFile(String filePath, String title, MeetCallback<Void> callback) {
        // A path becomes a file uri and is uploaded under the given title, unlike
        // startShareWithFilePath which passes the path as is.
        withFileShare(callback, share -> share.uploadFile(Uri.fromFile(new java.io.File(filePath)), title, callback));
    }

    public void startShareFileWithTitle(String filePath, String title, MeetCallback<Void> callback) {
        startShareLocalFile(filePath, title, callback);
    }

    /** Shares a file of this device by its content uri. */
    public void startShareWithUri(Uri uri, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareUriFile(uri, callback));
    }

    /** Shares a new whiteboard (a blank page of the screen's size). */
    /** A whiteboard the size of this device's screen. */
    public void startShareWhiteBoard(String fileName, MeetCallback<Void> callback) {
        // The system display metrics are in pixels of the current orientation, e.g. a 1080x2340
        // portrait screen gives a 1080 by 2340 board.
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        startShareWhiteBoard(fileName, metrics.widthPixels, metrics.heightPixels, callback);
    }

    public void startShareWhiteBoard(String fileName, int width, int height, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareWhiteBoard(width, height, fileName, callback));
    }

    /** Shares a place on a map: the map image at path, with its title and size. */
    public void startShareGeoLocation(String path, String title, long width, long height, String format,
                                      Map<String, String> info, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareGeoLocation(path, title, width, height, format, info, callback));
    }

    /** Shares a web page (url) as a web file. */
    public void startShareUrl(String url, String title, MeetCallback<Void> callback) {
        withFileShare(callback, share -> share.shareUrlFile(url, title, callback));
    }

    /** Asks the editor lock of a page of the meet, to edit it (unlock = false) or gives it back. */
    public void requestPageEditor(BinderPage page, boolean unlock) {
        // unlock = false becomes lock = true, which requests the editor; unlock = true releases
        // it. No callback is passed.
        lockWebEditor(page, !unlock, null);
    }

    public void lockWebEditor(BinderPage page, boolean lock, ResultCallback2<Void> callback) {
        // A null page gives 404 with "no page"; nothing is sent.
        if (page == null) {
            if (callback != null) {
                callback.onError(404, "no page");
            }
            return;
        }
        // A new interactor is prepared for each request, bound to this page.
        app.binder.PageProfileInteractor interactor = new app.binder.PageProfileInteractor();
        interactor.prepare(page, null);
        if (lock) {
            interactor.requestEditor(callback);
        } else {
            interactor.releaseEditor(callback);
        }
    }

    public void joinQuaraRa(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        try {
            // Joins with default args; the co-browse listener is attached only after the join
            // succeeds, and unlike startQuaraRa2 no 514 is posted here.
            provider.joinQuaraRa(new QuaraRaArgs(), quaraRaStatusListener, new MeetCallback<QuaraRaComponent>() {
                @Override
                public void onSuccess(QuaraRaComponent component) {
                    quaraRaProvider = (QuaraRaProvider) component;
                    component.setQuaraRaListener(quaraRaListener);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "joinQuaraRa", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    /** Starts co-browsing a web page with the given start options (QuaraRaProvider.createStartOptions). */
    public void startQuaraRa2(QuaraRaArgs options, MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        try {
            provider.startQuaraRa((QuaraRaArgs) options, quaraRaStatusListener, new MeetCallback<QuaraRaComponent>() {
                @Override
                public void onSuccess(QuaraRaComponent component) {
                    quaraRaProvider = (QuaraRaProvider) component;
                    component.setQuaraRaListener(quaraRaListener);
                    // Starting co-browsing posts 514 itself, the code a started QuaraRa component
                    // also posts.
                    postShareEvent(514);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "startQuaraRa", e);
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
        }
    }

    public void quitQuaraRa(MeetCallback<Void> callback) {
        // The reference is dropped before the quit, so isQuaraRaActive falls back to the session
        // state at once.
        QuaraRaProvider provider = quaraRaProvider;
        quaraRaProvider = null;
        if (provider != null) {
            provider.quitQuaraRa(callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void quitQuaraRa2(MeetCallback<Void> callback) {
        quitQuaraRa(callback);
    }

    public void forceEndQuaraRa(MeetCallback<Void> callback) {
        // Ends co-browsing the same way a local quit does, through the held provider.
        quitQuaraRa(callback);
    }

    public void muteAll(MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        // Mutes every peer through the session; only on success is 1798 posted before the caller
        // hears.
        provider.muteAllPeers(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                EventBusHelper.post(new EventBusHelper.ObjectEvent(1798));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void muteAll3(MeetCallback<Void> callback) {
        muteAll(callback);
    }

    /** Unmutes everyone else in the meet. */
    public void unmuteAll(MeetCallback<Void> callback) {
        // Everyone but me and those who left is unmuted; an empty list is still sent to
        // unmutePeers, and success posts 1799.
        List<MeetParticipant> others = new ArrayList<>();
        for (MeetParticipant p : getAllRosters()) {
            if (!p.isMyself() && !p.isLeft()) {
                others.add(p);
            }
        }
        unmutePeers(others, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                EventBusHelper.post(new EventBusHelper.ObjectEvent(1799));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void mutePeers(List<MeetParticipant> participants, MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        // No session gives 259; otherwise the list goes to the session unchanged.
        provider.mutePeers(participants, callback);
    }

    public void mutePeers2(List<MeetParticipant> participants, MeetCallback<Void> callback) {
        mutePeers(participants, callback);
    }

    public void unmutePeers(List<MeetParticipant> participants, MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        provider.unmutePeers(participants, callback);
    }

    public void unmutePeers2(List<MeetParticipant> participants, MeetCallback<Void> callback) {
        unmutePeers(participants, callback);
    }

    /** Make Presenter (ParticipantPresenterImpl.updateRole): the roster presents. */
    public void setHostTo2(MeetParticipant roster) {
        MeetSessionProvider provider = session();
        if (provider != null) {
            provider.setPresenterTo(roster);
        }
    }

    /** Make host (ParticipantPresenterImpl.assignPresenter): the roster becomes the host. */
    public void setPresenterTo2(MeetParticipant roster) {
        MeetSessionProvider provider = session();
        if (provider != null) {
            provider.setHostTo(roster);
        }
    }

    /** Removes a participant from the meet. */
    public void updateParticipant(SessionRoster roster, ResultCallback2<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(259, "no meet in progress");
            }
            return;
        }
        // Expels the roster through the session; with no session the callback gets 259.
        provider.expelUser(roster, callback);
    }

    public void lockMeet(ResultCallback2<Void> callback) {
        MeetSessionProvider provider = session();
        // Locking needs the session binder; without it the callback gets 259 and nothing is sent.
        if (provider == null || provider.getSessionBinder() == null) {
            if (callback != null) {
                callback.onError(259, "no meet in progress");
            }
            return;
        }
        provider.getSessionBinder().lockMeet(lockCallback(true, callback));
    }

    public void unlockMeet(ResultCallback2<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null || provider.getSessionBinder() == null) {
            if (callback != null) {
                callback.onError(259, "no meet in progress");
            }
            return;
        }
        provider.getSessionBinder().unlockMeet(lockCallback(false, callback));
    }

    /**
     * On success posts 1032 with my roster and the new lock state, the same event a mute change
     * posts, then tells the caller.
     */
    private ResultCallback2<Void> lockCallback(boolean locked, ResultCallback2<Void> callback) {
        return new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                EventBusHelper.post(new EventBusHelper.UserValueEvent(1032, getMyRoster(), locked));
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }

    /** Starts, pauses or resumes the meet's recording. */
    public void setSessionState(SessionApi.SessionState state) {
        // Without a session the request is dropped silently; results are only logged, as no
        // callback is taken.
        MeetSessionProvider provider = session();
        if (provider == null) {
            return;
        }
        MeetCallback<Void> logger = new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "setSessionState: {} done", state);
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "setSessionState: {} error={}", state, error);
            }
        };
        // STOPPED and any other state stop the recording; for STARTED the recording url from the
        // SDK is discarded.
        switch (state) {
            case STARTED:
                provider.startRecording(new MeetCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        logger.onSuccess(null);
                    }

                    @Override
                    public void onError(MeetError error) {
                        logger.onError(error);
                    }
                });
                break;
            case PAUSED:
                provider.pauseRecording(logger);
                break;
            case RESUMED:
                provider.resumeRecording(logger);
                break;
            case STOPPED:
            default:
                provider.stopRecording(logger);
                break;
        }
    }

    /** Starts recording the meet; the screen asked the user first. */
    public void startMeetRecording(Object activity, MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        // The SDK's recording url is discarded; the caller gets success with null.
        provider.startRecording(new MeetCallback<String>() {
            @Override
            public void onSuccess(String url) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /** Asked when the meet ends whether the meet's files are to be saved. */
    public void setSaveFilesCallback(ResultCallback2<Void> callback) {
        // The field is stored even with no session, but the listener is only registered when a
        // session binder exists.
        saveFilesCallback = callback;
        MeetSessionProvider provider = session();
        if (provider != null && provider.getSessionBinder() != null) {
            provider.getSessionBinder().setSaveMeetFilesListener((key, toggle) -> {
                ResultCallback2<Void> cb = saveFilesCallback;
                if (cb != null) {
                    cb.onResult(null);
                }
                // The toggle completes with true only when a callback was set when the prompt
                // fired, e.g. a later setSaveFilesCallback(null) makes it complete with false.
                toggle.onComplete(cb != null);
            });
        }
    }

    public void inviteToMeet3(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds,
                              List<String> teamIds, Map<String, List<String>> orgUniqueIds, String message,
                              MeetCallback<Void> callback) {
        // Without a session the callback gets 259; otherwise every list goes to the session as
        // given.
        MeetSessionProvider provider = session();
        if (provider == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        provider.inviteToMeet(phoneNumbers, emails, userIds, uniqueIds, teamIds, orgUniqueIds, message, callback);
    }

    public void inviteToMeetFromOptions(Invitees invitees, String message, MeetCallback<Void> callback) {
        // Null invitees count as success with nothing sent.
        if (invitees == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        inviteToMeet3(invitees.getPhoneNumbers(), invitees.getEmails(), invitees.getUserIds(), invitees.getUniqueIds(),
                invitees.getTeamIds(), invitees.getCrossOrgUniqueIds(), message, callback);
    }

    /**
     * Why a new meet cannot be started or joined now: an error, or null when it can. A meet
     * already running is the reason (code 258).
     */
    public MeetError checkMeetPreconditions(String meetId) {
        // With meet A running: a null id or id B gives 258, while id A passes (joinMeetWithOptions
        // then treats it as already joined).
        if (isMeetInProgress() && (meetId == null || !TextUtils.equals(meetId, getMeetId()))) {
            return SdkError.fromCode(258);
        }
        // With no ApiClient the result is 272, the code retrieveMeetBinderByAccount pairs with
        // "not connected".
        if (TracerManager.getTracer() == null) {
            return SdkError.fromCode(272);
        }
        return null;
    }

    /**
     * Both fields and the shared MeetPolicy flags are written, and autoMuteOnEntry is always
     * cleared, so a mute setting must be applied after this call, as setMeetFlags2 does.
     */
    public void setMeetFlags(boolean autoJoinAudio, boolean autoStartVideo) {
        this.autoJoinAudio = autoJoinAudio;
        this.autoStartVideo = autoStartVideo;
        MeetPolicy.PolicyFlags flags = MeetPolicy.getInstance().getFlags();
        flags.autoJoinVoip = autoJoinAudio;
        flags.autoStartVideo = autoStartVideo;
        flags.autoMuteOnEntry = false;
    }

    public void setMeetFlagsFrom(boolean autoJoinAudio, boolean autoStartVideo) {
        setMeetFlags(autoJoinAudio, autoStartVideo);
    }

    public void setMeetFlags2(MeetPolicy.PolicyFlags flags) {
        if (flags != null) {
            setMeetFlags(flags.autoJoinVoip, flags.autoStartVideo);
            // Set after setMeetFlags, which clears it, so the passed mute-on-entry value survives.
            MeetPolicy.getInstance().getFlags().autoMuteOnEntry = flags.autoMuteOnEntry;
        }
    }

    public void saveMeetFlags() {
        // Only the two local flags are kept; restoreMeetFlags goes through setMeetFlags and so
        // clears autoMuteOnEntry again.
        savedAutoJoinAudio = autoJoinAudio;
        savedAutoStartVideo = autoStartVideo;
    }

    public void restoreMeetFlags() {
        setMeetFlags(savedAutoJoinAudio, savedAutoStartVideo);
    }

    /** The audio was joined (true) or left: after a join the auto-join flag is spent. */
    public void clearDeprecatedFlag(boolean audioJoined) {
        // Only a join clears the flags; passing false changes nothing.
        if (audioJoined) {
            autoJoinAudio = false;
            MeetPolicy.getInstance().getFlags().autoJoinVoip = false;
        }
    }

    /** Whether the audio is to be joined when entering the meet. */
    public boolean isAutoJoinAudio() {
        return autoJoinAudio;
    }

    /**
     * Whether the audio joined on entry is to be joined muted: the preview's microphone was turned off
     * (MeetPolicy's autoMuteOnEntry). LiveMeetPresenter.joinAudioConf then joins it muted.
     */
    public boolean shouldJoinAudio() {
        // Both must be set: e.g. auto join on with mute-on-entry off gives false.
        return autoJoinAudio && MeetPolicy.getInstance().getFlags().autoMuteOnEntry;
    }

    /** Whether my video is to be started when entering the meet (as Meet now's "Start with my video on" asks). */
    public boolean shouldStartVideo() {
        return autoStartVideo;
    }

    private SessionApi.SessionConfig newConfig(String topic) {
        // Only the topic is set; the callers fill the other config fields they need.
        SessionApi.SessionConfig config = new SessionApi.SessionConfig();
        config.topic = topic;
        return config;
    }

    /** Starts a new meet with this topic. */
    public void startMeetWithTitle(String topic, String originalBinderId, StartCallback callback) {
        SessionApi.SessionConfig config = newConfig(topic);
        // Starts with default flags left as they are; only the original binder is added to the
        // config.
        config.originalBinderId = originalBinderId;
        startMeetInternal(config, null, false, callback);
    }

    /** Starts a new meet with this topic; the invitees are invited by the caller once it started. */
    public void startMeetWithDisplay(String topic, List<String> userIds, boolean muted, StartCallback callback) {
        // muted = true turns off joining the audio on entry; the video flag keeps its current
        // value and userIds are not sent here.
        setMeetFlags(!muted, autoStartVideo);
        startMeetWithTitle(topic, null, callback);
    }

    /** Starts a meet from the "meet now" options: its topic, the binder it starts from (original binder), video. */
    public void startMeetWithOptions(String topic, UserBinder personalRoom, String originalBinderId, boolean audioCall,
                                     boolean videoOn, boolean autoJoin, StartCallback callback) {
        SessionApi.SessionConfig config = newConfig(topic);
        config.originalBinderId = originalBinderId;
        config.personalRoom = personalRoom;
        config.isAudioCall = audioCall;
        config.allVideoOn = videoOn;
        config.hostVideoOn = videoOn;
        // The same video choice sets the start flags, whose call also clears autoMuteOnEntry.
        setMeetFlags(autoJoin, videoOn);
        startMeetInternal(config, null, false, callback);
    }

    public void startMeetWithConfig(SessionApi.SessionConfig config, String password, StartCallback callback) {
        startMeetInternal(config, password, false, callback);
    }

    /**
     * Starts the meet of this config, then opens the meeting screen unless it is a call (a call's
     * screen is opened by the call).
     */
    public void startMeetInternal(SessionApi.SessionConfig config, String password, boolean isCall, StartCallback callback) {
        // A null id makes any running meet block the start with 258.
        MeetError error = checkMeetPreconditions(null);
        if (error != null) {
            if (callback != null) {
                callback.onError(error.getErrorCode(), error.getMessage());
            }
            return;
        }
        // A call always starts as an audio call, whatever the config said.
        if (config.isAudioCall || isCall) {
            config.isAudioCall = true;
        }
        // Any session id in the config is dropped; joinMeetWithOptions is the path that sets one.
        config.sessionId = null;
        joinSession(config, new MeetCallback<MeetSessionProvider>() {
            @Override
            public void onSuccess(MeetSessionProvider result) {
                // Read after joinSession attached the provider, so it is the new meet's id.
                String meetId = getMeetId();
                Log.i(TAG, "startMeet: started, meetId={}", meetId);
                // Calls open no meeting screen here; everything else of onMeetStarted still runs.
                onMeetStarted(!isCall);
                if (callback != null) {
                    callback.onStarted(meetId);
                }
            }

            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "startMeet: error={}", meetError);
                if (callback != null) {
                    callback.onError(meetError.getErrorCode(), meetError.getMessage());
                }
            }
        });
    }

    /** Starts a scheduled meet (or a call of a chat): its binder is loaded first. */
    public void startScheduledMeet(UserBinder binder, SessionApi.SessionConfig config, StartCallback callback) {
        startScheduledMeetInternal(binder, config, false, callback);
    }

    public void startScheduledMeet4(UserBinder binder, SessionApi.SessionConfig config, StartCallback callback) {
        startScheduledMeetInternal(binder, config, false, callback);
    }

    public void startScheduledMeetInternal(UserBinder binder, SessionApi.SessionConfig config, boolean isRestart, StartCallback callback) {
        // A null binder gives 404; otherwise the board is fetched by id and ScheduledMeetListener
        // receives the fetch results with this manager, the config, the binder, the restart flag
        // and the callback.
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "no meet");
            }
            return;
        }
        BinderService binderService = new BinderInteractor();
        binderService.setBinderCallbacks(new ScheduledMeetListener(this, binderService, config, binder, isRestart, callback));
        binderService.fetchBinderById(binder.getBoardId(), null);
    }

    /** Starts a meet in a chat now (with or without video) and invites the chat's members. */
    public void startInstantMeet(UserBinder chat, boolean withVideo) {
        // A null chat is ignored; audio joins on entry, the topic is the chat's name, and with a
        // null callback a failed start is only logged.
        if (chat == null) {
            return;
        }
        setMeetFlags(true, withVideo);
        SessionApi.SessionConfig config = newConfig(chat.getDisplayName());
        config.originalBinderId = chat.getBoardId();
        config.allVideoOn = withVideo;
        startMeetInternal(config, null, false, null);
    }

    /** Ends the running meet and starts it again (the host restarting a call as a meet). */
    public void restartMeet(MeetCallback<Void> callback) {
        // The userboard is read before leaving because onMeetEnded clears the session; the meet is
        // then ended for everyone and started again with a null config as a restart.
        UserBinder meet = getMeetObject();
        leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                startScheduledMeetInternal(meet, null, true, new StartCallback() {
                    @Override
                    public void onStarted(String meetId) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Start errors come back as a code and message and are rebuilt into a
                        // MeetError for the caller.
                        if (callback != null) {
                            callback.onError(SdkError.create(errorCode, message));
                        }
                    }
                });
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /** Joins the meet of this id as the signed-in user. */
    public void joinMeetWithOptions(String meetId, boolean isCall, JoinCallback callback, String password) {
        // Preconditions come first, so only the running meet's own id reaches the isCurrentMeet
        // check, which reports success without joining again.
        MeetError error = checkMeetPreconditions(meetId);
        if (error != null) {
            if (callback != null) {
                callback.onFailure(error.getErrorCode(), error.getMessage());
            }
            return;
        }
        if (isCurrentMeet(meetId)) {
            if (callback != null) {
                callback.onSuccess(meetId);
            }
            return;
        }
        SessionApi.SessionConfig config = new SessionApi.SessionConfig();
        // The password travels as the session key of the join config.
        config.sessionId = meetId;
        config.sessionKey = password;
        config.isAudioCall = isCall;
        joinSession(config, new MeetCallback<MeetSessionProvider>() {
            @Override
            public void onSuccess(MeetSessionProvider result) {
                // onMeetJoined may stop at WAITING instead of reporting success; for a call no
                // screen is opened.
                onMeetJoined(meetId, !isCall, callback);
            }

            @Override
            public void onError(MeetError meetError) {
                if (callback != null) {
                    callback.onFailure(meetError.getErrorCode(), meetError.getMessage());
                }
            }
        });
    }

    public void joinMeetWithName(String meetId, String password, JoinCallback callback) {
        // This and joinMeetAnonymously both join as a meeting (isCall false), differing only in
        // argument order.
        joinMeetWithOptions(meetId, false, callback, password);
    }

    public void joinMeetAnonymously(String meetId, JoinCallback callback, String password) {
        joinMeetWithOptions(meetId, false, callback, password);
    }

    /**
     * Joins a meet as a guest (no signed-in account): the owner's capabilities are fetched first,
     * then the session is joined with the name and email given (FetchOwnerCapCallback).
     */
    public void joinSessionAsAnonymous(String sessionId, String username, String email, String password, JoinCallback callback) {
        // Any running meet blocks this, even the one with the same id, with 258.
        if (isMeetInProgress()) {
            if (callback != null) {
                callback.onFailure(258, "meet in progress");
            }
            return;
        }
        // The owner's capability record is saved first; FetchOwnerCapCallback carries on the join
        // with the given name, email and password.
        UserCapInteractorImpl.getInstance().saveRecord(sessionId, password, false,
                new FetchOwnerCapCallback(this, sessionId, username, email, password, callback));
    }

    private void joinSession(SessionApi.SessionConfig config, MeetCallback<MeetSessionProvider> callback) {
        // The meeting listener is registered at join time; attach runs before the caller's
        // onSuccess, so getters already see the new session there.
        SessionManager.getInstance().joinSession(application, config.sessionId, TracerManager.getTracer(), config,
                meetSessionListener, new MeetCallback<MeetSessionProvider>() {
                    @Override
                    public void onSuccess(MeetSessionProvider result) {
                        attach(result);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(MeetError error) {
                        callback.onError(error);
                    }
                });
    }

    /** Keeps the joined session and hears its presenter and life events. */
    void attach(MeetSessionProvider provider) {
        // Also adds this manager as a foreground listener; onMeetEnded removes it.
        sessionProvider = provider;
        provider.setPresenterListener(presenterListener);
        provider.setSessionEventListener(sessionLifecycleListener);
        foreground.addListener(this);
    }

    private void onMeetJoined(String meetId, boolean openScreen, JoinCallback callback) {
        Board board = getBinderObject();
        // A guest (non-host) joining a personal room is told WAITING and nothing else runs: no
        // screen, no chat join and no 259.
        if (board != null && board.isPersonalRoom() && !isHost()) {
            if (callback != null) {
                callback.onWaiting(WaitingStatus.WAITING);
            }
            return;
        }
        onMeetStarted(openScreen);
        if (callback != null) {
            callback.onSuccess(meetId);
        }
        EventBusHelper.post(new EventBusHelper.DualValueEvent(259, meetId, null));
    }

    /** The meet runs: its chat is joined, the keep-alive service started, the screen opened. */
    private void onMeetStarted(boolean openScreen) {
        // Per-meet counters reset before the chat join, so messages of an earlier meet are not
        // counted.
        useSaveFlag = false;
        chatMessageCount = 0;
        joinChat2();
        startMeetService("belrazo.intent.action.START_MEET");
        if (openScreen && application != null) {
            application.startActivity(LiveMeetActivity.createIntent(application, null, LiveMeetActivity.MODE_MEET));
        }
    }

    private void startMeetService(String action) {
        // Without init nothing is started; a RuntimeException from startService, such as Android
        // refusing a service start from the background, is only logged.
        if (application == null) {
            return;
        }
        try {
            Intent intent = new Intent(application, com.belrazo.binder.ui.meet.MeetService.class);
            intent.setAction(action);
            application.startService(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "startMeetService: {}", e.getMessage());
        }
    }

    /**
     * Calls a person: a new call meet is started and the person rung (MeetCallLauncher). options.meet is the
     * conversation the call is placed from (the meet's original board), not a scheduled meet to start.
     */
    public void startAudioCall(String topic, Peer peer, MeetService.JoinOptions options, Callback<CallController> callback) {
        // No scheduled meet is passed; missing options become a default JoinOptions.
        callLauncher.joinMeet(null, peer, topic,
                options != null ? options : new MeetService.JoinOptions(), callback);
    }

    /** Answers a call: joins the call's meet. */
    public void joinAudioCall(CallHost host, Callback<CallController> callback) {
        callLauncher.fetchBinders(host, callback);
    }

    /** Answers a phone (PBX) call into its meet. */
    public void joinPbxCall(Call call, Callback<CallController> callback) {
        // The call id is used as the meet id, joined as a call (no screen) with no password.
        joinMeetWithOptions(call.getId(), true, new JoinCallback() {
            @Override
            public void onSuccess(String meetId) {
                // The userboard must be there to build the controller; without it the caller gets
                // 404 and the start flags are left untouched.
                UserBinder meet = getMeetObject();
                if (meet == null) {
                    if (callback != null) {
                        callback.onError(404, "no meet");
                    }
                    return;
                }
                // An answered call joins its audio on entry (video off), as the other starters set it.
                setMeetFlagsFrom(true, false);
                CallController controller = new MeetCall(call, new MeetSession(meet));
                if (callback != null) {
                    callback.onSuccess(controller);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        }, null);
    }

    /** A ring was accepted: the call of the ring is joined and its screen opened. */
    public static void acceptCall(Context context, UserBinder meet, JoinCallback callback) {
        if (meet == null) {
            return;
        }
        // The ring is cleared before the join, so isAlreadyRinging turns false even if the join
        // then fails.
        app.call2.RingCallManager.getInstance().setLastRingCall(null);
        // Answered as CallStarter joins a call: the call's meet, then the call screen (a call's
        // join opens no screen by itself).
        CallHost host = new MeetInfo(meet);
        getInstance().joinAudioCall(host, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController call) {
                // The controller is stored in CallStateManager before the call screen opens, where
                // MODE_CALL reads it; the peer is the meet's session user, passed as
                // "call_peer_user".
                CallStateManager.getInstance().setCall(call);
                android.os.Bundle args = new android.os.Bundle();
                args.putParcelable("call_peer_user", new app.core.ParcelableUser(meet.getSession()));
                com.belrazo.binder.ui.common.Navigator.navigateToAudioCall(context, host, args);
                if (callback != null) {
                    callback.onSuccess(meet.getMeetSessionKey());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailure(errorCode, message);
                }
            }
        });
    }

    /** The userboard of a meet by its session key. */
    public void retrieveMeetBinder3(String sessionKey, boolean includeEnded, ResultCallback2<UserBinder> callback) {
        // By the meet's own key (USER_QUERY_USERBOARD_BY_MEET_KEY); fetchMeetsBySessionKey finds
        // the meets made from it (recurring occurrences, by their original session key).
        InteractorFactory.getInstance().getNotificationInteractor().queryMeetById(sessionKey, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder found) {
                // Results and errors are passed through as they come; includeEnded is not used by
                // this query.
                if (callback != null) {
                    callback.onResult(found);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public void retrieveMeetBinder(String sessionKey, boolean includeEnded, ResultCallback2<UserBinder> callback) {
        retrieveMeetBinder3(sessionKey, includeEnded, callback);
    }

    /** A meet of another account (multi-org): its status read through that account. */
    public void retrieveMeetBinderByAccount(String accountId, String sessionKey, ResultCallback2<MeetEntity> callback) {
        ApiClient client = TracerManager.getTracer();
        // Without a client the callback gets 272; the request goes out with a random request id.
        if (client == null) {
            if (callback != null) {
                callback.onError(272, "not connected");
            }
            return;
        }
        JsonRequest req = new JsonRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("account_id", accountId);
        req.putData("meet_key", sessionKey);
        client.sendRequest(req, (response, requestId) -> {
            if (callback == null) {
                return;
            }
            if (response.isSuccess()) {
                JsonWrapper data = response.getData();
                String boardId = data != null ? data.getString("board_id") : null;
                // A missing or empty board_id gives a null result rather than an error.
                callback.onResult(TextUtils.isEmpty(boardId) ? null : new MeetEntity(boardId));
            } else {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        });
    }

    /** Whether the meet of this session key still runs: 1 running, 0 ended. */
    public void getMeetInfo(String sessionKey, ResultCallback2<Integer> callback) {
        retrieveMeetBinder3(sessionKey, true, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder meet) {
                if (callback != null) {
                    // A null userboard or one that is not live both give 0.
                    callback.onResult(meet != null && meet.isMeetLive() ? 1 : 0);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /** The dial-in numbers of a meet's binder (its "telephone_conf" setting). */
    public void getMeetTelConf(String binderId, ResultCallback2<List<KeyValueItem>> callback) {
        // Runs synchronously from the client's cached property; with no client or an empty binder
        // id the callback still gets an empty list.
        ApiClient client = TracerManager.getTracer();
        List<KeyValueItem> items = new ArrayList<>();
        if (client != null && !TextUtils.isEmpty(binderId)) {
            items.addAll(parseTelephoneConf(client.getStringProperty(binderId, null, "telephone_conf")));
        }
        if (callback != null) {
            callback.onResult(items);
        }
    }

    /** A meet's "telephone_conf": {"numbers": [{"number", "location", "is_default"}]}. */
    private static List<KeyValueItem> parseTelephoneConf(String config) {
        List<KeyValueItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(config)) {
            return items;
        }
        try {
            // {"numbers":[{"number":"100","location":"X","is_default":true}]} gives one item with
            // key "100", value "X", selected; an entry without "number" throws and ends the loop,
            // keeping the items parsed before it.
            JSONArray numbers = new JSONObject(config).optJSONArray("numbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                JSONObject entry = numbers.optJSONObject(i);
                KeyValueItem item = new KeyValueItem();
                item.setSelected(entry.optBoolean("is_default"));
                item.setValue(entry.optString("location"));
                item.setKey(entry.getString("number"));
                items.add(item);
            }
        } catch (JSONException e) {
            Log.w(TAG, "parseTelephoneConf: {}", e.getMessage());
        }
        return items;
    }

    public void leaveMeet(MeetCallback<Void> callback) {
        // Leaves without ending the meet for others; leaveMeet2 does the same.
        leaveOrEndMeet(false, callback);
    }

    public void leaveMeet2(MeetCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /** Leaves the meet, or ends it for everyone (end = true, the host). */
    public void leaveOrEndMeet(boolean end, MeetCallback<Void> callback) {
        MeetSessionProvider provider = session();
        // With no session the local state is still cleaned (onMeetEnded returns early if nothing
        // is held) and the caller gets success.
        if (provider == null) {
            onMeetEnded();
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        MeetCallback<Void> done = new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Local cleanup runs on success and on failure alike, so the app leaves the meet
                // even when the server request failed.
                onMeetEnded();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                onMeetEnded();
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
        if (end) {
            // Only this path ends the meet for everyone; the others quit just this device.
            provider.forceEndSession(done);
        } else {
            provider.quitSession(done);
        }
    }

    /** A reconnect that is taking long was given up by the user: the meet is left. */
    public void cancelReconnect() {
        // The flag drops at once, then the meet is left without a callback.
        reconnecting = false;
        leaveMeet2(null);
    }

    public void handleSessionClosed() {
        onMeetEnded();
    }

    public void handleSessionError(MeetError error) {
        Log.e(TAG, "handleSessionError: {}", error);
        // The error is posted as 263, the expiry code, with the error as payload, before leaving.
        EventBusHelper.post(new EventBusHelper.DualValueEvent(263, error, null));
        leaveMeet2(null);
    }

    /** Clears everything of the meet that ended and tells the screens (257). */
    private void onMeetEnded() {
        // Runs once per meet: after a cleanup all three providers are null, so a later
        // onSessionEnded or leave returns here.
        if (sessionProvider == null && audioProvider == null && videoProvider == null) {
            return;
        }
        // The board id is read before the session is dropped and is sent with 257.
        Board board = getBinderObject();
        String binderId = board != null ? board.getObjectId() : null;
        foreground.removeListener(this);
        if (speakerDevice != null) {
            speakerDevice.stop();
            speakerDevice = null;
        }
        audioProvider = null;
        videoProvider = null;
        chatProvider = null;
        quaraRaProvider = null;
        currentRoster = null;
        reconnecting = false;
        videoJoining = false;
        videoOn = false;
        videoStartTime = 0;
        screenShareHidden = false;
        saveFilesCallback = null;
        // The video container is detached from its owner view before it is dropped.
        if (videoView != null) {
            videoView.setOwnerView(null);
            videoView = null;
        }
        sessionProvider = null;
        useSaveFlag = false;
        // The floating window is removed and MeetService is told to end; 257 goes out last, after
        // every field is cleared.
        MeetFloatingIndicator.getInstance().removeViews();
        startMeetService("belrazo.intent.action.END_MEET");
        EventBusHelper.post(new Payload(147));
        EventBusHelper.post(new EventBusHelper.DualValueEvent(257, binderId, null));
    }

    @Override
    public void onBecameForeground() {
        // Video is joined again only if a meet runs, it was on before background, and no join
        // holds or runs; the flag is reset whatever happens.
        if (isMeetInProgress() && videoBeforeBackground && videoProvider == null && !videoJoining) {
            joinVideo(null);
        }
        videoBeforeBackground = false;
    }

    @Override
    public void onBecameBackground() {
        // Only a joined video during a meet is quit and remembered; quitVideo leaves videoOn as it
        // was.
        videoBeforeBackground = isMeetInProgress() && videoProvider != null;
        if (videoBeforeBackground) {
            quitVideo();
        }
    }

    public static void logSessionInfo(String tag, String message) {
        // Always logged locally; sent to the server only while a session is held.
        Log.i(tag, message);
        LiveMeetManager manager = instance;
        if (manager != null && manager.sessionProvider != null) {
            manager.sessionProvider.postServerLog(tag, message);
        }
    }

    public static void logToSession(String message) {
        logSessionInfo(TAG, message);
    }

    /** Logs a message whose {} are filled from args in order. */
    public static void logSessionFormatted(String tag, String format, Object... args) {
        // Each {} takes the next argument in order; extra {} stay literal, e.g. "a={} b={}" with
        // one argument 1 gives "a=1 b={}", and extra arguments are ignored.
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at);
            sb.append(argIndex < args.length ? String.valueOf(args[argIndex++]) : "{}");
            from = at + 2;
        }
        sb.append(format.substring(from));
        logSessionInfo(tag, sb.toString());
    }

    public static void saveLastCallInLocation(Context context, String location, String number) {
        // Written with apply, so the write is asynchronous; a later read in the process sees the
        // new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CALL_IN_LOCATION, location)
                .putString(KEY_CALL_IN_NUMBER, number)
                .apply();
    }

    /** The dial-in location and number chosen last time: location at index 0, number at index 1. */
    public static String[] getLastCallInLocation(Context context) {
        // Without a saved number this returns null; the location may be null even when the number
        // is set.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String number = prefs.getString(KEY_CALL_IN_NUMBER, null);
        if (number == null) {
            return null;
        }
        return new String[]{prefs.getString(KEY_CALL_IN_LOCATION, null), number};
    }

    private static void postShareEvent(int type) {
        // Sharing events without a payload; QuadEventBuilder posts those that carry one.
        EventBusHelper.post(new EventBusHelper.QuadEvent(type));
    }

    private static <T> MeetCallback<T> voidCallback(MeetCallback<Void> callback) {
        // Adapts a typed SDK callback to a Void one, dropping the result; a null callback is
        // allowed.
        return new MeetCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }

    /** Builds the sharing events that carry a payload. */
    private static final class QuadEventBuilder {
        /**
         * Sets only the payload field of the QuadEvent; the other three stay null.
         */
        static void post(int type, Object payload) {
            EventBusHelper.QuadEvent event = new EventBusHelper.QuadEvent(type);
            event.payload = payload;
            EventBusHelper.post(event);
        }
    }
}
