/*
 * Coordinates one live meeting for the app. It wraps a MeetSession created at construction and
 * registers itself for that session's control, participant and share events, which it turns into
 * calls on the listeners set by the app. At most one provider object is kept for each component
 * (chat, audio, video, screen share, file presenting, QuaraRa). Each provider is also held in a
 * shared list so that disconnect, reconnect and timeout events reach every live component. Public
 * calls first check the main thread and the sessionValid flag, then go to the live session, to a
 * component provider, or out as a JSON request through ApiClient. The expected order is construct,
 * joinSession, setSessionValid(true), then component joins; cleanup tears everything down, and
 * init, the only method that assigns liveSession, runs only from the constructor.
 */
package meet.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import audio.AudioProvider;
import audio.AudioProviderImpl;

import app.binder.LiveSessionInteractorImpl;
import app.binder.MeetSession;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;

import chat.ChatProviderImpl;

import app.quarara.QuaraRaArgs;
import app.quarara.QuaraRaProvider;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.QuaraRaComponent;
import com.belrazo.meetsdk.FilePresentingComponent;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetChat;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.SessionListener;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import app.meetings.error.SdkError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.JsonRequest;
import api.json.JsonResponse;

import app.model.BinderPage;
import app.model.Board;
import app.model.EntityBase;
import app.model.File2;
import app.model.KeyValueItem;
import app.model.SessionRoster;
import app.model.UserBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.meet.pager.FilePresentingProviderImpl;

import api.Remote.ApiClient;

import app.util.StringUtils;

import app.video.VideoProviderImp;

public class MeetSessionProvider extends MeetRecordingEvents implements SessionApi, MeetSession.ControlListener, MeetSession.ParticipantListener, MeetSession.ShareListener {

    /**
     * Client for raw JSON requests (recording state, mute, unmute) that is also passed into every
     * component provider and QuaraRa provider; cleanup sets it to null.
     */
    private ApiClient meetClient;

    /**
     * The session every getter and action delegates to. It is set only in init and is null only
     * after cleanup, which is why most getters fall back to null, false or an empty string when it
     * is missing.
     */
    private MeetSession liveSession;
    /**
     * Set by joinSession; receives roster, component, recording and reconnect events.
     * onShareRemoved calls it without a null check, so joinSession must run before share events
     * arrive.
     */
    private MeetRecordingEvents.Listener sessionListener;
    /**
     * Told when the session ends or fails to end, both from the app's own end/quit calls and from
     * remote events in onSessionEnded and onReconnectingTimeout.
     */
    private SessionApi.SessionEndListener sessionEndListener;
    /**
     * onPresenterChanged calls its start action and onHostChanged calls its stop action.
     */
    private SessionApi.ActionListener presenterListener;
    /**
     * Receives the session tick, the first session update and the expiry notice.
     */
    private SessionApi.ComponentListener sessionEventListener;

    private Context context;
    /**
     * Gate for almost every action: component joins, recording and mute calls fail with code 259
     * while it is false. Only setSessionValid turns it on; cleanup turns it off.
     */
    private boolean sessionValid = false;
    private ChatProviderImpl chatProvider;
    private AudioProviderImpl audioProvider;
    private VideoProviderImp videoProvider;
    private ScreenShareProviderImpl screenShareProvider;
    private FilePresentingProviderImpl filePresentingProvider;
    private QuaraRaProvider quaraRaProvider;
    /**
     * Every component provider is added here when it is created and removed by its reset method,
     * so the connection-event loops below reach only providers that are still alive.
     * quitComponents and cleanup empty it.
     */
    private ArrayList<SessionObserver> providers = new ArrayList<>();

    /**
     * Lets onSessionUpdated notify sessionEventListener only once; init sets it to false and
     * onSessionUpdated sets it to true.
     */
    private boolean meetInfoUpdated;
    /**
     * Set by endSession and quitSession before the server call, so the onSessionEnded event caused
     * by our own end or leave does not notify the listeners a second time; notifyEndListener
     * already does that.
     */
    private boolean leaving = false;

    /**
     * Set to true when joinAudio or joinVideo starts creating its provider, and kept after the
     * component is left; cleanup sets both back to false.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;
    /**
     * Holds the joinSession callback between the start/join result and onSessionReady, which
     * delivers the session key and then sets it to null, so the callback fires once.
     */
    private MeetCallback<String> sessionKeyCallback;
    /**
     * True while an endMeet or leaveMeet request is pending; both result paths and cleanup set it
     * back to false.
     */
    private boolean ending;

    /**
     * The live session exists as soon as construction finishes, because init runs here.
     */
    public MeetSessionProvider(Context context, ApiClient sdk, String str) {
        Log.i("MxSessionProvider", "MxSessionCoreImpl context=" + context);
        this.context = context;
        init(sdk);
    }

    /**
     * Converts a raw recording state with SessionState.fromValue: STOPPED gives None, STARTED or
     * RESUMED gives Started, PAUSED gives Paused, and any other value gives None. A resumed
     * recording is therefore reported to listeners exactly like a newly started one.
     */
    private RecordingStatusEnum recordingStatusOf(final int state) {
        if (SessionApi.SessionState.fromValue(state) == SessionApi.SessionState.STOPPED) {
            return RecordingStatusEnum.None;
        } else if (SessionApi.SessionState.fromValue(state) == SessionApi.SessionState.RESUMED
                || SessionApi.SessionState.fromValue(state) == SessionApi.SessionState.STARTED) {
            return RecordingStatusEnum.Started;
        } else if (SessionApi.SessionState.fromValue(state) == SessionApi.SessionState.PAUSED) {
            return RecordingStatusEnum.Paused;
        }
        return RecordingStatusEnum.None;
    }

    /**
     * Releases every component with its reset method: each removes the provider from the list,
     * cleans it up and sets the field to null, and does nothing if the field is already null. No
     * quit request is sent, unlike quitComponents. From cleanup, liveSession is already null, so
     * the server-log calls here only produce the local error line.
     */
    private void clearComponents() {
        Log.w("MxSessionProvider", "clearComponentsBeforeFinish");
        postServerLog("MxSessionProvider", "clearComponentsBeforeFinish ");
        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFilePresentingProvider();
        resetQuaraRaProvider();
    }

    // Level codes: 200 error, 300 warning, 400 info, 500 debug.
    private void logByLevel(final int level, final String message) {
        // Every message goes to the server log first, whatever its level. A level outside the four
        // cases is only posted to the server; for example, 250 writes nothing locally.
        postServerLog("MxSessionProvider", message);
        switch (level) {
            case 500:
                Log.d("MxSessionProvider", message);
                return;
            case 400:
                Log.i("MxSessionProvider", message);
                return;
            case 300:
                Log.w("MxSessionProvider", message);
                return;
            case 200:
                Log.e("MxSessionProvider", message);
                return;
            default:
                return;
        }
    }

    /**
     * Creates the session and subscribes to it before anything else can run, so events from the
     * first join already reach this object.
     */
    private void init(ApiClient sdk) {
        Log.w("MxSessionProvider", "init sdk=" + sdk);
        this.meetClient = sdk;
        this.liveSession = new LiveSessionInteractorImpl();
        this.liveSession.init(sdk, this, this);
        this.liveSession.setShareListener(this);
        this.meetInfoUpdated = false;
        // The tracer's server logs are routed through onServerLog into liveSession without a null
        // check, which is why cleanup detaches this listener before it sets liveSession to null.
        MXTracer.setServerLogListener((tag, level, message) -> MeetSessionProvider.this.onServerLog(tag, level, message));
    }


