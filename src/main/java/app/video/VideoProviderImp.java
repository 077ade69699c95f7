/*
 * Joins a meeting's video conference through a single AVProvider. It turns that provider's sink
 * events into VideoTrack objects, keeps them by roster id and reports them to a
 * MeetVideo.VideoListener. initialize must run first: it stores the session and meeting context,
 * creates the track map and CameraCapture, and subscribes to session events. joinVideo builds the
 * config from meeting properties and calls the AV layer. When no server address or URL is known
 * yet, it defers until the subscriber reports that the conference started. The joined flag is set
 * only by a Joined status event and cleared by leaveVideo, which quitVideo and cleanup share.
 */
package app.video;

import android.content.Context;
import android.text.TextUtils;

import app.binder.MeetSession;
import app.binder.SessionEventSubscriber;
import app.meetings.error.SdkError;
import app.proxy.ProxyInfoUtil;
import api.Remote.ApiClient;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.mxvideo.AVProvider.AVErrorCode;
import com.belrazo.mxvideo.AVProvider.ApiCallback;
import com.belrazo.mxvideo.AVProvider.MXVideoStatus;
import com.belrazo.mxvideo.AVProvider.VideoConfig;
import com.belrazo.util.Log;

import meet.session.SessionObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VideoProviderImp implements VideoProvider, AVProvider.IAVProviderSink, SessionObserver {
    private static final String TAG = "MxVideoProviderImp";
    /**
     * Held only until the join result arrives. Every path that reports to it sets it back to null,
     * so the caller hears at most once.
     */
    private MeetCallback<Void> joinCallback;
    private AVProvider avProvider;
    private CameraCapture cameraCapture;
    private MeetSession session;
    /**
     * Set true only by a Joined status from the AV layer. Most public methods refuse the request
     * or return an empty result while it is false.
     */
    private boolean joined = false;
    /**
     * True only while a join waits for server info. The conference-started event from the
     * subscriber retries the join only when this is set.
     */
    private boolean joining = false;
    private MeetVideo.VideoListener listener;
    private VideoProviderListener quitListener;
    /**
     * Local record of the spotlight, updated both when one is requested and when the AV layer
     * reports a spotlight change.
     */
    private AccountEvent spotlightTrack;
    /**
     * Tracks keyed by roster id, including the local track under the user's own roster id. It is a
     * concurrent map, so iterating while removing does not throw.
     */
    private ConcurrentHashMap<String, VideoTrack> tracks;
    private Context appContext;
    private ApiClient meetingContext;
    private SessionEventSubscriber monitor;
    /**
     * Reused across joins; fillVideoConfig overwrites the connection fields it reads each time.
     */
    private VideoConfig videoConfig = new VideoConfig();

    public VideoProviderImp(Context context) {
        appContext = context;
    }

    /**
     * Adapts an SDK callback for the AV layer and logs each outcome. A null callback gives a null
     * ApiCallback.
     */
    private static ApiCallback createCallback(final MeetCallback<Void> callback) {
        return callback != null ? new ApiCallback() {
            @Override
            public void onFailed(com.belrazo.mxvideo.AVProvider.AVErrorCode errorCode) {
                Log.i(TAG, "AVProvider.onFailed, code=" + errorCode);
                callback.onError(SdkError.fromAvError(errorCode));
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "AVProvider.onSuccess");
                callback.onSuccess(null);
            }
        } : null;
    }

    /**
     * Shared teardown for quitVideo and cleanup. joined is cleared first. Tracks are removed while
     * cameraCapture still exists, because removeAllTracks uses it. The AV singleton is then left
     * and released before its reference is dropped, so a later join creates a new one. session and
     * meetingContext are cleared last, so logClient falls back to the local log afterwards and
     * initialize must run again before another join.
     */
    private void leaveVideo(final ApiCallback callback) {
        logClient("leaveVideoImp");
        joined = false;
        if (monitor != null) {
            monitor.cleanup();
            monitor = null;
        }

        removeAllTracks();

        if (avProvider != null) {
            avProvider.leaveVideo(callback);
            AVProvider.releaseInstance();
            avProvider = null;
        }

        if (cameraCapture != null) {
            cameraCapture = null;
        }

        if (spotlightTrack != null) {
            spotlightTrack = null;
        }

        session = null;
        meetingContext = null;
    }

    /**
     * Adds a Remote track when a peer starts broadcasting and removes it when the peer stops. A
     * repeated start for a known roster id, or a stop for an unknown one, does nothing. For
     * example, a stop for a roster id whose participant lookup returns null still removes the
     * existing track, because onAVBroadcasted lets it through when a track exists.
     */
    private void handlePeerVideo(boolean broadcasted, String rosterId) {
        logClient("onAVPeerVideoBroadcasted broadcasted=" + broadcasted + " rosterId=" + rosterId);
        if (session == null) {
            Log.w(TAG, "onAVPeerVideoBroadcasted, mLiveSessionModel == null!");
            return;
        }

        if (broadcasted) {
            if (!tracks.containsKey(rosterId)) {
                AccountEvent remote = new AccountEvent(this);
                remote.setTrackType(VideoTrack.TrackType.Remote);
                MeetParticipant participant = session.getParticipantById(rosterId);
                remote.setParticipant(participant);
                tracks.put(rosterId, remote);
                if (listener != null) {
                    Log.i(TAG, "onAVPeerVideoBroadcasted, onVideoTrackAdded rosterID=" + rosterId);
                    listener.onVideoTrackAdded(this, remote);
                }
            }
        } else {
            if (tracks.containsKey(rosterId)) {
                AccountEvent remoteTrack = (AccountEvent) tracks.get(rosterId);
                tracks.remove(rosterId);
                if (listener != null) {
                    Log.i(TAG, "onAVPeerVideoBroadcasted, onVideoTrackRemoved rosterID=" + rosterId);
                    listener.onVideoTrackRemoved(this, remoteTrack);
                }

                // Released only after the listener is told, so the listener receives the track
                // before its release.
                remoteTrack.release();
            }
        }
    }

    /**
     * Removing keys during this loop is allowed because the ConcurrentHashMap iterator is weakly
     * consistent. Each removed track is reported to the listener and then released.
     */
    private void removeAllTracks() {
        for (String rosteId : tracks.keySet()) {
            AccountEvent track = (AccountEvent) tracks.get(rosteId);
            tracks.remove(rosteId);
            if (track != null) {
                // For the user's own track still held by the camera, the camera's reference is
                // cleared and the camera is switched off with no callback.
                if (track.getParticipant().isMyself() && cameraCapture.getVideoTrack() != null) {
                    cameraCapture.setVideoTrack(null);
                    cameraCapture.switchOffCamera(null);
                }

                if (listener != null) {
                    listener.onVideoTrackRemoved(this, track);
                }

                track.release();
            }
        }

        // Drops any entries added during the loop without telling the listener.
        tracks.clear();
    }

    /**
     * Only a start of self broadcast with an existing local track has an effect: it unblocks the
     * track that onAVSelfVideoEnabled created blocked. A stop event is only logged.
     */
    private void handleSelfVideo(boolean broadcasted, String rosterId) {
        logClient("onAVSelfVideoBroadcasted broadcasted=" + broadcasted);
        if (cameraCapture.getVideoTrack() != null && broadcasted) {
            AccountEvent videoTrack = (AccountEvent) cameraCapture.getVideoTrack();
            videoTrack.setBlocked(false);

            if (listener != null) {
                Log.i(TAG, "onAVSelfVideoBroadcasted, onVideoBlockStatusChanged isBlocked=false");
                listener.onVideoBlockStatusChanged(this, videoTrack, false);
            }
        }
    }

    /**
     * Runs from joinVideo and again from the conference-started event. There are three outcomes: a
     * deferral when server info is missing, a failure with code 261 if the AV singleton cannot be
     * created, or an asynchronous joinVideo whose result reaches joinCallback.
     */
    private void joinVideoInternal() {
        if (serverInfoNotReady()) {
            joining = true;
            return;
        }

        // Created with this object as its event sink. A failure clears joining, so a later
        // conference-started event does not retry.
        if (avProvider == null) {
            logClient("joinVideoImp need initialize Video Module");
            try {
                avProvider = AVProvider.getInstance(appContext, this);
            } catch (Exception e) {
                avProvider = null;
                Log.w(TAG, "", e);
                if (joinCallback != null) {
                    joinCallback.onError(SdkError.fromCode(261));
                    joinCallback = null;
                }
                joining = false;
                return;
            }
        }

        logClient("joinVideoImp get configuration");
        fillVideoConfig();

        logClient("joinVideoImp start joinVideo");
        // Stays null, meaning no proxy, unless a proxy with a non-empty host is configured. In
        // that case each proxy field is copied into the AV layer's type.
        NetworkProxy proxy = null;
        if (ProxyInfoUtil.getInstance().getProxy() != null
                && !TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = ProxyInfoUtil.getInstance().getProxy().proxy;
            proxy.port = ProxyInfoUtil.getInstance().getProxy().port;
            proxy.authorization = ProxyInfoUtil.getInstance().getProxy().authorization;
            proxy.name = ProxyInfoUtil.getInstance().getProxy().name;
            proxy.pass = ProxyInfoUtil.getInstance().getProxy().pass;
            proxy.httpEnabled = ProxyInfoUtil.getInstance().getProxy().httpEnabled;
            proxy.httpsEnabled = ProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            proxy.socket5Enabled = ProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }
        // Clears joining on either result; joined itself waits for the Joined status event. Any AV
        // failure reaches the caller as code 1, not as the AV error.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onFailed(AVErrorCode errorCode) {
                Log.d(TAG, "joinVideo onFailed, errorCode=" + errorCode);
                joining = false;
                if (joinCallback != null) {
                    joinCallback.onError(SdkError.fromCode(1));
                    joinCallback = null;
                }
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "joinVideo onSuccess!");
                joining = false;
                if (joinCallback != null) {
                    joinCallback.onSuccess(null);
                    joinCallback = null;
                }
            }
        };

        avProvider.joinVideo(videoConfig, proxy, apiCallback);
    }

    /**
     * Reads connection settings from meeting properties scoped by the session's binder id, so
     * session and meetingContext must be set by initialize. Ports are stored as longs and narrowed
     * to int. isBroadcast is always false, and quality keeps whatever value videoConfig already
     * holds.
     */
    private void fillVideoConfig() {
        String sessionKey = session.getBinderId();
        videoConfig.tpConfig.meetId = meetingContext.getString(sessionKey, "", "video_conf_id");
        videoConfig.tpConfig.serverAddr = meetingContext.getString(sessionKey, "", "video_conf_server_name");
        videoConfig.tpConfig.token = meetingContext.getString(sessionKey, "", "video_conf_token");

        final String server_url = meetingContext.getString(sessionKey, "", "video_conf_server_url");
        logClient("Video server url: " + server_url);
        videoConfig.tpConfig.serverUrl = server_url;
        videoConfig.tpConfig.rosterId = session.getMyRoster().getRosterId();
        videoConfig.tpConfig.udpPort = (int) meetingContext.getLong(sessionKey, "", "video_udp_port");
        videoConfig.tpConfig.tcpPort = (int) meetingContext.getLong(sessionKey, "", "video_tcp_port");
        videoConfig.tpConfig.fingerprint = meetingContext.getString(sessionKey, "", "fingerprint");
        videoConfig.isBroadcast = false;
        videoConfig.isPresenter = meetingContext.getBooleanProperty(sessionKey, "", "is_presenter");

        logClient("queryVideoConfConfig meetID=" + videoConfig.tpConfig.meetId + " serverAddr="
                + videoConfig.tpConfig.serverAddr + " quality=" + videoConfig.quality
                + " isBroadCast=" + videoConfig.isBroadcast + " isPresenter=" + videoConfig.isPresenter
                + " rosterId=" + videoConfig.tpConfig.rosterId);
    }

    /**
     * True only when both the address and the URL are empty; if either is present, the join goes
     * ahead.
     */
    private boolean serverInfoNotReady() {
        final String serverAddress = meetingContext.getString(session.getBinderId(), "", "video_conf_address");
        final String serverUrl = meetingContext.getString(session.getBinderId(), "", "video_conf_server_url");
        logClient("serverInfoNotReady(): serverAddress is " + serverAddress + ", serverUrl=" + serverUrl);
        Log.i(TAG, "serverInfoNotReady(): serverAddress={}, serverUrl={}", serverAddress, serverUrl);

        return TextUtils.isEmpty(serverAddress) && TextUtils.isEmpty(serverUrl);
    }

    /**
     * Sends the message to the server log through the session when one is attached. Otherwise it
     * writes a local warning, as happens after leaveVideo.
     */
    public void logClient(String msg) {
        if (session == null) {
            Log.w("ClientToServerLog", msg);
        } else {
            session.postServerLog("MxVideoProviderImpl", msg);
        }
    }

    public void setQuitListener(VideoProviderListener listener) {
        this.quitListener = listener;
    }

    /**
     * Needs a joined state, or it fails with code 260. A non-null track must be an AccountEvent
     * whose roster id is in the map. An unknown one is logged and reported as success, with no
     * request sent. spotlightTrack is updated right after the request, before the AV layer
     * answers.
     */
    @Override
    public void setSpotlightTrack(VideoTrack track, MeetCallback<Void> callback) {
        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Set spotlight track failed because of invalid component");
            return;
        }

        ApiCallback apiCallback = createCallback(callback);
        if (track != null) {
            AccountEvent remote = (AccountEvent) track;
            if (!tracks.containsKey(remote.getParticipant().getRosterId())) {
                Log.e(TAG, "setSpotlight, Can not find such track");
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }

            avProvider.setSpotlight(remote.getParticipant().getRosterId(), apiCallback);
            Log.i(TAG, "setSpotlight, Set spotlight to rosterID " + remote.getParticipant().getRosterId());
            spotlightTrack = remote;
        } else {
            avProvider.setSpotlight((String) null, apiCallback);
            Log.i(TAG, "setSpotlight, Cancle the spotlight");
            spotlightTrack = null;
        }
    }

    @Override
    public AVProvider getAVProvider() {
        return avProvider;
    }

    /**
     * Returns a new list, so later track changes do not alter the caller's copy; the list is empty
     * while not joined.
     */
    @Override
    public List<VideoTrack> getVideoTracks() {
        if (!joined) {
            Log.e(TAG, "Component invalid return empty track list!");
            List<VideoTrack> emptyList = new ArrayList<VideoTrack>();
            return emptyList;
        }

        return new ArrayList<VideoTrack>(tracks.values());
    }

    @Override
    public void onError3() {

    }

    @Override
    public void onReady() {

    }

    /**
     * Rejected with code 260 unless joined. The callback's result comes from the AV layer's leave,
     * and the quit listener is notified once teardown has run.
     */
    @Override
    public void quitVideo(MeetCallback<Void> callback) {
        Log.w(TAG, "quitVideo");

        if (!joined) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            return;
        }

        leaveVideo(createCallback(callback));

        if (quitListener != null) {
            quitListener.onStateChanged(this);
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public CameraInfo getCameraCapture() {
        if (!joined) {
            Log.e(TAG, "Component invalid return null cameracapture!");
            return null;
        }

        return cameraCapture;
    }

    /**
     * Unknown roster ids still reach the listener, with a null track and the raw roster id.
     */
    @Override
    public void onAVActiveSpeakerChanged(AVProvider avProvider, String rosterId) {
        Log.i(TAG, "onAVVideoActiveSpeakerChanged, rosterID=" + rosterId);
        logClient("onAVVideoActiveSpeakerChanged, rosterID=" + rosterId);

        AccountEvent remoteTrack = null;
        if (!tracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoActiveSpeakerChanged, Can not find the track");
        } else {
            remoteTrack = (AccountEvent) tracks.get(rosterId);
        }

        if (listener != null) {
            listener.onActiveSpeakerChanged(this, remoteTrack, rosterId);
        }
    }

    /**
     * Events for roster ids that have no track are dropped; otherwise the track's blocked flag is
     * updated before the listener is told.
     */
    @Override
    public void onAVBlockedStatus(AVProvider avProvider, boolean isBlocked, String rosterId) {
        Log.i(TAG, "onAVVideoBlockedStatus, rosterID=" + rosterId + " isBlocked=" + isBlocked);
        logClient("onAVVideoBlockedStatus, rosterID=" + rosterId + " isBlocked=" + isBlocked);

        if (!tracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoBlockedStatus, Can not find the track");
            return;
        }

        AccountEvent remoteTrack = (AccountEvent) tracks.get(rosterId);
        remoteTrack.setBlocked(isBlocked);
        if (listener != null) {
            listener.onVideoBlockStatusChanged(this, remoteTrack, isBlocked);
        }
    }

    /**
     * Routes by participant: the user's own events go to handleSelfVideo and all others to
     * handlePeerVideo. A roster id with no participant is dropped unless a track exists for it, so
     * such an event can only remove a track.
     */
    @Override
    public void onAVBroadcasted(AVProvider avProvider, boolean broadcasted, String rosterId) {
        Log.i(TAG, "onAVVideoBroadcasted, rosterID=" + rosterId + " broadcasted=" + broadcasted);
        if (session == null) {
            Log.w(TAG, "onAVVideoBroadcasted, mLiveSessionModel == null!");
            return;
        }

        MeetParticipant participant = session.getParticipantById(rosterId);
        if (participant == null) {
            Log.w(TAG, "onAVVideoBroadcasted and participant = null");
            if (!tracks.containsKey(rosterId)) {
                return;
            }
        }

        if (participant != null && participant.isMyself()) {
            handleSelfVideo(broadcasted, rosterId);
        } else {
            handlePeerVideo(broadcasted, rosterId);
        }
    }

    /**
     * Changes neither joined nor any tracks. It notifies the quit listener first, then passes the
     * converted error to the video listener.
     */
    @Override
    public void onAVError(AVProvider avProvider, AVErrorCode errorCode) {
        Log.i(TAG, "onAVError, code=" + errorCode);
        logClient("onAVError, code=" + errorCode);
        MeetError callbackError = SdkError.fromAvError(errorCode);
        if (quitListener != null) {
            quitListener.onStateChanged(this);
        }

        if (listener != null) {
            listener.onError(this, callbackError);
        }
    }

    /**
     * Enabling creates the local track once and stores it in both the map and cameraCapture. The
     * track is marked blocked until handleSelfVideo sees the self broadcast. Disabling clears the
     * track in cameraCapture, and removes, reports and releases it only if the map still holds the
     * user's roster id.
     */
    @Override
    public void onAVSelfVideoEnabled(AVProvider avProvider, boolean isEnabled) {
        Log.i(TAG, "onAVVideoSelfVideoEnabled, isEnabled=" + isEnabled);

        if (session == null) {
            Log.w(TAG, "onAVVideoSelfVideoEnabled, mLiveSessionModel == null!");
            return;
        }

        MeetParticipant participant = session.getMyRoster();
        AccountEvent trackToRemove;
        if (isEnabled) {
            AccountEvent localTrack = (AccountEvent) cameraCapture.getVideoTrack();
            if (localTrack == null) {
                localTrack = new AccountEvent(this);
                localTrack.setTrackType(VideoTrack.TrackType.Local);
                localTrack.setParticipant(participant);
                // Any entry already stored under the user's roster id is replaced without a
                // removal notice.
                if (tracks.containsKey(participant.getRosterId())) {
                    tracks.remove(participant.getRosterId());
                }

                tracks.put(participant.getRosterId(), localTrack);
                cameraCapture.setVideoTrack(localTrack);

                if (listener != null) {
                    Log.i(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackAdded rosterID=" + participant.getRosterId());
                    listener.onVideoTrackAdded(this, localTrack);
                }
            }

            // Runs for both a new and an existing track, so a repeated enable blocks the track
            // again and reports it again.
            localTrack.setBlocked(true);
            if (listener != null) {
                Log.i(TAG, "onAVVideoSelfVideoEnabled, onVideoBlockStatusChanged - isBlocked=true rosterID=" + participant.getRosterId());
                listener.onVideoBlockStatusChanged(this, localTrack, true);
            }
        } else {
            if (cameraCapture.getVideoTrack() == null) {
                Log.e(TAG, "onAVVideoSelfVideoEnabled, local track is null");
                return;
            }

            trackToRemove = (AccountEvent) cameraCapture.getVideoTrack();
            cameraCapture.setVideoTrack(null);
            if (tracks.containsKey(participant.getRosterId())) {
                tracks.remove(participant.getRosterId());
                if (listener != null) {
                    Log.i(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackRemoved rosterID=" + participant.getRosterId());
                    listener.onVideoTrackRemoved(this, trackToRemove);
                }

                trackToRemove.release();
            }
        }
    }

    /**
     * Events for unknown roster ids are dropped; otherwise each one stores a new Size object on
     * the track.
     */
    @Override
    public void onAVSizeChanged(AVProvider avProvider, int width, int height, String rosterId) {
        Log.i(TAG, "onAVVideoSizeChanged, rosterID=" + rosterId + " width=" + width + " height=" + height);
        logClient("onAVVideoSizeChanged, rosterID=" + rosterId + " width=" + width + " height=" + height);

        if (!tracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoSizeChanged, Can not find the track");
            return;
        }

        AccountEvent track = (AccountEvent) tracks.get(rosterId);
        VideoTrack.Size newSize = new VideoTrack.Size();
        newSize.width = width;
        newSize.height = height;
        track.setSize(newSize);

        if (listener != null) {
            listener.onVideoSizeChanged(this, track, newSize);
        }
    }

    /**
     * A null roster id clears the spotlight. An unknown non-null roster id is ignored and leaves
     * spotlightTrack unchanged.
     */
    @Override
    public void onAVSpotlightChanged(AVProvider avProvider, String rosterId) {
        Log.i(TAG, "onAVVideoSpotlightChanged, rosterID=" + rosterId);
        logClient("onAVVideoSpotlightChanged, rosterID=" + rosterId);
        AccountEvent remoteTrack = null;
        if (rosterId != null) {
            if (!tracks.containsKey(rosterId)) {
                Log.w(TAG, "onAVVideoSpotlightChanged, Can not find the track");
                return;
            }

            remoteTrack = (AccountEvent) tracks.get(rosterId);
        }

        spotlightTrack = remoteTrack;
        if (listener != null) {
            listener.onSpotlightChanged(this, remoteTrack);
        }
    }

    /**
     * Only Joined changes state; Joining just notifies the listener, and other statuses are only
     * logged.
     */
    @Override
    public void onAVStatus(AVProvider avProvider, MXVideoStatus status, boolean success) {
        Log.i(TAG, "onAVStatus, status=" + status);
        logClient("onAVStatus, status=" + status);

        if (MXVideoStatus.kAVVideoStatusJoined == status) {
            joined = true;
            if (listener != null) {
                listener.onJoined(this);
            }
        } else if (MXVideoStatus.kAVVideoStatusJoining == status) {
            if (listener != null) {
                listener.onJoining(this);
            }
        }
    }

    /**
     * Leaves with no callback. Teardown walks the track map, so initialize must have run.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        leaveVideo(null);
    }

    /**
     * Must run before joinVideo. Each call creates a new track map, CameraCapture and event
     * subscriber for the given session.
     */
    public void initialize(ApiClient meetingContext, MeetSession mlsm) {
        this.meetingContext = meetingContext;
        session = mlsm;
        cameraCapture = new CameraCapture(this);
        tracks = new ConcurrentHashMap<>();
        monitor = new SessionEventSubscriber(this.meetingContext, session.getBinderId());
        monitor.setVideoListener(new SessionEventSubscriber.VideoConfListener() {
            @Override
            public void onVideoConfStarted() {
                if (joining) {
                    joinVideoInternal();
                }
            }
        });

        monitor.subscribeEvents();
    }

    public boolean isJoined() {
        return joined;
    }

    /**
     * A non-null avProvider means an earlier join got past the server-info check, so this call
     * fails with code 1282. A deferred join leaves avProvider null, so a second call is accepted
     * and replaces the stored callback and listener.
     */
    public void joinVideo(MeetVideo.VideoListener listener, MeetCallback<Void> callback) {
        Log.w(TAG, "joinVideo");
        if (avProvider != null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(1282));
            }
            Log.e(TAG, "Already joined video");
            return;
        }

        joinCallback = callback;
        this.listener = listener;

        joinVideoInternal();
    }
}
