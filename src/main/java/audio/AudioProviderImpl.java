/*
 * Drives one VoIP audio session for a MeetSession through an AudioController and passes controller
 * events on to the listeners callers register. init must run first: it stores the ApiClient and
 * session whose settings, keyed by the session's binder id, describe the audio server, and it
 * subscribes to conference events that retry a deferred join, end audio, force a leave or apply a
 * host mute. joinVoip builds an AudioConfig from those settings, creates the controller on first
 * use with one shared event listener, and joins. If no server info is stored yet, it parks a
 * pending retry guarded by a 15 second timeout. componentValid becomes true only on the Joined
 * notification and gates self mute, peer mute and DTMF, while cleanup releases the controller and
 * drops the session and settings.
 */
package audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import app.binder.MeetSession;
import app.binder.SessionEventSubscriber;
import app.meetings.error.SdkError;
import app.model.SessionRoster;
import app.proxy.MeetErrorMapper;
import app.proxy.ProxyInfoUtil;
import api.Remote.ApiClient;

import meet.session.SessionObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioProviderImpl implements AudioProvider, SessionObserver {
    private static final String TAG = "AudioProvider";

    /**
     * True from the Joined notification until cleanupAudio or cleanup clears it; mute, unmute,
     * peer mute, muteAll, sendDTMF and getAudioStatus refuse to act while it is false.
     */
    private boolean componentValid = false;
    /**
     * Built once by initEventListener and kept across controller releases, so each controller
     * created later gets the same listener object.
     */
    private AudioController.OnACEventListener eventListener;
    /**
     * Own audio state, updated from roster events and from mute results; None means not in audio,
     * and onStopped rejoins only when it is not None.
     */
    private MeetParticipant.AudioMuteState myAudioStatus = MeetParticipant.AudioMuteState.None;
    private ApiClient settings;
    /**
     * Set by joinVoip before the controller exists and kept after a failed join, so controller
     * events reach the listener of the latest join.
     */
    private MeetAudio.AudioListener voipCallback;
    /**
     * One-shot listener: notifyAudioEnded clears it after calling it.
     */
    private AudioProvider.AudioEndedListener endListener;
    private RosterListener rosterListener;
    private MeetSession liveSession;
    private Context context;
    private SessionEventSubscriber audioConf;
    private AudioController audioController;

    /**
     * Deferred join waiting for server info; at most one is held, and its identity is what the
     * timeout compares against.
     */
    private JoinRetry pendingJoin;

    public AudioProviderImpl(Context context) {
        this.context = context;
    }

    /**
     * Copies every proxy field from the ProxyInfoUtil singleton into a new NetworkProxy; returns
     * null when no proxy is set or its host is empty, and joinAudio then gets null.
     */
    private NetworkProxy buildProxy() {
        NetworkProxy nProxy = null;
        if (ProxyInfoUtil.getInstance().getProxy() != null && !TextUtils.isEmpty(ProxyInfoUtil.getInstance().getProxy().proxy)) {
            nProxy = new NetworkProxy();
            nProxy.proxy = ProxyInfoUtil.getInstance().getProxy().proxy;
            nProxy.port = ProxyInfoUtil.getInstance().getProxy().port;
            nProxy.authorization = ProxyInfoUtil.getInstance().getProxy().authorization;
            nProxy.name = ProxyInfoUtil.getInstance().getProxy().name;
            nProxy.pass = ProxyInfoUtil.getInstance().getProxy().pass;
            nProxy.httpEnabled = ProxyInfoUtil.getInstance().getProxy().httpEnabled;
            nProxy.httpsEnabled = ProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            nProxy.socket5Enabled = ProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }
        return nProxy;
    }

    /**
     * Reads settings and liveSession, so init must have run. Info counts as missing only when both
     * the address and the URL are empty; either one alone lets the join go ahead.
     */
    private boolean isServerInfoMissing() {
        String srvAddress = settings.getString(liveSession.getBinderId(), "", "audio_conf_address");
        String srvURL = settings.getString(liveSession.getBinderId(), "", "audio_conf_server_url");
        logInfo("serverInfoNotReady(): serverAddress is " + srvAddress + ", serverUrl=" + srvURL);
        Log.d(TAG, "serverInfoNotReady(): serverAddress={}, serverUrl={}", srvAddress, srvURL);
        return TextUtils.isEmpty(srvAddress) && TextUtils.isEmpty(srvURL);
    }

    /**
     * Releases the controller singleton, clears the reference and componentValid, then resets the
     * own roster's audio component status to null while a session is still held.
     */
    private void cleanupAudio() {
        logInfo("cleanupAudio mAudioController=" + audioController);
        if (audioController != null) {
            Log.w(TAG, "cleanupAudio");
            AudioController.releaseInstance();
            audioController = null;
            componentValid = false;
        }
        if (liveSession != null) {
            Log.d(TAG, "cleanupAudio updateAudioComponentStatus to null");
            ((SessionRoster) liveSession.getMyRoster()).updateAudioComponentStatus(null);
        }
    }

    /**
     * Target of the pendingJoin lambda; reruns joinVoip with the first call's arguments, so the
     * server info check happens again.
     */
    private void joinVoipDeferred(JoinConfig joinCfg, MeetAudio.AudioListener voipCb, MeetCallback<Void> joinCallback) {
        joinVoip(joinCfg, voipCb, joinCallback);
    }

    /**
     * Reports error code 1025 to the join callback and drops the pending join; if the pending join
     * is already gone, nothing is reported.
     */
    private void onJoinTimeout(MeetCallback<Void> joinCallback) {
        logInfo("joinVoip timeout to get Server information");
        if (pendingJoin != null) {
            if (joinCallback != null) {
                joinCallback.onError(SdkError.fromCode(1025));
            }
            pendingJoin = null;
        }
    }

    /**
     * Any exception is logged and swallowed, which leaves audioController null. joinVoip then
     * reports the failure to its join callback instead of joining.
     */
    private void createAudioController() {
        try {
            initEventListener();
            audioController = AudioController.getInstance(context, eventListener);
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Each listener method reads the enclosing fields at event time, so it sees whatever
     * voipCallback, liveSession, rosterListener and audioController hold then, not their values
     * when the listener was built.
     */
    private void initEventListener() {
        if (eventListener != null) {
            return;
        }
        eventListener = new AudioController.OnACEventListener() {
            @Override
            public void onACActiveSpeakers(AudioController acon, long[] ar, String[] speakers) {
                Log.i(TAG, "");
                logInfo("onACStreamActivedSpeakers speakers=" + Arrays.toString(speakers));
                // A null or empty speaker array produces no callback at all, not an empty list.
                if (speakers == null || speakers.length == 0) {
                    return;
                }

                if (voipCallback != null) {
                    List<MeetParticipant> actvSpeakers = new ArrayList<>();
                    for (int i = 0; i < speakers.length; i++) {
                        // getUserByName may return null for an unknown name, and such entries are
                        // left out of the list.
                        MeetParticipant speaker = liveSession.getParticipantById(speakers[i]);
                        if (speaker != null) {
                            actvSpeakers.add(speaker);
                        }
                    }
                    voipCallback.onActiveSpeakers(AudioProviderImpl.this, actvSpeakers);
                }
            }

            @Override
            public void onACDeviceVolumeLevel(AudioController acon, long speaker, long microphone) {
                Log.i(TAG, "onACDeviceVolumeLevel speaker= " + speaker + " micphone=" + microphone);
            }

            @Override
            public void onACError(AudioController acon, AudioErrorCode errorCode) {
                Log.e(TAG, "onACError code=" + errorCode);
                logInfo("onACError code=" + errorCode);
                // The error is mapped with session type Audio, and the end listener is fired and
                // cleared before the audio listener hears the error.
                MeetError meetError = MeetErrorMapper.mapAudioError(MeetRecordingEvents.SessionType.Audio, 0, errorCode.getValue());
                notifyAudioEnded();
                if (voipCallback != null) {
                    voipCallback.onError(AudioProviderImpl.this, meetError);
                }
            }

            @Override
            public void onACMuteByHost(AudioController acon) {
                if (voipCallback != null) {
                    Log.d(TAG, "onACMuteByHost");
                    voipCallback.onMuteByHost(AudioProviderImpl.this);
                }
            }

            @Override
            public void onACRosterNetworkInfo(AudioController acon, AudioRosterNetwork[] mxRosterNetworks) {
                // A null or empty array reports nothing; entries whose ssrc matches no participant
                // are logged and skipped, so the listener can receive an empty list.
                if (mxRosterNetworks != null && mxRosterNetworks.length > 0) {
                    Log.d(TAG, "onACNetworkIndication mxRosterNetworks size= " + mxRosterNetworks.length);
                    ArrayList<MeetAudio.NetworkInfo> netWorkInfos = new ArrayList<>();
                    for (int i = 0; i < mxRosterNetworks.length; i++) {
                        MeetAudio.NetworkInfo netWorkInfo = new MeetAudio.NetworkInfo();
                        final MeetParticipant p = liveSession.getParticipantBySsrc(mxRosterNetworks[i].ssrc);
                        if (p != null) {
                            netWorkInfo.participant = p;
                            netWorkInfo.quality = MeetAudio.NetworkQuality.toQuality(mxRosterNetworks[i].quality.getValue());
                            netWorkInfos.add(netWorkInfo);
                        } else {
                            Log.e(TAG, "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                        }
                    }

                    if (voipCallback != null) {
                        voipCallback.onNetworkInfo(AudioProviderImpl.this, netWorkInfos);
                    }
                }
            }

            @Override
            public void onACRostersLeft(AudioController acon, List<AudioRoster> roster) {
                Log.d(TAG, "onACRosterLeft roster" + roster + " mLiveSessionInteractor=" + liveSession);
                logInfo("onACRosterLeft roster" + roster + " mLiveSessionInteractor=" + liveSession);
                if (rosterListener != null) {
                    rosterListener.onRostersLeft(roster);
                }

                //set myAudioStatus
                for (AudioRoster r : roster) {
                    // A left entry with our own SSRC means we are out of audio, so the status
                    // returns to None and a later onStopped will not rejoin.
                    if (audioController.getSSRC() == r.ssrc) {
                        logInfo("onACRosterLeft selfAudio status changed to left ");
                        myAudioStatus = MeetParticipant.AudioMuteState.None;
                        break;
                    }
                }
            }

            @Override
            public void onACRostersUpdated(AudioController acon, List<AudioRoster> roster,
                                           long activeCount) {
                Log.d(TAG, "onACRosterUpdated roster count:" + roster.size() + " mLiveSessionInteractor=" + liveSession);
                logInfo("onACRosterUpdated roster count:" + roster.size() + " mLiveSessionInteractor=" + liveSession);
                if (rosterListener != null) {
                    rosterListener.onRostersUpdated(roster);
                }

                for (AudioRoster r : roster) {
                    // The first entry carrying our SSRC sets Mute or Unmute from its isMuted flag;
                    // other entries are only passed on to the roster listener.
                    if (audioController.getSSRC() == r.ssrc) {
                        logInfo("onACRosterUpdated selfAudio status changed r.isMuted=" + r.isMuted);
                        myAudioStatus = r.isMuted ? MeetParticipant.AudioMuteState.Mute : MeetParticipant.AudioMuteState.Unmute;
                        break;
                    }
                }
            }

            @Override
            public void onACStatusNotification(AudioController acon, AudioController.AudioSessionState state) {
                // Joined is the only place componentValid turns true; Left resets the own status
                // and fires the end listener, while Leaving is only logged.
                switch (state) {
                    case Joining:
                        Log.i(TAG, "onACStatusNotification Joining");
                        if (voipCallback != null) {
                            voipCallback.onJoining(AudioProviderImpl.this);
                        }
                        break;
                    case Joined:
                        Log.i(TAG, "onACStatusNotification Joined ");
                        logInfo("onACStatusNotification joined");
                        componentValid = true;
                        if (voipCallback != null) {
                            voipCallback.onJoined(AudioProviderImpl.this);
                        }
                        break;
                    case Leaving:
                        Log.i(TAG, "onACStatusNotification leaving");
                        break;
                    case Left:
                        Log.i(TAG, "onACStatusNotification Left");
                        logInfo("onACStatusNotification Left");
                        myAudioStatus = MeetParticipant.AudioMuteState.None;
                        notifyAudioEnded();
                        break;
                }

            }

            @Override
            public void onACVoiceActivityStart(AudioController acon) {

                if (voipCallback != null) {
                    Log.d(TAG, "onACVoiceActivityStart");
                    voipCallback.onVoiceActivityStart(AudioProviderImpl.this);
                }
            }
        };
    }

    /**
     * Clearing after the call means a later end report from an error, Left, a conference end or a
     * quit does not call the same listener again until setEndListener sets one.
     */
    private void notifyAudioEnded() {
        if (endListener != null) {
            endListener.onAudioEnded(this);
            endListener = null;
        }
    }

    /**
     * Every value comes from settings keyed by the session's binder id; the ports are stored as
     * longs and cast to int. The edge server string must be a JSON array of objects with
     * availability_Zone, server_addr, port and tcp_port.
     */
    private AudioConfig buildAudioConfig() {
        AudioConfig cfg = new AudioConfig();
        String confId = liveSession.getBinderId();

        cfg.tpConfig.meetId = settings.getString(confId, "", "audio_conf_id");
        cfg.tpConfig.token = settings.getString(confId, "", "audio_conf_token");
        cfg.tpConfig.serverAddr = settings.getString(confId, "", "audio_conf_server_name");
        String serverURL = settings.getString(confId, "", "audio_conf_server_url");
        logInfo("Audio server url: " + serverURL);
        cfg.tpConfig.serverUrl = serverURL;
        cfg.tpConfig.rosterId = liveSession.getMyRoster().getRosterId();
        cfg.tpConfig.udpPort = (int) settings.getLong(confId, "", "audio_udp_port");
        cfg.tpConfig.tcpPort = (int) settings.getLong(confId, "", "audio_tcp_port");
        String jArrayStr = settings.getString(confId, "", "audio_edge_servers");
        cfg.tpConfig.zone = settings.getString(confId, "", "user_zone");
        cfg.tpConfig.fingerprint = settings.getString(confId, "", "fingerprint");
        Log.i(TAG, "QueryAudioConfInfo and zone is " + cfg.tpConfig.zone);
        // A new EdgeServerInfo object is made for every array element, so each addEdgeServer call
        // receives its own entry. A JSON error stops the loop, and the servers already added
        // stay in place.
        EdgeServerInfo edgeServerCfg = new EdgeServerInfo();
        if (!TextUtils.isEmpty(jArrayStr)) {
            try {
                JSONArray ar = new JSONArray(jArrayStr);
                for (int i = 0; i < ar.length(); ++i) {
                    JSONObject js = ar.getJSONObject(i);
                    edgeServerCfg = new EdgeServerInfo();
                    edgeServerCfg.avaiabilityZone = js.getString("availability_Zone");
                    edgeServerCfg.serverAddr = js.getString("server_addr");
                    edgeServerCfg.udpPort = js.getInt("port");
                    edgeServerCfg.tcpPort = js.getInt("tcp_port");
                    cfg.tpConfig.addEdgeServer(edgeServerCfg);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
        }
        // the token is masked so that it never reaches the logs
        String strServerInfo = String.format("queryAudioConfInfo meetId=%s, token=%s, serverAddr=%s, zone=%s, rosterId=%s edgeServer=%s", cfg.tpConfig.meetId,
                TextUtils.isEmpty(cfg.tpConfig.token) ? "" : "***", cfg.tpConfig.serverAddr,
                cfg.tpConfig.zone, cfg.tpConfig.rosterId, edgeServerCfg);
        // edgeServerCfg is the last object the loop created, or the blank one made before the loop
        // when none was created, so the log shows at most one edge server.
        Log.d(TAG, strServerInfo);
        logInfo(strServerInfo);
        return cfg;
    }

    /**
     * Returns None unless a controller exists and the component is valid; Muted maps to Mute,
     * Unmuted to Unmute, and NotJoin or any other value to None.
     */
    public MeetParticipant.AudioMuteState getAudioStatus(String rosterID) {
        logInfo("getAudioStatus roster=" + rosterID + " mAudioController=" + audioController);
        if (audioController != null && isComponentValid()) {
            AudioController.AudioStatus selfState = audioController.getAudioStatusById(rosterID);
            switch (selfState) {
                case Muted:
                    return MeetParticipant.AudioMuteState.Mute;
                case NotJoin:
                    return MeetParticipant.AudioMuteState.None;
                case Unmuted:
                    return MeetParticipant.AudioMuteState.Unmute;
                default:
                    return MeetParticipant.AudioMuteState.None;
            }
        }
        return MeetParticipant.AudioMuteState.None;
    }

    /**
     * Returns the controller's SSRC, or 0 when no controller exists.
     */
    public Long getSSRC() {
        if (audioController != null) {
            return Long.valueOf(audioController.getSSRC());
        }
        return 0L;
    }

    /**
     * Must be called before joinVoip, whose server info check and config building read these
     * settings and this session. The subscriber is keyed by the session's binder id.
     */
    public void init(ApiClient settings, MeetSession liveSession) {
        Log.d(TAG, "initWith sessionInteractor=" + liveSession);
        this.settings = settings;
        this.liveSession = liveSession;
        audioConf = new SessionEventSubscriber(this.settings, this.liveSession.getBinderId());
        audioConf.setAudioListener(new SessionEventSubscriber.AudioListener() {

            @Override
            public void onAudioStarted() {
                logInfo("onAudioConfStarted");
                // Runs the deferred join once and then drops it. That also disarms any timeout
                // armed for it, since the timer fires only while pendingJoin is the object it
                // captured.
                if (pendingJoin != null) {
                    pendingJoin.retry();
                    pendingJoin = null;
                }
            }

            @Override
            public void onAudioEnded() {
                Log.w(TAG, "onAudioConfEnded");
                logInfo("onAudioConfEnded");
                notifyAudioEnded();
            }

            // quitVoip with a null callback runs cleanup after leaving, so this releases the
            // controller and also drops the session, settings and subscriber.
            @Override
            public void onAudioUpdated() {
                logInfo("onAudioConfUpdated: audio server failed-over");
                quitVoip(null);
            }

            @Override
            public void onAudioMuted() {
                Log.i(TAG, "onAudioMutedByHost audio muted by host!");
                logInfo("onAudioMutedByHost");
                mute(null);
            }

            @Override
            public void onAudioUnmuted() {
                Log.i(TAG, "onAudioMutedByHost audio unmuted by host!");
                unmute(null);
            }
        });
        audioConf.subscribeEvents();
    }

    public boolean isComponentValid() {
        return componentValid;
    }

    /**
     * joinCfg must not be null, since it is logged through toString before any check. With server
     * info present, it builds the config, creates the controller if needed, and reports the join
     * result through joinCallback; the listener hears later controller events.
     */
    public void joinVoip(JoinConfig joinCfg, final MeetAudio.AudioListener callback, final MeetCallback<Void> joinCallback) {
        Log.i(TAG, "joinVoip cfg=" + joinCfg + " callback=" + joinCallback);
        logInfo("joinVoip cfg=" + joinCfg.toString());
        if (isServerInfoMissing()) {
            logInfo("joinVoip Server Information isn't ready, set a timer!");
            // Only the first waiting call creates the retry; a later call while one is pending
            // keeps the first call's arguments.
            if (pendingJoin == null) {
                pendingJoin = () -> AudioProviderImpl.this.joinVoipDeferred(joinCfg, callback, joinCallback);
            }
            final JoinRetry armedJoin = pendingJoin;
            // Runs on the main looper after 15000 ms, and times out only if the same pending join
            // is still waiting, so an earlier retry or a cleared pendingJoin cancels it.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                        if (pendingJoin == armedJoin) {
                            onJoinTimeout(joinCallback);
                        }
                    },
                    15000L);
            return;
        }

        AudioConfig cfg = buildAudioConfig();
        voipCallback = callback;
        cfg.bJoinMuted = joinCfg.isMute;
        // The second null check catches a createAudioController failure, which is reported as
        // error code 261 instead of a join.
        if (audioController == null) {
            logInfo("joinVoip initialize AudioController");
            createAudioController();
        }
        if (audioController == null) {
            if (joinCallback != null) {
                joinCallback.onError(SdkError.fromCode(261));
            }
            return;
        }
        // buildProxy may return null when no proxy is configured.
        audioController.joinAudio(cfg, buildProxy(), new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                logInfo("joinVoip failed with errorCode=" + errorCode);
                if (joinCallback != null) {
                    MeetError meetError = MeetErrorMapper.mapAudioError(MeetRecordingEvents.SessionType.Audio, 0, errorCode.getValue());
                    joinCallback.onError(meetError);
                }
            }

            @Override
            public void onSuccess() {
                if (joinCallback != null) {
                    joinCallback.onSuccess(null);
                }
            }

        });
    }

    /**
     * Failure is reported as a null error; the component check is the only guard before the
     * controller call.
     */
    public void muteAll(MeetCallback<Boolean> callback) {
        logInfo("muteAll()");
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            logInfo("muteAll component is invalid");
            return;
        }
        audioController.muteAll(new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                logInfo("muteAll failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onSuccess() {
                logInfo("muteAll onSuccess");
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

        });
    }

    public void mutePeer(String rosterIds, MeetCallback<Boolean> callback) {
        logInfo("mutePeer() rosterIds=" + rosterIds);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            logInfo("mutePeer component is invalid");
            return;
        }
        audioController.mutePeer(rosterIds, new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(null);
                }
                logInfo("mutePeer failed code=" + errorCode);
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

        });
    }

    /**
     * Goes to the session's server log while a session is held, and to a local warning after
     * cleanup has dropped it.
     */
    public void logInfo(String info) {
        if (liveSession != null){
            liveSession.postServerLog("AudioProviderImpl", info);
        } else {
            Log.w("AudioProviderImpl", info);
        }
    }

    /**
     * An invalid component gives error 260, but a missing controller or a controller failure is
     * reported as success with false, so callers must check the Boolean.
     */
    public void sendDTMF(char key, MeetCallback<Boolean> callback) {
        Log.w(TAG, "sendDTMF " + key);
        logInfo("sendDTMF " + key);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "sendDTMF failed because of invalid component");
            return;
        }

        if (audioController == null) {
            if (callback != null) {
                Log.w(TAG, "sendDTMF but mAudioController == null");
                callback.onSuccess(false);
            }
            return;
        }

        audioController.sendDTMF(key, new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode ecode) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

        });
    }

    /**
     * Replaces any earlier listener; notifyAudioEnded clears it after it fires once.
     */
    public void setEndListener(AudioProvider.AudioEndedListener endListener) {
        this.endListener = endListener;
    }

    public void setRosterListener(RosterListener rosterListener) {
        this.rosterListener = rosterListener;
    }

    public void unmutePeer(String rosterIds, MeetCallback<Boolean> callback) {
        logInfo("unmutePeer() rosterIds=" + rosterIds);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            logInfo("unmutePeer component is invalid");
            return;
        }
        audioController.unmutePeer(rosterIds, new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(null);
                }
                logInfo("unmutePeer failed code=" + errorCode);
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

        });
    }

    /**
     * On success, myAudioStatus and the own roster's audio status both become Unmute before the
     * callback runs, so onStopped would rejoin unmuted.
     */
    @Override
    public void unmute(MeetCallback<Void> callback) {
        Log.w(TAG, "unmuteSelf mComponentValid=" + componentValid);
        logInfo("unmuteSelf mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "unmuteSelf failed because of invalid component");
            logInfo("unmuteSelf failed because of invalid component");
            return;
        }
        audioController.unmuteSelf(new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                logInfo("unmuteSelf failed with errorCode=" + errorCode);
                if (callback != null) {
                    // A failed unmute is reported as a null error, as for mute.
                    callback.onError(null);
                }
            }

            @Override
            public void onSuccess() {
                logInfo("unmuteSelf onSuccess");
                myAudioStatus = MeetParticipant.AudioMuteState.Unmute;
                if (liveSession != null && liveSession.getMyRoster() != null) {
                    Log.d(TAG, "unmuteSelf updateAudioComponentStatus to Unmute");
                    ((SessionRoster) liveSession.getMyRoster()).updateAudioComponentStatus(MeetParticipant.AudioMuteState.Unmute);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

        });
    }

    /**
     * On success, myAudioStatus and the own roster's audio status both become Mute before the
     * callback runs, so onStopped would rejoin muted.
     */
    @Override
    public void mute(MeetCallback<Void> callback) {
        Log.w(TAG, "muteSelf callback=" + callback);
        logInfo("muteSelf()");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "muteSelf failed because of invalid component");
            logInfo("muteSelf failed because of invalid component");
            return;
        }
        audioController.muteSelf(new AudioController.ApiCallback() {

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                logInfo("MuteSelf Failed with error code=" + errorCode);
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onSuccess() {
                logInfo("MuteSelf successfully!");
                myAudioStatus = MeetParticipant.AudioMuteState.Mute;
                if (liveSession != null && liveSession.getMyRoster() != null) {
                    Log.d(TAG, "muteSelf updateAudioComponentStatus to Mute");
                    ((SessionRoster) liveSession.getMyRoster()).updateAudioComponentStatus(MeetParticipant.AudioMuteState.Mute);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

        });
    }

    @Override
    public void quitVoip(MeetCallback<Void> callback) {
        Log.i(TAG, "quitVoip mAudioController=" + audioController);
        logInfo("quitVoip mAudioController=" + audioController);
        // The component state is only logged. Leaving is attempted whenever a controller exists,
        // and when none exists the callback is told at once that it succeeded.
        if (!componentValid) {
            Log.w(TAG, "quitVoip failed because of invalid component");
        }
        // Success and failure of leaveAudio are handled alike: the end listener fires, and a
        // caller's callback gets success even when leaving failed. Without a callback the whole
        // provider is cleaned up; with one, the controller and session are kept.
        if (audioController != null) {
            audioController.leaveAudio(new AudioController.ApiCallback() {

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    logInfo("quitVoip failed with errorCode=" + errorCode);
                    notifyAudioEnded();
                    if (callback != null) {
                        callback.onSuccess(null);
                    } else {
                        cleanup();
                    }
                }

                @Override
                public void onSuccess() {
                    logInfo("quitVoip successfully");
                    notifyAudioEnded();
                    if (callback != null) {
                        callback.onSuccess(null);
                    } else {
                        cleanup();
                    }
                }

            });
        } else if (callback != null) {
            callback.onSuccess(null);
        }

    }

    /**
     * Only writes a log line; no state changes.
     */
    @Override
    public void onReady() {
        logInfo("onSessionReconnectingTimeout ");
    }

    /**
     * Applied only to an existing controller and not stored, so a controller created later starts
     * without this setting.
     */
    @Override
    public void setNoiseSuppression(boolean enabled) {
        if (audioController != null) {
            Log.d(TAG, "setNSStatus " + enabled);
            audioController.setNSStatus(enabled);
        }
    }

    /**
     * Rejoins with the last known own state: Mute gives a muted join, Unmute an unmuted one, and
     * None no join. It uses the last voipCallback and no join callback, and it relies on settings
     * and session still being set.
     */
    @Override
    public void onStopped() {
        logInfo("onSessionReconnected mMyAudioStatus=" + myAudioStatus);
        if (myAudioStatus != MeetParticipant.AudioMuteState.None) {
            JoinConfig joinCfg = new JoinConfig();
            joinCfg.isMute = myAudioStatus == MeetParticipant.AudioMuteState.Mute;
            joinVoip(joinCfg, voipCallback, null);
        }
    }

    /**
     * cleanupAudio runs while liveSession is still set, so the own roster status is reset before
     * the session is dropped; after this, init must run again before joinVoip.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        logInfo("cleanup Audio Controller");
        componentValid = false;
        cleanupAudio();
        if (audioConf != null) {
            audioConf.cleanup();
            audioConf = null;
        }
        myAudioStatus = MeetParticipant.AudioMuteState.None;
        liveSession = null;
        settings = null;
    }

    /**
     * Releases the controller but keeps myAudioStatus, the session and the event subscriber, so a
     * later onStopped can rejoin with the same mute state.
     */
    @Override
    public void onError3() {
        logInfo("onSessionReconnecting ");
        cleanupAudio();
    }

    /**
     * Callback for a deferred join; held in pendingJoin, run by onAudioStarted, and compared by
     * identity in the join timeout.
     */
    private interface JoinRetry {
        void retry();
    }
}