    /**
     * Sends a SET_RECORDING_STATE request for the meeting's binder with a fresh UUID request id
     * and the integer form of the wanted state. The requested state is passed on to
     * onSetRecordingStateResult so a local QuaraRa recording can follow it once the server agrees.
     */
    private void setRecordingState(final SessionApi.SessionState sessionState, final MeetCallback<Void> callback) {
        final JsonRequest jsonRequest = new JsonRequest("SET_RECORDING_STATE");
        jsonRequest.setObjectId(this.liveSession.getBinderId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.putData("state", sessionState.getValue());
        this.meetClient.sendRequest(jsonRequest, (jsonResponse, requestId) ->
                MeetSessionProvider.this.onSetRecordingStateResult(callback, sessionState, jsonResponse, requestId));
    }

    /**
     * Removes the provider from the list before cleaning it up, so a connection event arriving
     * during cleanup no longer reaches it, then sets the field to null so joinChat can create a
     * new one.
     */
    private void resetChatProvider() {
        ChatProviderImpl chatProvider2 = this.chatProvider;
        if (chatProvider2 != null) {
            this.providers.remove(chatProvider2);
            this.chatProvider.cleanup();
            this.chatProvider = null;
        }
    }

    /**
     * Ends the meeting for everyone. Only the QuaraRa provider is released up front; other
     * components are left to cleanup. If there is no live session, the end listener and callback
     * are told of success at once.
     */
    private void endSession(final MeetCallback<Void> callback) {
        resetQuaraRaProvider();
        if (this.liveSession != null) {
            postServerLog("MxSessionProvider", "endSession callback=" + callback);
            // Both flags are set before endMeet, so the onSessionEnded event caused by this call
            // is suppressed and isEnding reports true while the request is pending.
            this.leaving = true;
            this.ending = true;
            Log.i("MxSessionProvider", "endSession: remove OnSaveMeetFilesListener");
            // Detaches the save-files listener so nothing reacts to saved meeting files while the
            // meeting is being ended.
            this.liveSession.setSaveMeetFilesListener(null);
            Log.i("MxSessionProvider", "endSession: mIsEnding={}", Boolean.valueOf(this.ending));
            this.liveSession.endMeet(new ResultCallback2<Boolean>() {
                @Override
                public void onResult(Boolean bool) {
                    Log.i("MxSessionProvider", "endMeet: completed");
                    MeetSessionProvider.this.ending = false;
                    MeetSessionProvider.this.notifyEndListener(callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    MeetSessionProvider.this.ending = false;
                    if (MeetSessionProvider.this.sessionEndListener != null) {
                        // The first argument is true here and false in quitSession's failure path,
                        // so the end listener can tell a failed end from a failed leave; it also
                        // gets the failure time and the session key.
                        MeetRecordingEvents.GhostSession sessionEndInfo = new MeetRecordingEvents.GhostSession(true, System.currentTimeMillis(), MeetSessionProvider.this.liveSession.getSessionKey());
                        MeetSessionProvider.this.sessionEndListener.onSessionEndFailed(sessionEndInfo, errorCode, message);
                    }
                    MeetCallback meetCallback = callback;
                    if (meetCallback != null) {
                        meetCallback.onError(SdkError.create(errorCode, message));
                    }
                }
            });
            return;
        }
        notifyEndListener(callback);
        Log.w("MxSessionProvider", "endSession, session isn't in progress!");
    }

    /**
     * Handles replies to MUTE_ALL_V2. A reply that is neither successful nor finished is ignored,
     * so the callback fires only once a final reply arrives. With no callback, the outcome is only
     * logged.
     */
    private void onMuteAllResult(MeetCallback meetCallback, JsonResponse jsonResponse, String requestId) {
        if (jsonResponse.isSuccess()) {
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            } else {
                Log.i("MxSessionProvider", "muteAllPeers successfully");
            }
            postServerLog("MxSessionProvider", "muteAllPeers successfully going through BIZ Server ");
        } else if (jsonResponse.isFinished()) {
            Log.e("MxSessionProvider", "onResponse, fail to muteAllPeers...");
            postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server error=" + jsonResponse.getErrorDetailCode());
            if (meetCallback != null) {
                meetCallback.onError(SdkError.create(jsonResponse.getErrorDetailCode(), jsonResponse.getErrorDescription()));
                return;
            }
            Log.e("MxSessionProvider", "Failed to mute all peers and error code is " + jsonResponse.getErrorDetailCode() + ", error message is " + jsonResponse.getErrorDescription());
        }
    }

    /**
     * Uses release rather than cleanup for this provider; otherwise it follows the same
     * remove-then-null pattern, so startQuaraRa and joinQuaraRa can create a new provider
     * afterwards.
     */
    private void resetQuaraRaProvider() {
        Log.d("MxSessionProvider", "resetQuaraRaProvider mQuaraRaProvider=" + this.quaraRaProvider);
        QuaraRaProvider quaraRaProvider2 = this.quaraRaProvider;
        if (quaraRaProvider2 != null) {
            this.providers.remove(quaraRaProvider2);
            this.quaraRaProvider.release();
            this.quaraRaProvider = null;
        }
    }

    /**
     * Replies to SET_RECORDING_STATE. On success the caller's callback runs first. If a QuaraRa
     * provider exists and isLocalRecording is true, the provider's recorder then follows the new
     * state: STARTED or RESUMED starts it, PAUSED or STOPPED stops it. For example, a host who
     * stops recording while QuaraRa is active reaches stopRecording(null).
     */
    private void onSetRecordingStateResult(MeetCallback meetCallback, SessionApi.SessionState sessionState, JsonResponse jsonResponse, String requestId) {
        if (jsonResponse.isSuccess()) {
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            }
            QuaraRaProvider quaraRaProvider2 = this.quaraRaProvider;
            if (quaraRaProvider2 != null && isLocalRecording()) {
                switch (sessionState) {
                    case STARTED:
                    case RESUMED:
                        this.quaraRaProvider.startRecording(null);
                        return;
                    case PAUSED:
                    case STOPPED:
                        quaraRaProvider2.stopRecording(null);
                        return;
                    default:
                        return;
                }
            }
        } else if (jsonResponse.isFinished()) {
            postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + jsonResponse);
            Log.e("MxSessionProvider", "Failed to set recording status and error code is " + jsonResponse.getErrorDetailCode() + ", error message is " + jsonResponse.getErrorDescription());
            if (meetCallback != null) {
                // The server's own detail code is replaced by 1795; only its description is passed
                // on.
                meetCallback.onError(SdkError.create(1795, jsonResponse.getErrorDescription()));
            } else {
                Log.e("MxSessionProvider", "setRecordingState failed. response=" + jsonResponse);
            }
        }
    }

    /**
     * Releases the provider before forwarding the end, so joinQuaraRa and startQuaraRa no longer
     * reject with 2050 and the listener can start a new one at once.
     */
    private void onJoinQuaraRaResult(final QuaraRaComponent.QuaraRaStatusListener quaraRaStatusListener, final MeetError meetError) {
        resetQuaraRaProvider();
        quaraRaStatusListener.onQuaraRaEnded(meetError);
    }

    /**
     * Called by the video provider's quit listener; only drops the provider, with no roster
     * refresh.
     */
    private void onVideoLeft(final MeetVideo meetVideo) {
        postServerLog("MxSessionProvider", "onVideoLeft");
        resetVideoProvider();
    }

    /**
     * After the provider is dropped, re-announces the local user: updateVoipStatus then finds no
     * audio provider and clears the audio status. getMyself returns null while the session is
     * invalid, and the listener is then told of a null participant.
     */
    private void onVoipLeft(final MeetAudio meetAudio) {
        postServerLog("MxSessionProvider", "onVoipLeft");
        resetVoipProvider();
        onUserUpdated(getMyself());
    }

    /**
     * Copies the audio component's mute state for this roster id onto the roster. Without an audio
     * provider the status becomes null, which is how leaving voice clears every roster it is
     * applied to.
     */
    private void updateVoipStatus(final SessionRoster sessionRoster) {
        Log.d("MxSessionProvider", "updateVoipStatusFromComponent according to mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            final MeetParticipant.AudioMuteState audioStatus = this.audioProvider.getAudioStatus(sessionRoster.getRosterId());
            postServerLog("MxSessionProvider", "updateVoipStatusFromComponent newStatus=" + audioStatus);
            sessionRoster.updateAudioComponentStatus(audioStatus);
            return;
        }
        sessionRoster.updateAudioComponentStatus(null);
    }

    /**
     * Target of the tracer listener set in init; the level is not forwarded.
     */
    private void onServerLog(final String tag, final int level, final String message) {
        this.liveSession.postServerLog(tag, message);
    }

    /**
     * Returns true when the call was rejected, so callers return at once. The callback, if given,
     * gets error code 5 before the message is logged.
     */
    private boolean rejectIfNotMainThread(final String message, MeetCallback<Void> meetCallback) {
        if (!SessionManager.isMainThread()) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.fromCode(5));
            }
            Log.e("MxSessionProvider", message);
            return true;
        }
        return false;
    }

    /**
     * Quit callback from the chat provider.
     */
    private void onChatStopped() {
        resetChatProvider();
    }

    /**
     * The end listener is told before the caller's callback; with both null it does nothing.
     */
    private void notifyEndListener(MeetCallback<Void> meetCallback) {
        SessionApi.SessionEndListener sessionEndListener2 = this.sessionEndListener;
        if (sessionEndListener2 != null) {
            sessionEndListener2.onSessionEnded();
        }
        if (meetCallback != null) {
            meetCallback.onSuccess(null);
        }
    }

    private void resetFilePresentingProvider() {
        Log.i("MxSessionProvider", "resetFileShareProvider mFilePresentingProvider=" + this.filePresentingProvider);
        FilePresentingProviderImpl filePresentingProviderImpl = this.filePresentingProvider;
        if (filePresentingProviderImpl != null) {
            this.providers.remove(filePresentingProviderImpl);
            this.filePresentingProvider.cleanup();
            this.filePresentingProvider = null;
        }
    }

    /**
     * Handles replies to MUTE_V2 with the same rules as onMuteAllResult: only a successful or
     * finished reply reaches the callback. It is static because it reads no instance state.
     */
    private static void onMutePeersResult(final MeetCallback meetCallback, final JsonResponse jsonResponse, final String requestId) {
        if (jsonResponse.isSuccess()) {
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            } else {
                Log.i("MxSessionProvider", "Mute peers successfully");
            }
        } else if (jsonResponse.isFinished()) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.create(jsonResponse.getErrorDetailCode(), jsonResponse.getErrorDescription()));
                return;
            }
            Log.e("MxSessionProvider", "Failed to mute peers and error code is" + jsonResponse.getErrorDetailCode() + ", error message is " + jsonResponse.getErrorDescription());
        }
    }

    private void onStartQuaraRaResult(final QuaraRaComponent.QuaraRaStatusListener quaraRaStatusListener, final MeetError meetError) {
        resetQuaraRaProvider();
        quaraRaStatusListener.onQuaraRaEnded(meetError);
    }

    /**
     * Sharing listener of the file presenting provider, set in joinFilePresenting.
     */
    private void onFilePresentingStopped() {
        Log.w("MxSessionProvider", "onFilePresentingStopped");
        resetFilePresentingProvider();
    }

    /**
     * Handles replies to UNMUTE_V2; a reply that is neither successful nor finished is ignored.
     */
    private static void onUnmutePeersResult(final MeetCallback meetCallback, final JsonResponse jsonResponse, final String requestId) {
        if (jsonResponse.isSuccess()) {
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            } else {
                Log.i("MxSessionProvider", "unmutePeers successfully");
            }
        } else if (jsonResponse.isFinished()) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.create(jsonResponse.getErrorDetailCode(), jsonResponse.getErrorDescription()));
                return;
            }
            Log.e("MxSessionProvider", "Failed to unmute peers and error code is " + jsonResponse.getErrorDetailCode() + ", error message is " + jsonResponse.getErrorDescription());
        }
    }

    /**
     * Stopped listener of a screen share joined through joinScreenShare.
     */
    private void onScreenShareStopped() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        postServerLog("MxSessionProvider", "onScreenShareStopped");
        resetScreenShareProvider();
    }

    private void resetScreenShareProvider() {
        Log.i("MxSessionProvider", "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        ScreenShareProviderImpl screenShareProviderImpl = this.screenShareProvider;
        if (screenShareProviderImpl != null) {
            this.providers.remove(screenShareProviderImpl);
            this.screenShareProvider.cleanup();
            this.screenShareProvider = null;
        }
    }

    /**
     * Stopped listener of a screen share started through startScreenShare; the handling matches
     * onScreenShareStopped.
     */
    private void onScreenShareLeft() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        postServerLog("MxSessionProvider", "onScreenShareStopped");
        resetScreenShareProvider();
    }

    private void resetVideoProvider() {
        Log.i("MxSessionProvider", "resetVideoProvider mVideoProvider=" + this.videoProvider);
        VideoProviderImp videoProviderImp = this.videoProvider;
        if (videoProviderImp != null) {
            this.providers.remove(videoProviderImp);
            this.videoProvider.cleanup();
            this.videoProvider = null;
        }
    }

    /**
     * Posts the local user's roster id and roles to the server log once the session is ready;
     * nothing is posted when there is no session or no local roster yet.
     */
    private void logUserInfo() {
        SessionRoster sessionRoster;
        MeetSession meetSession = this.liveSession;
        if (meetSession != null && (sessionRoster = (SessionRoster) meetSession.getMyRoster()) != null) {
            postServerLog("User Info", "rosterId:" + sessionRoster.getRosterId() + " isHost:" + sessionRoster.isHost() + " isPresenter:" + sessionRoster.isPresenter() + " isGuest:" + sessionRoster.isGuest());
        }
    }

    private void resetVoipProvider() {
        Log.w("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        postServerLog("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        AudioProviderImpl audioProviderImpl = this.audioProvider;
        if (audioProviderImpl != null) {
            this.providers.remove(audioProviderImpl);
            this.audioProvider.cleanup();
            this.audioProvider = null;
        }
    }

    /**
     * Asks every live component to quit, each with no callback, then drops the references, so the
     * leave that follows in quitSession starts with no components attached. Unlike the reset
     * methods, the providers' cleanup is not called here, except that the QuaraRa provider is also
     * released.
     */
    private void quitComponents() {
        postServerLog("MxSessionProvider", "quitComponents");
        ChatProviderImpl chatProviderImpl = this.chatProvider;
        if (chatProviderImpl != null) {
            chatProviderImpl.quitChat(null);
            this.chatProvider = null;
        }
        AudioProviderImpl audioProviderImpl = this.audioProvider;
        if (audioProviderImpl != null) {
            audioProviderImpl.quitVoip(null);
            this.audioProvider = null;
        }
        VideoProviderImp videoProviderImp = this.videoProvider;
        if (videoProviderImp != null) {
            videoProviderImp.quitVideo(null);
            this.videoProvider = null;
        }
        ScreenShareProviderImpl screenShareProviderImpl = this.screenShareProvider;
        if (screenShareProviderImpl != null) {
            screenShareProviderImpl.quitShare(null);
        }
        FilePresentingProviderImpl filePresentingProviderImpl = this.filePresentingProvider;
        if (filePresentingProviderImpl != null) {
            filePresentingProviderImpl.quitShare(null);
            this.filePresentingProvider = null;
        }
        QuaraRaProvider quaraRaProvider2 = this.quaraRaProvider;
        if (quaraRaProvider2 != null) {
            quaraRaProvider2.quitQuaraRa(null);
            this.quaraRaProvider.release();
            this.quaraRaProvider = null;
        }
        // Emptying the list stops the reconnect and disconnect loops from reaching any provider
        // that was just quit.
        this.providers.clear();
        this.chatProvider = null;
        this.audioProvider = null;
        this.videoProvider = null;
        this.filePresentingProvider = null;
    }

    /**
     * Returns null either while the session is invalid or when there is no live session, so
     * callers need to handle null.
     */
    public MeetParticipant getMyself() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get myself failed because of invalid session");
            return null;
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return null;
        }
        return meetSession.getMyRoster();
    }

    public void setSessionEndListener(SessionApi.SessionEndListener sessionEndListener2) {
        this.sessionEndListener = sessionEndListener2;
    }

    /**
     * Three different empty answers: null off the main thread, an empty list while the session is
     * invalid, and null when there is no live session.
     */
    public List<MeetParticipant> getParticipants() {
        if (rejectIfNotMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        }
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return null;
        }
        return meetSession.getParticipants();
    }

    public void setPresenterListener(SessionApi.ActionListener actionListener) {
        this.presenterListener = actionListener;
    }

    /**
     * Unlike getMyself, this does not check sessionValid, so it returns the local roster even
     * before setSessionValid(true).
     */
    public SessionRoster getLocalUser() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return null;
        }
        return (SessionRoster) meetSession.getMyRoster();
    }

    /**
     * Called with true by joinAudio and with false by cleanup; leaving audio keeps it true.
     */
    public void setOnceJoinedAudio(boolean onceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedAudio: onceJoined={}", Boolean.valueOf(onceJoined));
        if (this.onceJoinedAudio != onceJoined) {
            this.onceJoinedAudio = onceJoined;
        }
    }

    /**
     * Reports None while the session is invalid or missing; otherwise the live state is converted
     * by recordingStatusOf.
     */
    public MeetRecordingEvents.RecordingStatusEnum getRecordingStatus() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return MeetRecordingEvents.RecordingStatusEnum.None;
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return MeetRecordingEvents.RecordingStatusEnum.None;
        }
        return recordingStatusOf(meetSession.getRecordingStatus());
    }

    public void setOnceJoinedVideo(boolean onceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedVideo: onceJoined={}", Boolean.valueOf(onceJoined));
        if (this.onceJoinedVideo != onceJoined) {
            this.onceJoinedVideo = onceJoined;
        }
    }

    /**
     * Null until startScreenShare or joinScreenShare creates the provider, and again after it is
     * reset.
     */
    public ScreenShareProviderImpl getScreenShareProvider() {
        Log.i("MxSessionProvider", "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    /**
     * The result is not passed back: success is ignored and errors are only logged.
     */
    public void setPresenterTo(MeetParticipant meetParticipant) {
        StringBuilder sb = new StringBuilder();
        sb.append("setPresenterTo participant=");
        sb.append(meetParticipant != null ? meetParticipant.getName() : null);
        postServerLog("MxSessionProvider", sb.toString());
        this.liveSession.setPresenterTo(meetParticipant, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean bool) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MxSessionProvider", "setPresenterTo code={},message={}", Integer.valueOf(errorCode), message);
            }
        });
    }

    /**
     * An invalid session gives an empty string and a missing session gives null, so the two cases
     * can be told apart.
     */
    public String getSessionId() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get Session Id failed because of invalid session");
            return "";
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getSessionKey();
        }
        return null;
    }

    /**
     * The only switch that enables component joins, recording and mute calls; joinSession does not
     * set it.
     */
    public void setSessionValid(boolean valid) {
        this.sessionValid = valid;
    }

    public String getTopic() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getTopic();
        }
        return "";
    }

    /**
     * Unlike the chat, audio and video joins, this neither checks the thread nor rejects null
     * arguments, and meetCallback must be non-null because every branch calls it. Only one QuaraRa
     * provider may exist; a second start gets 2050. The new provider is added to the list before
     * it starts, so connection events reach it during start-up.
     */
    public void startQuaraRa(QuaraRaArgs quaraRaListener, final QuaraRaComponent.QuaraRaStatusListener quaraRaStatusListener, final MeetCallback<QuaraRaComponent> meetCallback) throws Exception {
        postServerLog("MxSessionProvider", "startQuaraRa mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.w("MxSessionProvider", "Start co-browse failed because of invalid session");
        } else if (this.quaraRaProvider != null) {
            meetCallback.onError(SdkError.fromCode(2050));
        } else {
            postServerLog("MxSessionProvider", "startQuaraRa create Provider");
            this.quaraRaProvider = new QuaraRaProvider(this.context, this.meetClient, this.liveSession);
            this.providers.add(this.quaraRaProvider);
            // The caller's status listener is wrapped so that the provider is released before the
            // caller hears that QuaraRa ended.
            this.quaraRaProvider.startQuaraRa(quaraRaListener, new QuaraRaComponent.QuaraRaStatusListener() {
                @Override
                public void onQuaraRaEnded(MeetError meetError) {
                    MeetSessionProvider.this.onStartQuaraRaResult(quaraRaStatusListener, meetError);
                }
            }, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed start drops the provider, so the caller can retry without getting
                    // 2050.
                    MeetSessionProvider.this.resetQuaraRaProvider();
                    meetCallback.onError(meetError);
                    String str = "Failed to start co-browse and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage();
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", str);
                    Log.e("MxSessionProvider", str);
                }

                @Override
                public void onSuccess(Void voidR) {
                    // The provider itself is handed back as the QuaraRaComponent.
                    meetCallback.onSuccess(MeetSessionProvider.this.quaraRaProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start co-browse successfully");
                    Log.d("MxSessionProvider", "startQuaraRa successfully");
                }
            });
        }
    }

    public BinderPage getCurrentPage() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return null;
        }
        return meetSession.getCurrentPage();
    }

    /**
     * Guards run in order: thread, then session validity, then the current recording state. On
     * success two requests are chained: the state change, then the recording URL, and the callback
     * gets that URL.
     */
    public void startRecording(final MeetCallback<String> callback) {
        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        if (!SessionManager.isMainThread()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(5));
            }
            Log.e("MxSessionProvider", "startRecording failed not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "Start recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "startRecording callback=" + callback);
            // The state request below is not sent when a recording is already running and a
            // callback was given. The invite-link result is delivered on success.
            if (!(SessionApi.SessionState.fromValue(this.liveSession.getRecordingStatus()) == SessionApi.SessionState.STOPPED || callback == null)) {
                // For example, with the live status at PAUSED and a callback given, the caller
                // gets 1793 and no request is sent.
                callback.onError(SdkError.fromCode(1793));
                return;
            }
            setRecordingState(SessionApi.SessionState.STARTED, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    Log.e("MxSessionProvider", "Fail to start recording and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                    MeetCallback meetCallback = callback;
                    if (meetCallback != null) {
                        meetCallback.onError(meetError);
                    }
                }

                @Override
                public void onSuccess(Void voidR) {
                    Log.i("MxSessionProvider", "Start recording successfully!");
                    MeetSessionProvider.this.liveSession.fetchRecordingUrl(new ResultCallback2<String>() {
                        @Override
                        public void onResult(String url) {
                            Log.i("MxSessionProvider", "Get recording url successfully and url is " + url);
                            MeetCallback meetCallback = callback;
                            if (meetCallback != null) {
                                meetCallback.onSuccess(url);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("MxSessionProvider", "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                            MeetCallback meetCallback = callback;
                            if (meetCallback != null) {
                                // The recording has already started at this point; only the URL
                                // lookup failed, and it is reported with code 1794 and the
                                // lookup's message.
                                meetCallback.onError(SdkError.create(1794, message));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the binder's "telephone_conf" string property and parses {"numbers": [...]}. Each
     * entry becomes a KeyValueItem with key = "number", value = "location" and selected =
     * "is_default". For example, two entries give two items, and the default one is selected. An
     * invalid session gives an empty list without reading the property.
     */
    public List<KeyValueItem> getTelephonyCallinNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }
        ArrayList<KeyValueItem> numbers = new ArrayList<>();
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
            return numbers;
        }
        String config = this.meetClient.getStringProperty(meetSession.getBinderId(), null, "telephone_conf");
        Log.i("MxSessionProvider", "jsonStringPhoneNumbers = " + config);
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + config);
        // An empty property string yields an empty list.
        if (config.length() > 0) {
            try {
                JSONArray numberArray = (JSONArray) new JSONObject(config).opt("numbers");
                for (int i = 0; i < numberArray.length(); i++) {
                    KeyValueItem item = new KeyValueItem();
                    JSONObject entry = numberArray.optJSONObject(i);
                    item.setSelected(entry.optBoolean("is_default"));
                    item.setValue(entry.optString("location"));
                    // getString throws JSONException when "number" is missing; unlike the opt
                    // calls above it, this stops the loop, and the items added before the bad
                    // entry are still returned.
                    item.setKey(entry.getString("number"));
                    numbers.add(item);
                }
            } catch (JSONException e) {
                Log.w("MxSessionProvider", "", e);
                Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
            }
        }
        return numbers;
    }

    /**
     * Null arguments throw before anything else is checked; an invalid session reports 259, and an
     * existing screen share provider reports 514. The provider gets its stopped listener and init
     * before the start request, so a stop that comes during start-up is already handled.
     */
    public void startScreenShare(Object projection, SessionListener.ScreenShareEventListener screenShareEventListener, final MeetCallback<SessionListener> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if (meetCallback == null || screenShareEventListener == null) {
            throw new Exception("Callback and listen can not be null while start component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Start screen share failed because of invalid session");
        } else if (this.screenShareProvider != null) {
            meetCallback.onError(SdkError.fromCode(514));
        } else {
            postServerLog("MxSessionProvider", "startScreenShare create Provider");
            this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.meetClient, this.liveSession);
            this.providers.add(this.screenShareProvider);
            this.screenShareProvider.setStoppedListener(() -> MeetSessionProvider.this.onScreenShareLeft());
            this.screenShareProvider.init();
            this.screenShareProvider.startScreenShare(projection, screenShareEventListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed start drops the provider, so a later start is not rejected with
                    // 514.
                    MeetSessionProvider.this.resetScreenShareProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to start screen share and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                    Log.e("MxSessionProvider", "Failed to start screen share and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                }

                @Override
                public void onSuccess(Void voidR) {
                    // The provider itself is returned to the caller as the SessionListener result.
                    meetCallback.onSuccess(MeetSessionProvider.this.screenShareProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Start screen share successfully");
                    Log.i("MxSessionProvider", "StartScreenShare successfully");
                }
            });
        }
    }

    public UserBinder getUserBoard() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getUserBoard();
        }
        return null;
    }

    /**
     * Unlike startRecording, the current recording state is not checked before the STOPPED request
     * is sent.
     */
    public void stopRecording(MeetCallback<Void> meetCallback) {
        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if (rejectIfNotMainThread("stopRecording failed because of not in main thread", meetCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "Stop recording failed because of invalid session");
            return;
        }
        Log.w("MxSessionProvider", "stopRecording callback=" + meetCallback);
        setRecordingState(SessionApi.SessionState.STOPPED, meetCallback);
    }

    /**
     * With no live session the call does nothing, and the callback is never called.
     */
    public void switchToMeet(ResultCallback2<Void> resultCallback2) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.switchToMeet(resultCallback2);
        }
    }

    /**
     * Takes one of two routes. With an audio provider, each peer is unmuted on the audio server by
     * roster id. Without one, a single UNMUTE_V2 request is sent for the whole list. A null or
     * empty list is rejected with code 2.
     */
    public void unmutePeers(List<MeetParticipant> list, final MeetCallback<Void> callback) {
        if (rejectIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "unmute peers failed because of invalid session");
        } else if (list == null || list.isEmpty()) {
            Log.e("MxSessionProvider", "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
        } else if (this.audioProvider != null) {
            Log.i("MxSessionProvider", "unmutePeers: send unmute request to mms.");
            // The callback's success below is delivered as soon as the per-peer requests are
            // issued, not after they complete.
            for (MeetParticipant next : list) {
                postServerLog("MxSessionProvider", "unmutePeer going through Audio Server p=" + next);
                this.audioProvider.unmutePeer(next.getRosterId(), new MeetCallback<Boolean>() {
                    @Override
                    public void onError(MeetError meetError) {
                        MeetCallback meetCallback = callback;
                        if (meetCallback != null) {
                            meetCallback.onError(null);
                        }
                    }

                    @Override
                    public void onSuccess(Boolean bool) {
                        Log.i("MxSessionProvider", "unmutePeers onCompleted");
                    }
                });
            }
            MeetCallback meetCallback = callback;
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            }
        } else {
            Log.i("MxSessionProvider", "unmutePeers: send unmute request to biz.");
            JsonRequest jsonRequest = new JsonRequest("UNMUTE_V2");
            jsonRequest.setObjectId(this.liveSession.getBinderId());
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            ArrayList arrayList = new ArrayList();
            // This route sends SessionRoster.getId(), not the getRosterId() used by the audio
            // route, and assumes every participant is a SessionRoster.
            for (MeetParticipant participant : list) {
                arrayList.add(((SessionRoster) participant).getId());
            }
            jsonRequest.putData("roster_ids", arrayList);
            this.meetClient.sendRequest(jsonRequest, (jsonResponse, requestId) ->
                    MeetSessionProvider.onUnmutePeersResult(callback, jsonResponse, requestId));
        }
    }

    /**
     * Decides by page count: none gives false; exactly one gives true unless that page is
     * freeform; two or more give true. For example, a meeting whose only page is a freeform board
     * counts as having no pages.
     */
    public boolean hasPages() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return false;
        }
        boolean noPages = true;
        if (meetSession.getPages().size() != 1 ? !this.liveSession.getPages().isEmpty() : !((BinderPage) this.liveSession.getPages().get(0)).isFreeformType()) {
            noPages = false;
        }
        return !noPages;
    }

    /**
     * Passes every invite list straight to the session; with no live session nothing happens and
     * the callback is not called.
     */
    public void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> orgUniqueIds, String message, final MeetCallback<Void> callback) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.inviteUsers(phoneNumbers, emails, userIds, uniqueIds, teamIds, orgUniqueIds, message, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void voidR) {
                    Log.d("MxSessionProvider", "inviteToMeet() onCompleted");
                    MeetCallback meetCallback = callback;
                    if (meetCallback != null) {
                        meetCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("MxSessionProvider", "inviteToMeet() onError(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    MeetCallback meetCallback = callback;
                    if (meetCallback != null) {
                        // Error 429 from the invite call is reported to the caller as success;
                        // every other error code is passed on.
                        if (errorCode == 429) {
                            meetCallback.onSuccess(null);
                        } else {
                            meetCallback.onError(SdkError.create(errorCode, message));
                        }
                    }
                }
            });
        }
    }

    public boolean isNotInSession() {
        return !isInSession();
    }

    /**
     * The app's presenter listener is told first, then the file presenting provider, if one
     * exists, so it can react to the new presenter.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog("MxSessionProvider", "onPresenterChanged ");
        SessionApi.ActionListener actionListener = this.presenterListener;
        if (actionListener != null) {
            actionListener.onStartAction();
        }
        FilePresentingProviderImpl filePresentingProviderImpl = this.filePresentingProvider;
        if (filePresentingProviderImpl != null) {
            filePresentingProviderImpl.onPresenterChanged();
        }
    }

    /**
     * Reads the session's own view of each component, not whether a local provider exists; for
     * Video it asks whether another participant's video is running.
     */
    public boolean isComponentStarted(MeetRecordingEvents.SessionType componentType) {
        boolean started;
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get component status because of invalid session");
            return false;
        } else if (this.liveSession == null) {
            return false;
        } else {
            switch (componentType) {
                case Audio:
                    started = this.liveSession.isAudioConnected();
                    break;
                case Video:
                    started = this.liveSession.isOtherVideoStarted();
                    break;
                case ScreenShare:
                    started = this.liveSession.isScreenSharing();
                    break;
                case FilePresenting:
                    started = this.liveSession.isFileSharing();
                    break;
                case Chat:
                    started = this.liveSession.isChatStarted();
                    break;
                case QuaraRa:
                    started = this.liveSession.isQuaraRaSharing();
                    break;
                default:
                    started = false;
                    break;
            }
            Log.d("MxSessionProvider", "isComponentStarted type = {} isStarted = {}", componentType, Boolean.valueOf(started));
            postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + componentType + "， isStarted=" + started);
            return started;
        }
    }

    /**
     * Sends the presenter listener its stop action; the server log line uses the same text as
     * onPresenterChanged.
     */
    @Override
    public void onHostChanged() {
        postServerLog("MxSessionProvider", "onPresenterChanged ");
        SessionApi.ActionListener actionListener = this.presenterListener;
        if (actionListener != null) {
            actionListener.onStopAction();
        }
    }

    /**
     * True from the start of endSession or quitSession until the server replies.
     */
    public boolean isEnding() {
        Log.i("MxSessionProvider", "isEnding: {}", Boolean.valueOf(this.ending));
        return this.ending;
    }

    /**
     * Answers whether the session is connected, while isInSession only checks for a session key,
     * so a session can be in progress but not ready while reconnecting.
     */
    public boolean isSessionReady() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return false;
        }
        return meetSession.isConnected();
    }

    public boolean isInSession() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return false;
        }
        return !TextUtils.isEmpty(meetSession.getSessionKey());
    }

    public boolean isHost() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.isHost();
        }
        return false;
    }

    public boolean isOnceJoinedAudio() {
        return this.onceJoinedAudio;
    }

    public boolean isOnceJoinedVideo() {
        return this.onceJoinedVideo;
    }

    public boolean isLocalPresenter() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return false;
        }
        return meetSession.isPresenter();
    }

    /**
     * Returns the host flag, so onSetRecordingStateResult drives the QuaraRa recorder only on the
     * host's device.
     */
    public boolean isLocalRecording() {
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return false;
        }
        return meetSession.isHost();
    }

    /**
     * Forwards a session end to both the state listener and the end listener, unless this client
     * itself started an end or leave; in that case the leaving flag stops a second notice after
     * notifyEndListener.
     */
    @Override
    public void onSessionEnded() {
        Log.w("MxSessionProvider", "onSessionEnded");
        postServerLog("MxSessionProvider", "onSessionEnded ");
        if (!this.leaving) {
            MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
            if (sessionStateListener != null) {
                sessionStateListener.onSessionEnded(this);
            }
            SessionApi.SessionEndListener sessionEndListener2 = this.sessionEndListener;
            if (sessionEndListener2 != null) {
                sessionEndListener2.onSessionEnded();
            }
        }
    }

    /**
     * Sends sessionListener's onAudioMuteChanged hook whether the local user is host.
     */
    @Override
    public void onSessionLockStateChanged() {
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onAudioMuteChanged(this.liveSession.isHost());
        }
    }

    /**
     * Sends sessionEventListener's onComponentStarted hook this provider as the argument.
     */
    @Override
    public void onSessionExpired() {
        Log.w("MxSessionProvider", "onSessionExpired");
        postServerLog("MxSessionProvider", "onSessionExpired ");
        SessionApi.ComponentListener componentListener = this.sessionEventListener;
        if (componentListener != null) {
            componentListener.onComponentStarted(this);
        }
    }

    /**
     * Null arguments throw; an invalid session reports 259; an existing audio provider reports
     * 1026. The provider is registered and given its end and roster listeners before joinVoip, so
     * roster events that arrive during the join are already mapped onto participants.
     */
    public void joinAudio(boolean muted, MeetAudio.AudioListener audioListener, final MeetCallback<MeetAudio> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + muted);
        SessionManager.checkMainThread();
        if (meetCallback == null || audioListener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Join audio with voip failed because of invalid session");
        } else if (this.audioProvider != null) {
            meetCallback.onError(SdkError.fromCode(1026));
        } else {
            setOnceJoinedAudio(true);
            logByLevel(500, "joinAudioWithVoip start");
            this.audioProvider = new AudioProviderImpl(this.context);
            this.providers.add(this.audioProvider);
            this.audioProvider.init(this.meetClient, this.liveSession);
            this.audioProvider.setEndListener(meetAudio -> MeetSessionProvider.this.onVoipLeft(meetAudio));
            this.audioProvider.setRosterListener(new AudioProvider.RosterListener() {
                @Override
                public void onRostersUpdated(List<AudioRoster> list) {
                    // Each audio roster is matched to a participant by roster id and re-announced
                    // through onUserUpdated, which reads its new mute state. The loop stops as
                    // soon as the audio provider has been reset, because later entries could not
                    // be read.
                    if (MeetSessionProvider.this.liveSession != null) {
                        for (AudioRoster next : list) {
                            if (MeetSessionProvider.this.audioProvider != null) {
                                SessionRoster sessionRoster = (SessionRoster) MeetSessionProvider.this.liveSession.getParticipantById(next.rosterId);
                                if (sessionRoster != null) {
                                    MeetSessionProvider.this.onUserUpdated(sessionRoster);
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + sessionRoster.getName());
                                } else {
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + next.ssrc);
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onRostersLeft(List<AudioRoster> list) {
                    SessionRoster sessionRoster;
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                    if (MeetSessionProvider.this.liveSession != null) {
                        for (AudioRoster next : list) {
                            Log.d("MxSessionProvider", "mAudioProvider==" + MeetSessionProvider.this.audioProvider);
                            if (MeetSessionProvider.this.audioProvider != null) {
                                // A roster whose SSRC equals this device's SSRC is the local user,
                                // whose audio status is cleared first; any other is looked up by
                                // SSRC.
                                if (MeetSessionProvider.this.audioProvider.getSSRC().longValue() == next.ssrc) {
                                    SessionRoster sessionRoster2 = (SessionRoster) MeetSessionProvider.this.liveSession.getMyRoster();
                                    sessionRoster2.updateAudioComponentStatus(null);
                                    sessionRoster = sessionRoster2;
                                } else {
                                    sessionRoster = (SessionRoster) MeetSessionProvider.this.liveSession.getParticipantBySsrc(next.ssrc);
                                }
                                if (sessionRoster != null) {
                                    MeetSessionProvider.this.onUserUpdated(sessionRoster);
                                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + sessionRoster.getName());
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
            });
            AudioProvider.JoinConfig joinConfig = new AudioProvider.JoinConfig();
            joinConfig.isMute = muted;
            this.audioProvider.joinVoip(joinConfig, audioListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed join drops the provider, so joinAudio can be tried again without
                    // getting 1026.
                    MeetSessionProvider.this.resetVoipProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.logByLevel(200, "Join audio failed and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                }

                @Override
                public void onSuccess(Void voidR) {
                    // The local roster is refreshed before the caller's callback, so the caller
                    // sees the new audio status at once.
                    if (MeetSessionProvider.this.liveSession != null) {
                        MeetSessionProvider.this.onUserUpdated((SessionRoster) MeetSessionProvider.this.liveSession.getMyRoster());
                    }
                    meetCallback.onSuccess(MeetSessionProvider.this.audioProvider);
                    MeetSessionProvider.this.logByLevel(500, "Join audio with voip successfully");
                }
            });
        }
    }

    /**
     * Order of notices: the state listener hears of the timeout, every live provider's onReady
     * runs, then the end listener is told the session ended.
     */
    @Override
    public void onReconnectingTimeout() {
        postServerLog("MxSessionProvider", "onSessionReconnectingTimeout ");
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onSessionReconnectTimeout(this);
        }
        Iterator<SessionObserver> it = this.providers.iterator();
        while (it.hasNext()) {
            it.next().onReady();
        }
        SessionApi.SessionEndListener sessionEndListener2 = this.sessionEndListener;
        if (sessionEndListener2 != null) {
            sessionEndListener2.onSessionEnded();
        }
    }

    /**
     * Null arguments throw; an invalid session reports 259; a second chat gets 1537. The quit
     * callback is attached before joining, so a chat that ends later drops its provider through
     * onChatStopped.
     */
    public void joinChat(MeetChat.ChatListener chatListener, final MeetCallback<MeetChat> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if (meetCallback == null || chatListener == null) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Join chat failed because of invalid session");
        } else if (this.chatProvider != null) {
            meetCallback.onError(SdkError.fromCode(1537));
            logByLevel(200, "joinChat chat_already_in_progress");
        } else {
            logByLevel(500, "joinChat start");
            this.chatProvider = new ChatProviderImpl(this.meetClient, this.liveSession);
            this.providers.add(this.chatProvider);
            this.chatProvider.setQuitCallback(() -> MeetSessionProvider.this.onChatStopped());
            this.chatProvider.joinChat(chatListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed join drops the provider, so joinChat can be tried again.
                    MeetSessionProvider.this.resetChatProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.logByLevel(200, "joinChat failed");
                }

                @Override
                public void onSuccess(Void voidR) {
                    meetCallback.onSuccess(MeetSessionProvider.this.chatProvider);
                    MeetSessionProvider.this.logByLevel(500, "joinChat completed");
                }
            });
        }
    }

    /**
     * Only the first update after init reaches sessionEventListener's onComponentStopped hook. If
     * no listener is set yet, the flag stays false and the next update tries again.
     */
    @Override
    public void onSessionUpdated() {
        postServerLog("MxSessionProvider", "onSessionUpdated mIsMeetInfoUpdated=" + this.meetInfoUpdated);
        Log.w("MxSessionProvider", "onSessionUpdated");
        SessionApi.ComponentListener componentListener = this.sessionEventListener;
        if (componentListener != null && !this.meetInfoUpdated) {
            componentListener.onComponentStopped(this);
            this.meetInfoUpdated = true;
        }
    }

    /**
     * Same checks and flow as startQuaraRa, but joins an existing QuaraRa; there is no thread
     * check and meetCallback must be non-null.
     */
    public void joinQuaraRa(QuaraRaArgs quaraRaListener, final QuaraRaComponent.QuaraRaStatusListener quaraRaStatusListener, final MeetCallback<QuaraRaComponent> meetCallback) throws Exception {
        postServerLog("MxSessionProvider", "joinQuaraRa mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.w("MxSessionProvider", "Join co-browse failed because of invalid session");
        } else if (this.quaraRaProvider != null) {
            meetCallback.onError(SdkError.fromCode(2050));
        } else {
            postServerLog("MxSessionProvider", "joinQuaraRa create Provider");
            this.quaraRaProvider = new QuaraRaProvider(this.context, this.meetClient, this.liveSession);
            this.providers.add(this.quaraRaProvider);
            // The wrapper releases the provider before the caller hears that QuaraRa ended.
            this.quaraRaProvider.joinQuaraRa(quaraRaListener, new QuaraRaComponent.QuaraRaStatusListener() {
                @Override
                public void onQuaraRaEnded(MeetError meetError) {
                    MeetSessionProvider.this.onJoinQuaraRaResult(quaraRaStatusListener, meetError);
                }
            }, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    MeetSessionProvider.this.resetQuaraRaProvider();
                    meetCallback.onError(meetError);
                    String str = "Failed to join co-browse and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage();
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", str);
                    Log.e("MxSessionProvider", str);
                }

                @Override
                public void onSuccess(Void voidR) {
                    meetCallback.onSuccess(MeetSessionProvider.this.quaraRaProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join co-browse successfully");
                    Log.d("MxSessionProvider", "joinQuaraRa successfully");
                }
            });
        }
    }

    /**
     * The state listener hears of the reconnect first, then every live provider's onStopped runs.
     */
    @Override
    public void onReconnected() {
        postServerLog("MxSessionProvider", "onSessionReconnected ");
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onSessionReconnected(this);
        }
        Iterator<SessionObserver> it = this.providers.iterator();
        while (it.hasNext()) {
            it.next().onStopped();
        }
    }

    /**
     * Null arguments throw; an invalid session reports 259; an existing provider reports 769. The
     * sharing listener is attached and init runs before joinShare, so a stop during the join
     * already drops the provider.
     */
    public void joinFilePresenting(FilePresentingComponent.FilePresentingListener filePresentingListener, final MeetCallback<FilePresentingComponent> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        Log.i("MxSessionProvider", "joinFilePresenting listener=" + filePresentingListener);
        if (meetCallback == null || filePresentingListener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Join file presenting failed because of invalid session");
        } else if (this.filePresentingProvider != null) {
            meetCallback.onError(SdkError.fromCode(769));
        } else {
            this.filePresentingProvider = new FilePresentingProviderImpl(this.context, this.meetClient, this.liveSession);
            this.providers.add(this.filePresentingProvider);
            this.filePresentingProvider.setSharingListener(() -> MeetSessionProvider.this.onFilePresentingStopped());
            this.filePresentingProvider.init();
            this.filePresentingProvider.joinShare(filePresentingListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed join drops the provider, so a retry does not get 769.
                    MeetSessionProvider.this.resetFilePresentingProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join File presenting and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                    Log.e("MxSessionProvider", "Failed to join File presenting and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                }

                @Override
                public void onSuccess(Void voidR) {
                    meetCallback.onSuccess(MeetSessionProvider.this.filePresentingProvider);
                    Log.i("MxSessionProvider", "JoinFilePresenting successfully");
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "JoinFilePresenting successfully");
                }
            });
        }
    }

    /**
     * Only a QuaraRa removal drops a local provider here; every removal is passed to
     * sessionListener.
     */
    @Override
    public void onShareRemoved(MeetRecordingEvents.SessionType componentType) {
        if (componentType == MeetRecordingEvents.SessionType.QuaraRa) {
            resetQuaraRaProvider();
        }
        this.sessionListener.onComponentStopped(this, componentType);
    }

    /**
     * Same checks as startScreenShare, but joins an existing share and uses onScreenShareStopped
     * as the stopped listener.
     */
    public void joinScreenShare(SessionListener.ScreenShareEventListener screenShareEventListener, final MeetCallback<SessionListener> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if (meetCallback == null || screenShareEventListener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Join screen share failed because of invalid session");
        } else if (this.screenShareProvider != null) {
            meetCallback.onError(SdkError.fromCode(514));
        } else {
            postServerLog("MxSessionProvider", "joinScreenShare create Provider");
            this.screenShareProvider = new ScreenShareProviderImpl(this.context, this.meetClient, this.liveSession);
            this.providers.add(this.screenShareProvider);
            this.screenShareProvider.setStoppedListener(() -> MeetSessionProvider.this.onScreenShareStopped());
            this.screenShareProvider.init();
            this.screenShareProvider.joinScreenShare(screenShareEventListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed join drops the provider, so a retry is not rejected with 514.
                    MeetSessionProvider.this.resetScreenShareProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Failed to join screen share and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                    Log.e("MxSessionProvider", "Failed to join screen share and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                }

                @Override
                public void onSuccess(Void voidR) {
                    meetCallback.onSuccess(MeetSessionProvider.this.screenShareProvider);
                    MeetSessionProvider.this.postServerLog("MxSessionProvider", "Join screen share successfully");
                    Log.i("MxSessionProvider", "JoinScreenShare successfully");
                }
            });
        }
    }

    /**
     * Passes elapsed seconds to sessionEventListener's tick hook.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        postServerLog("MxSessionProvider", "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        SessionApi.ComponentListener componentListener = this.sessionEventListener;
        if (componentListener != null) {
            componentListener.onComponentTick(this, timeInSeconds);
        }
    }

    /**
     * Tears down the session. The tracer listener is detached before liveSession is set to null,
     * because onServerLog would otherwise dereference null. Components are then reset, the list is
     * emptied, and the listeners and client are dropped. init, the only method that assigns
     * liveSession, runs only from the constructor, so the object can't run a new session after
     * this.
     */
    public void cleanup() {
        logByLevel(500, "cleanup");
        this.ending = false;
        this.sessionValid = false;
        setOnceJoinedAudio(false);
        setOnceJoinedVideo(false);
        MXTracer.setServerLogListener(null);
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.cleanup();
            this.liveSession = null;
        }
        clearComponents();
        this.providers.clear();
        this.sessionListener = null;
        this.sessionEndListener = null;
        this.meetClient = null;
    }

    /**
     * An empty or null sessionId starts a new meeting with the whole config; otherwise the
     * existing meeting is joined with id, user name, email and key. Errors reach the callback at
     * once. A success only stores the callback, which gets the session key later, from
     * onSessionReady.
     */
    public void joinSession(SessionApi.SessionConfig sessionConfig, final MeetCallback<String> callback, MeetRecordingEvents.Listener sessionStateListener) {
        logByLevel(500, "joinSession config=" + sessionConfig + " callback=" + callback);
        this.sessionListener = sessionStateListener;
        if (StringUtils.isNullOrEmpty(sessionConfig.sessionId)) {
            Log.i("MxSessionProvider", "joinSession(), start Meet");
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            this.liveSession.startMeet(sessionConfig, new ResultCallback2<String>() {
                @Override
                public void onResult(String sessionKey) {
                    MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // The key from this result is only logged; the callback waits for
                    // onSessionReady.
                    MeetSessionProvider.this.sessionKeyCallback = callback;
                    MeetSessionProvider.this.logByLevel(500, "Session is started sessionKey=" + sessionKey);
                }

                @Override
                public void onError(int errorCode, String message) {
                    MeetCallback meetCallback = callback;
                    if (meetCallback != null) {
                        meetCallback.onError(SdkError.create(errorCode, message));
                        return;
                    }
                    Log.e("MxSessionProvider", "Session failed to start code" + errorCode + " message=" + message);
                }
            });
            return;
        }
        Log.i("MxSessionProvider", "joinSession(), an existed session, sessionId=" + sessionConfig.sessionId);
        postServerLog("MxSessionCoreImpl", "Try to Join Meet");
        this.liveSession.joinMeet(sessionConfig.sessionId, sessionConfig.username, sessionConfig.email, sessionConfig.sessionKey, new ResultCallback2<String>() {
            @Override
            public void onResult(String sessionKey) {
                MeetSessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is joined.");
                MeetSessionProvider.this.sessionKeyCallback = callback;
                MeetSessionProvider.this.logByLevel(500, "Session is joined sessionKey=" + sessionKey);
            }

            @Override
            public void onError(int errorCode, String message) {
                MeetCallback meetCallback = callback;
                if (meetCallback != null) {
                    meetCallback.onError(SdkError.create(errorCode, message));
                    return;
                }
                Log.w("MxSessionProvider", "joinMeet failed code=" + errorCode + " message=" + message);
            }
        });
    }

    /**
     * The roster's voice status is refreshed before the listener sees it, so the listener reads
     * the current mute state. A null participant skips the refresh but is still forwarded.
     */
    @Override
    public void onUserUpdated(MeetParticipant meetParticipant) {
        StringBuilder sb = new StringBuilder();
        sb.append("onRosterUpdate participant=");
        sb.append(meetParticipant != null ? meetParticipant.getName() : null);
        postServerLog("MxSessionProvider", sb.toString());
        Log.d("MxSessionProvider", "onRosterUpdate participant=" + meetParticipant);
        if (meetParticipant != null) {
            updateVoipStatus((SessionRoster) meetParticipant);
        }
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onRosterUpdate(this, meetParticipant);
        }
    }

    /**
     * Null arguments throw; an invalid session reports 259; an existing video provider reports
     * 1282. onceJoinedVideo is set before the provider is created, and the quit listener is
     * attached before joinVideo.
     */
    public void joinVideo(MeetVideo.VideoListener videoListener, final MeetCallback<MeetVideo> meetCallback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + this.sessionValid);
        SessionManager.checkMainThread();
        if (meetCallback == null || videoListener == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        } else if (!this.sessionValid) {
            meetCallback.onError(SdkError.fromCode(259));
            Log.e("MxSessionProvider", "Join video failed because of invalid session");
        } else if (this.videoProvider != null) {
            meetCallback.onError(SdkError.fromCode(1282));
        } else {
            setOnceJoinedVideo(true);
            logByLevel(500, "joinVideo start");
            this.videoProvider = new VideoProviderImp(this.context);
            this.providers.add(this.videoProvider);
            this.videoProvider.initialize(this.meetClient, this.liveSession);
            this.videoProvider.setQuitListener(meetVideo -> MeetSessionProvider.this.onVideoLeft(meetVideo));
            this.videoProvider.joinVideo(videoListener, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    // A failed join drops the provider, so joinVideo can be tried again without
                    // getting 1282.
                    MeetSessionProvider.this.resetVideoProvider();
                    meetCallback.onError(meetError);
                    MeetSessionProvider.this.logByLevel(200, "Failed to joinVideo and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
                }

                @Override
                public void onSuccess(Void voidR) {
                    meetCallback.onSuccess(MeetSessionProvider.this.videoProvider);
                    MeetSessionProvider.this.logByLevel(500, "joinVideo successfully");
                }
            });
        }
    }

    /**
     * Unlike join and update events, no voice status is refreshed for a participant who left.
     */
    @Override
    public void onUserLeft(MeetParticipant meetParticipant) {
        StringBuilder sb = new StringBuilder();
        sb.append("onRosterLeft participant=");
        sb.append(meetParticipant != null ? meetParticipant.getName() : null);
        postServerLog("MxSessionProvider", sb.toString());
        Log.d("MxSessionProvider", "onRosterLeft participant=" + meetParticipant);
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onRosterLeft(this, meetParticipant);
        }
    }

    /**
     * A new participant's voice status is read from the audio provider before the listener is
     * told.
     */
    @Override
    public void onUserJoined(MeetParticipant meetParticipant) {
        StringBuilder sb = new StringBuilder();
        sb.append("onRosterEnter participant=");
        sb.append(meetParticipant != null ? meetParticipant.getName() : null);
        postServerLog("MxSessionProvider", sb.toString());
        Log.d("MxSessionProvider", "onRosterEnter participant=" + meetParticipant);
        if (meetParticipant != null) {
            updateVoipStatus((SessionRoster) meetParticipant);
        }
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onRosterEnter(this, meetParticipant);
        }
    }

    /**
     * The state listener learns that reconnecting has started, then every live provider's onError3
     * runs.
     */
    @Override
    public void onDisconnected() {
        postServerLog("MxSessionProvider", "onSessionDisconnected ");
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onSessionStartReconnecting(this);
        }
        Iterator<SessionObserver> it = this.providers.iterator();
        while (it.hasNext()) {
            it.next().onError3();
        }
    }

    /**
     * The raw state is converted with recordingStatusOf before it reaches the listener.
     */
    @Override
    public void onRecordStateChanged(int state) {
        postServerLog("MxSessionProvider", "onSessionRecordStateChanged state=" + state);
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null) {
            sessionStateListener.onRecordingStatusChanged(this, recordingStatusOf(state));
        }
    }

    public void expelUser(SessionRoster sessionRoster, ResultCallback2<Void> resultCallback2) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.expelUser(sessionRoster, resultCallback2);
        }
    }

    /**
     * The listener hears about a new share only when this device holds no provider of that type,
     * so components started locally are not announced twice. The local roster is dereferenced at
     * once, so it must exist when a share event arrives.
     */
    @Override
    public void onShareAdded(MeetRecordingEvents.SessionType componentType) {
        MeetParticipant myself = this.liveSession.getMyRoster();
        String actorRosterId = this.liveSession.getShareActorId();
        // Compares the local roster id with the share actor's roster id to decide whether the local user started
        // the component.
        Boolean isMyself = Boolean.valueOf(TextUtils.equals(myself.getRosterId(), actorRosterId));
        Log.d("MxSessionProvider", "onComponentStarted actionRosterId = {} isMyself = {}", actorRosterId, isMyself);
        boolean notifyListener = false;
        // For example, a Chat share while chatProvider is null sets notifyListener to true; with a
        // local chat provider it stays false.
        switch (componentType) {
            case Audio:
                notifyListener = this.audioProvider == null;
                break;
            case Video:
                notifyListener = this.videoProvider == null;
                break;
            case ScreenShare:
                notifyListener = this.screenShareProvider == null;
                break;
            case FilePresenting:
                notifyListener = this.filePresentingProvider == null;
                break;
            case Chat:
                notifyListener = this.chatProvider == null;
                break;
            case QuaraRa:
                notifyListener = this.quaraRaProvider == null;
                break;
            default:
                break;
        }
        // A file, screen or QuaraRa share started by someone else ends the local file presentation.
        // The listener is then always told of the start.
        if (componentType != MeetRecordingEvents.SessionType.Audio && componentType != MeetRecordingEvents.SessionType.Video
                && componentType != MeetRecordingEvents.SessionType.Chat && this.filePresentingProvider != null && !isMyself.booleanValue()) {
            Log.d("MxSessionProvider", "onComponentStarted: not start by me, stop it.");
            // The provider is told it stopped before it is reset, then the listener gets the new
            // share.
            this.filePresentingProvider.onStopped();
            resetFilePresentingProvider();
            notifyListener = true;
        }
        MeetRecordingEvents.Listener sessionStateListener = this.sessionListener;
        if (sessionStateListener != null && notifyListener) {
            sessionStateListener.onComponentStarted(this, componentType);
        }
    }

    /**
     * No-op without a live session; the callback is then never called.
     */
    public void lockMeet(ResultCallback2<Void> resultCallback2) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.lockMeet(resultCallback2);
        }
    }

    /**
     * Returns the live session, or null after cleanup.
     */
    @Override
    public MeetSession getSessionBinder() {
        return this.liveSession;
    }

    /**
     * Completes the start or join begun in joinSession: the stored callback gets the ready key
     * once and is cleared, then the local user's roles are logged.
     */
    @Override
    public void onSessionReady(String sessionKey) {
        MeetCallback<String> meetCallback = this.sessionKeyCallback;
        if (meetCallback != null) {
            meetCallback.onSuccess(sessionKey);
            this.sessionKeyCallback = null;
        }
        logUserInfo();
    }

    /**
     * With no live session the call does nothing and the callback is not called.
     */
    public void getRecordingUrl(ResultCallback resultCallback) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.getRecordingUrl(resultCallback);
        }
    }

    /**
     * Checks the main thread, then session validity (259), and only then ends the meeting for
     * everyone through endSession.
     */
    public void forceEndSession(MeetCallback<Void> meetCallback) {
        if (!rejectIfNotMainThread("forceEndSession failed because of not in main thread", meetCallback)) {
            postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
            if (!this.sessionValid) {
                if (meetCallback != null) {
                    meetCallback.onError(SdkError.fromCode(259));
                }
                Log.e("MxSessionProvider", "Force end session failed because of invalid session");
                return;
            }
            Log.i("MxSessionProvider", "forceEndSession start");
            endSession(meetCallback);
        }
    }

    /**
     * With an audio provider the mute goes to the audio server and its result is passed on
     * directly; otherwise a MUTE_ALL_V2 request for the binder goes out and onMuteAllResult
     * handles the reply.
     */
    public void muteAllPeers(final MeetCallback<Void> callback) {
        if (!rejectIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            Log.i("MxSessionProvider", "muteOthers()");
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(259));
                }
                Log.e("MxSessionProvider", "Mute all failed because of invalid session");
            } else if (this.audioProvider != null) {
                postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server ");
                this.audioProvider.muteAll(new MeetCallback<Boolean>() {
                    @Override
                    public void onError(MeetError meetError) {
                        Log.e("MxSessionProvider", "muteAllPeers, fail to muteAllPeers...");
                        MeetSessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server error=" + meetError);
                        MeetCallback meetCallback = callback;
                        if (meetCallback != null) {
                            meetCallback.onError(meetError);
                        }
                    }

                    @Override
                    public void onSuccess(Boolean bool) {
                        Log.i("MxSessionProvider", "muteAllPeers successfully!");
                        MeetCallback meetCallback = callback;
                        if (meetCallback != null) {
                            meetCallback.onSuccess(null);
                        }
                    }
                });
            } else {
                postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server ");
                JsonRequest jsonRequest = new JsonRequest("MUTE_ALL_V2");
                jsonRequest.setObjectId(this.liveSession.getBinderId());
                jsonRequest.setRequestId(UUID.randomUUID().toString());
                this.meetClient.sendRequest(jsonRequest, (jsonResponse, requestId) ->
                        MeetSessionProvider.this.onMuteAllResult(callback, jsonResponse, requestId));
            }
        }
    }

    /**
     * Same two routes and checks as unmutePeers: per-peer audio requests by roster id when an
     * audio provider exists, else one MUTE_V2 request with SessionRoster ids. A null or empty list
     * gives code 2.
     */
    public void mutePeers(List<MeetParticipant> list, final MeetCallback<Void> callback) {
        if (rejectIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "Mute peers failed because of invalid session");
        } else if (list == null || list.isEmpty()) {
            Log.e("MxSessionProvider", "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
        } else if (this.audioProvider != null) {
            Log.d("MxSessionProvider", "mutePeers going through Audio Server");
            for (MeetParticipant next : list) {
                postServerLog("MxSessionProvider", "mutePeers going through Audio Server p=" + next);
                this.audioProvider.mutePeer(next.getRosterId(), new MeetCallback<Boolean>() {
                    @Override
                    public void onError(MeetError meetError) {
                        MeetCallback meetCallback = callback;
                        if (meetCallback != null) {
                            meetCallback.onError(null);
                        }
                    }

                    @Override
                    public void onSuccess(Boolean bool) {
                    }
                });
            }
            // Success is reported as soon as the per-peer requests are issued; per-peer successes
            // are not waited for.
            MeetCallback meetCallback = callback;
            if (meetCallback != null) {
                meetCallback.onSuccess(null);
            }
        } else {
            Log.i("MxSessionProvider", "mutePeers: send mute request to biz.");
            final JsonRequest jsonRequest = new JsonRequest("MUTE_V2");
            jsonRequest.setObjectId(this.liveSession.getBinderId());
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            ArrayList arrayList = new ArrayList();
            for (MeetParticipant participant : list) {
                arrayList.add(((SessionRoster) participant).getId());
            }
            jsonRequest.putData("roster_ids", arrayList);
            this.meetClient.sendRequest(jsonRequest, (jsonResponse, requestId) ->
                    MeetSessionProvider.onMutePeersResult(callback, jsonResponse, requestId));
        }
    }

    /**
     * Sends PAUSED without checking the current recording state.
     */
    public void pauseRecording(MeetCallback<Void> meetCallback) {
        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if (rejectIfNotMainThread("pauseRecording failed because of not in main thread", meetCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "Pause recording failed because of invalid session");
            return;
        }
        Log.w("MxSessionProvider", "pauseRecording callback=" + meetCallback);
        setRecordingState(SessionApi.SessionState.PAUSED, meetCallback);
    }

    /**
     * Returns null, not an empty list, when there is no live session.
     */
    public List<File2> getFiles() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getFiles();
        }
        return null;
    }

    /**
     * Posting needs the live session; without one the message is dropped and only a local error is
     * written.
     */
    public void postServerLog(String tag, String message) {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            meetSession.postServerLog(tag, message);
            return;
        }
        Log.e("MxSessionProvider", "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
    }

    public List<EntityBase> getPages() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getPages();
        }
        return null;
    }

    /**
     * Leaves the meeting but lets it go on for others. Components are quit before leaveMeet so
     * their own quit requests go out while the session is still joined. The flags are set before
     * the request so the resulting onSessionEnded is suppressed and isEnding reads true while it
     * is pending.
     */
    public void quitSession(final MeetCallback<Void> callback) {
        if (!rejectIfNotMainThread("quitSession failed because of not in main thread", callback)) {
            postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(259));
                }
                Log.e("MxSessionProvider", "Quit session failed because of invalid session");
                return;
            }
            Log.w("MxSessionProvider", "quitSession callback=" + callback);
            if (this.liveSession != null) {
                this.ending = true;
            }
            quitComponents();
            if (this.liveSession != null) {
                postServerLog("MxSessionProvider", "quitSession callback=" + callback);
                this.leaving = true;
                Log.i("MxSessionProvider", "quitSession: remove OnSaveMeetFilesListener");
                this.liveSession.setSaveMeetFilesListener(null);
                Log.i("MxSessionProvider", "quitSession: mIsEnding={}", Boolean.valueOf(this.ending));
                this.liveSession.leaveMeet(new ResultCallback2<Boolean>() {
                    @Override
                    public void onResult(Boolean bool) {
                        Log.i("MxSessionProvider", "leaveMeet: completed");
                        MeetSessionProvider.this.ending = false;
                        MeetSessionProvider.this.notifyEndListener(callback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                        MeetSessionProvider.this.ending = false;
                        if (MeetSessionProvider.this.sessionEndListener != null) {
                            // A failure with code 3000 while a session exists is reported as a
                            // failed end with a GhostSession carrying false, the time and the
                            // session key; any other failure is reported to the end listener as an
                            // ordinary end.
                            if (MeetSessionProvider.this.liveSession == null || errorCode != 3000) {
                                MeetSessionProvider.this.sessionEndListener.onSessionEnded();
                            } else {
                                MeetRecordingEvents.GhostSession sessionEndInfo = new MeetRecordingEvents.GhostSession(false, System.currentTimeMillis(), MeetSessionProvider.this.liveSession.getSessionKey());
                                MeetSessionProvider.this.sessionEndListener.onSessionEndFailed(sessionEndInfo, errorCode, message);
                            }
                        }
                        // The caller's callback gets success on this error path as well.
                        MeetCallback meetCallback = callback;
                        if (meetCallback != null) {
                            meetCallback.onSuccess(null);
                        }
                    }
                });
                return;
            }
            // With no live session the end listener and callback are told of success without
            // contacting the server.
            notifyEndListener(callback);
            Log.w("MxSessionProvider", "quitSession, session isn't in progress, don't leave session!");
        }
    }

    public Board getBoard() {
        MeetSession meetSession = this.liveSession;
        if (meetSession != null) {
            return meetSession.getBoard();
        }
        return null;
    }

    /**
     * Delegates to the session without a null check, so it needs a live session.
     */
    public void reclaimHost(final MeetCallback<Void> callback) {
        postServerLog("MxSessionProvider", "reclaimHost ");
        this.liveSession.reclaimHost(new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean bool) {
                MeetCallback meetCallback = callback;
                if (meetCallback != null) {
                    meetCallback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                MeetCallback meetCallback = callback;
                if (meetCallback != null) {
                    meetCallback.onSuccess(null);
                } else {
                    Log.e("MxSessionProvider", "reclaimHost onError code=" + errorCode + " message=" + message);
                }
            }
        });
    }

    public FilePresentingProviderImpl getFilePresentingProvider() {
        return this.filePresentingProvider;
    }

    /**
     * Sends RESUMED without checking the current recording state.
     */
    public void resumeRecording(MeetCallback<Void> meetCallback) {
        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if (rejectIfNotMainThread("resumeRecording failed because of not in main thread", meetCallback)) {
            return;
        }
        if (!this.sessionValid) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.fromCode(259));
            }
            Log.e("MxSessionProvider", "Resume recording failed because of invalid session");
            return;
        }
        Log.w("MxSessionProvider", "resumeRecording callback=" + meetCallback);
        setRecordingState(SessionApi.SessionState.RESUMED, meetCallback);
    }

    /**
     * Null while the session is invalid or missing.
     */
    public MeetParticipant getHostRoster() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get host roster failed because of invalid session");
            return null;
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return null;
        }
        return meetSession.getHostRoster();
    }

    /**
     * DTMF tones go only through the audio provider; without one the call is only logged, and the
     * result is never returned to the caller.
     */
    public void sendDtmfCode(char c) {
        Log.i("MxSessionProvider", "sendDtmfCode: code={}", Character.valueOf(c));
        AudioProviderImpl audioProviderImpl = this.audioProvider;
        if (audioProviderImpl != null) {
            audioProviderImpl.sendDTMF(c, new MeetCallback<Boolean>() {
                @Override
                public void onError(MeetError meetError) {
                    Log.e("MxSessionProvider", "sendDTMF: error={}", meetError);
                }

                @Override
                public void onSuccess(Boolean bool) {
                    Log.i("MxSessionProvider", "sendDTMF: completed");
                }
            });
        } else {
            Log.w("MxSessionProvider", "sendDtmfCode: audio provider is invalid");
        }
    }

    /**
     * Null until a screen share provider exists; otherwise returns the provider's attendee bitmap.
     */
    public Bitmap getScreenShareBitmap() {
        ScreenShareProviderImpl screenShareProviderImpl = this.screenShareProvider;
        if (screenShareProviderImpl != null) {
            return screenShareProviderImpl.getAttendeeBitmap();
        }
        return null;
    }

    /**
     * Fire-and-forget like setPresenterTo: success is ignored, errors are only logged, and a live
     * session is required.
     */
    public void setHostTo(MeetParticipant meetParticipant) {
        StringBuilder sb = new StringBuilder();
        sb.append("setHostTo participant=");
        sb.append(meetParticipant != null ? meetParticipant.getName() : null);
        postServerLog("MxSessionProvider", sb.toString());
        this.liveSession.setHostTo(meetParticipant, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean bool) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MxSessionProvider", "setHostTo code={},message={}", Integer.valueOf(errorCode), message);
            }
        });
    }

    /**
     * Unlike getRecordingStatus, this returns the raw state, so PAUSED and RESUMED stay distinct;
     * an invalid or missing session gives STOPPED.
     */
    public SessionApi.SessionState getRecordingState() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return SessionApi.SessionState.STOPPED;
        }
        MeetSession meetSession = this.liveSession;
        if (meetSession == null) {
            return SessionApi.SessionState.STOPPED;
        }
        return SessionApi.SessionState.fromValue(meetSession.getRecordingStatus());
    }

    /**
     * The listener set here is kept by cleanup.
     */
    public void setSessionEventListener(SessionApi.ComponentListener componentListener) {
        this.sessionEventListener = componentListener;
    }
}
