/*
 * Presents a live meeting or call screen. It turns event-bus events into calls on the attached
 * MeetView, and turns the view's requests into calls on the LiveMeetManager singleton, reporting
 * each asynchronous result back to the view. The expected order is onPresenterCreated, which
 * registers on the bus and builds the binder interactors, then attachView, which pushes the
 * current meeting state and starts the binder fetch, then onViewDestroy, which drops the view, and
 * finally cleanup, which unregisters and tears down listeners. Events and callbacks can arrive
 * after the view is dropped, so handlers check the shared view field for null before using it. An
 * optional CallController adds peer-call and PBX peer display, DTMF and hangup.
 */
package com.belrazo.binder.ui.meet;

import app.events2.Payload;
import app.events2.Selection2;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import app.core2.ApplicationDelegate;

import app.audio.SpeakerDevice;

import app.controller.CallController;

import app.events3.Callback;

import app.call.MeetCall;
import app.call.MeetPeerCall;

import app.call.CallHost;
import app.call.CallSession;
import app.call.CallParticipant;

import app.call4.CallManager;

import app.call3.CallState;
import app.call3.Call;
import app.callbase.BaseCall;

import meet.call.CallStateManager;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.ActiveSpeaker;
import audio.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.feed.model.ContactInfo;

import app.collab.MepCoreManager;

import app.task.DeviceHelper;

import app.binder.BinderCallbackLogs;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderInteractorImpl;
import app.binder.BinderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.SessionManager;

import flow.Invitees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import meet.config.MeetConfigState;
import meet.config.MeetFeatureConfig;

import app.meet.MeetInfo;

import app.model.EntityNode;
import app.model.TreeEntity;
import app.model.File2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SessionRoster;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.files.PageElementsDataProvider;
import app.files.PageElementsSource;

import parcel.ParcelUtils;

import app.peer.Peer;

import peermanager.PeerManager;

import meet.session.SessionApi;

import search.UserSearchManager;

import app.media3.ImageProcessor;

import app.util.StringUtils;

import app.update.SyncState;


import app.core.ParcelableUser;

import app.image.BinderUtil;
import app.image.BitmapUtil;
import app.image.ErrorHandler;
import app.image.UserNames;

import app.config.ElementType2;

/**
 * Plays three roles: the MeetController driving a MeetView, a PageElementsSource that hands itself
 * to PageElementsDataProvider, and a BinderInteractor.MemberListener that keeps the team list in
 * step with membership changes pushed by teamsMonitor.
 */
public class LiveMeetPresenter implements MeetController<MeetView>, PageElementsSource, BinderInteractor.MemberListener {
    private static final String TAG = "LiveMeetPresenter";

    /**
     * May be null when built with the no-arg constructor. Its runtime type selects the peer path
     * (MeetPeerCall) or the PBX path (MeetCall) in attachView. When it is null, leaveMeet falls
     * back to leaving the meet directly instead of hanging up.
     */
    private final CallController callSession;
    /**
     * Set in attachView and cleared in onViewDestroy. The bus registration outlives the view, so
     * event handlers and async callbacks must tolerate a null value here.
     */
    private MeetView view;
    /**
     * Assigned in onPresenterCreated and read only by UserValueEvent type 1030, so video is not
     * joined while the app is in the background.
     */
    private Foreground foreground;
    /**
     * Created in onPresenterCreated and bound to the meeting's board when one exists at that
     * moment. A board that appears later is not picked up here.
     */
    private ChatMessageInteractor binderPresenter;
    private BinderInteractorImpl teamsMonitor;
    private List<String> pendingInviteEmails = new ArrayList<String>();
    /**
     * The live list returned by getTeams. subscribeTeams clears and refills it, and onMembersAdded
     * and onMembersRemoved edit it in place, so callers holding the reference see later changes.
     */
    private List<BoardUserGroup> teams = new ArrayList<BoardUserGroup>();
    /**
     * Captured once in onPresenterCreated from the current user. It gates registering the member
     * listener and fetching subscribers when the binder reports it is up to date.
     */
    private boolean teamsSubscribed = false;

    /**
     * A single instance is used so that removeCallback can match what addCallback registered. It
     * is added on audio event 1794 and in attachView when the own roster is active, and removed on
     * 1795 and in cleanup. It forwards route changes only while a view is attached.
     */
    private final SpeakerDevice.AudioRouteCallback audioStateListener = new SpeakerDevice.AudioRouteCallback() {
        @Override
        public void onAudioRouteChanged(boolean active, boolean bluetoothOff, boolean wiredOff) {
            if (view != null) {
                view.onSpeakerChanged(active, bluetoothOff, wiredOff);
            }
        }
    };

    /**
     * Copies the current meeting's files into another binder. The constructor binds the copier to
     * the source board, so each task is tied to one source board, one file list and one target
     * binder.
     */
    private class CopyFilesTask {
        private final BinderFileFolderService fileCopier = new BinderFileFolderInteractorImpl();
        private final List<File2> files;
        private final UserBinder binder;

        CopyFilesTask(Board sourceBoard, List<File2> files, UserBinder binder) {
            this.files = files;
            this.binder = binder;
    
            // Subscribing here, before copyFiles runs, means the copier is already bound to the
            // meeting board when reorderFiles is called. The null arguments pass no listeners for
            // that subscription.
            fileCopier.subscribe(sourceBoard, null, null);
        }
        
        public void copyFiles(Folder folder, final ResultCallback2<List<File2>> callback) {
            Log.d(TAG, "run: copying meeting files to another binder.");
            List<File2> processingFiles = new ArrayList<>();
    
            // Only files with a non-empty origin whose first page reports conversion not finished
            // are forwarded. For example, of three files where one has an empty origin and another
            // has finished converting, just one reaches reorderFiles. An empty result still makes
            // the call.
            for (File2 file : files) {
                if (file.getOrigin() != null && !file.getOrigin().isEmpty() && !file.getFirstPage().isConvertFinished()) {
                    processingFiles.add(file);
                }
            }
            // The target is resolved from the binder's board rather than passed directly. A null
            // folder is handed on as-is, and the caller's callback receives the outcome unchanged.
            fileCopier.reorderFiles(processingFiles, binder.getBoard().getUserBinder(), folder, callback);
        }
    }

    public LiveMeetPresenter() {
        // Chains to the main constructor with no call session. Peer and PBX display, DTMF and
        // hangup are then skipped, and leaveMeet uses endMeetInternal.
        this(null);
    }

    public LiveMeetPresenter(CallController callSession) {
        this.callSession = callSession;
    }

    /**
     * Sticky delivery replays the last posted Selection2 as soon as this presenter registers, even
     * if it was posted earlier. cleanup removes that sticky event so a later presenter does not
     * act on it again. Only index 5001 toggles video.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(Selection2 event) {
        if (event.index == 5001) {
            if (view != null) {
                view.onVideoToggled();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.SingleValueEvent event) {
        // Type 2058 refreshes the chat badge from the manager's count. If the view rejects the
        // value with MeetViewException, the manager's count is cleared instead, so the stored
        // count and the badge are reset together.
        if (event.getType() == 2058) {
            try {
                if (view != null) {
                    view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
                }
            } catch (MeetView.MeetViewException e) {
                LiveMeetManager.getInstance().clearChatCount();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.DualValueEvent event) {
        // Type 257 ends the meet on the view, 265 hides the floating view, and 267 passes
        // event.first, cast to Boolean, as the host-muted flag. Other types are ignored.
        switch (event.getType()) {
            case 257:
                MeetConfigState.getSessionHelper();
                if (view != null) {
                    view.onMeetEnded();
                }
                break;
            case 265:
                if (view != null) {
                    view.hideFloatingView();
                }
                break;
            case 267:
                if (view != null) {
                    view.setHostMuted((Boolean) event.first);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(Payload payload) {
        // Type 139 saves the meeting files to a binder. The target folder comes from the extras
        // and is optional, while the binder comes from the payload data and is required. The
        // binder is first loaded through the activity manager, and only after that succeeds does
        // saveMeetToBinder run. A failed load shows a binder error and copies nothing.
        if (payload.getType() == 139) {
            BinderFolderVO targetFolder = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
            Folder folder = (targetFolder != null) ? targetFolder.toBinderFolder() : null;
            final UserBinder binder = (UserBinder) payload.getData();
            if (binder == null) {
                return;
            }
            // Copied into a final local so the anonymous callback below can capture it.
            final Folder destinationFolder = folder;
            MepCoreManager.getInstance().getActivityManager().loadBinder(binder.getBoardId(), new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder result) {
                    // Passes the binder from the payload, not the loaded result. The load only has
                    // to succeed before the copy starts.
                    saveMeetToBinder(binder, destinationFolder);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode {} message {}", errorCode, errorMessage);
                    if (view != null) {
                        view.showBinderError();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Type 124 copies one file, 137 invites the listed contacts, and 142 uploads a screenshot.
        // Type 213 shares a file, but only when it belongs to this meeting's binder.
        switch (payload.getType()) {
            case 124: {
                copyFileToBinder(payload);
                break;
            }

            case 137: {
                @SuppressWarnings("unchecked")
                List<ContactInfo> contacts = (List<ContactInfo>) payload.getData();
                inviteContacts(contacts);
                break;
            }

            case 142:
                {
                    uploadScreenshot(payload);
                }
                break;
            case 213:
                File2 file = (File2) payload.getData();
                // TextUtils.equals compares by content and accepts nulls, so two null binder ids
                // also count as a match. Sharing errors go to the view, and success needs no
                // action because the share events update the UI.
                if (TextUtils.equals(getBinderId(), file.getBinderId())) {
                    LiveMeetManager.getInstance().startShareFile(file, new MeetCallback<Void>() {
                        @Override
                        public void onError(MeetError meetError) {
                            if (view != null) {
                                view.showError(meetError.getErrorCode(), meetError.getMessage());
                            }
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.SpeakerEvent event) {
        // Type 2306 carries an ActiveSpeaker payload. A null payload is ignored, so the view keeps
        // showing the previous speaker.
        if (event.getType() == 2306) {
            ActiveSpeaker speaker = (ActiveSpeaker) event.payload;
            if (view != null && speaker != null) {
                view.onActiveSpeakerChanged(speaker.getParticipantId(), speaker.getDisplayName());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.ConnectionEvent event) {
        int type = event.getType();
        // Type 4097 reports a lost connection and 4098 a restored one. Other connection types are
        // ignored.
        if (type == 4097) {
            if (view != null) {
                view.onConnectionLost();
            }
        } else if (type == 4098) {
            if (view != null) {
                view.onConnectionRestored();
            }
        }
    }


    /**
     * The handler of CallStateManager eventbus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallStateManager.CallEvent event) {
        // On CALL_STATE_CHANGED the state is always forwarded. On CONNECTED the view is also
        // refreshed with the host's meet id as the title, the recording status, the audio state,
        // the own roster and the video/audio flag, which is the same set attachView pushes for a
        // meet in progress. PEER_UPDATED re-runs the peer-call display.
        CallStateManager.CallEventType type = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", type);
        if (type == CallStateManager.CallEventType.CALL_STATE_CHANGED) {
            CallState state = (CallState) event.getPayload();
            Log.i(TAG, "onCallEvent: state={}", state);

            if (view != null) {
                view.setCallState(state);

                if (state == CallState.CONNECTED) {
                    if (callSession != null) {
                        CallHost call = callSession.getHost();
                        if (call != null) {
                            view.setMeetTitle(call.getMeetId());
                        }
                    }
                    MeetRecordingEvents.RecordingStatusEnum status = LiveMeetManager.getInstance().getRecordingStatus();
                    view.setRecordingState(status);
                    view.setAudioState(isAudioActive());
                    SessionRoster participant = getSelfParticipant();
                    view.setSelfParticipant(participant);
                    view.setVideoOrAudioEnabled(isVideoOrAudioEnabled());
                }
            }
        } else if (type == CallStateManager.CallEventType.PEER_UPDATED) {
            if (view != null) {
                showPeerInfoForMXAudio();
            }
        }
    }

    /**
     * The handler of CallManager state events
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallEvent event) {
        // A failed reconnect is shown as an ENDED call state. The view is read into a local once,
        // so the null check and the call use the same reference.
        CallManager.SessionEvent type = event.getState();
        Log.i(TAG, "onCallEvent: eventType={}", type);
        if (type == CallManager.SessionEvent.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            MeetView view = this.view;
            if (view != null) {
                view.setCallState(CallState.ENDED);
            }
        }
    }

    @Subscribe
    public void onAudioEvent(EventBusHelper.ObjectEvent event) {

        // Type 1794 attaches the route listener and calls notifyRouteListeners so the view learns
        // the current route at once, then clears the audio spinner and sets the mute icon. Type
        // 1795 detaches the listener, resets the speaker UI and shows the error carried in the
        // payload. Types 1798 to 1804 toggle mute-all and the audio and video loading indicators.
        switch (event.getType()) {
            case 1794: {
                SpeakerDevice speakerDevice = LiveMeetManager.getInstance().getAudioManagerHelper();
                if (speakerDevice != null) {
                    speakerDevice.addCallback(audioStateListener);
                    speakerDevice.notifyRouteListeners();
                }

                if (view != null) {
                    view.hideAudioLoading();
                    view.setAudioMuteIcon(true);
                }
                break;
            }
            case 1795: {
                SpeakerDevice speakerDevice = LiveMeetManager.getInstance().getAudioManagerHelper();
                if (speakerDevice != null) {
                    speakerDevice.removeCallback(audioStateListener);
                    // The listener is called directly with all flags false because, once removed,
                    // it receives no further route change that would reset the speaker controls.
                    audioStateListener.onAudioRouteChanged(false, false, false);
                }

                if (view != null) {
                    view.hideAudioLoading();
                    MeetError error = (MeetError) event.payload;
                    view.showAudioError(error);
                    view.setAudioMuteIcon(false);
                }
                break;
            }
            case 1798:  {
                if (view != null) {
                    view.setMuteAllState(true);
                }
                break;
            }
            case 1799: {
                if (view != null) {
                    view.setMuteAllState(false);
                }
                break;
            }
            case 1800: {
                if (view != null) {
                    view.showAudioLoading();
                }
                break;
            }
            case 1803: {
                if (view != null) {
                    view.showVideoLoading();
                }
                break;
            }
            case 1804: {
                if (view != null) {
                    view.hideVideoLoading();
                }
                break;
            }
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.RecordingEvent event) {
        // Type 1281 carries the new recording status as the event value. It is cast without a
        // check, so posters must send a RecordingStatusEnum.
        if (event.getType() == 1281) {
            if (view != null) {
                view.setRecordingState((MeetRecordingEvents.RecordingStatusEnum) event.getValue());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.UserValueEvent event) {
        switch (event.getType()) {
            case 1025: {
                // Counts joined rosters including hosts. The count feeds both the group-mode
                // switch and the auto-recording rule below.
                int joinedCount = countJoinedParticipants(true);
                if (callSession != null) {
                    SessionRoster roster = event.user;
                    // A peer counts as waiting only when the event's roster is someone else still
                    // at WAIT_FOR_RESPONSE.
                    boolean peerWaiting = !roster.isMyself() && roster.getStatus() == SessionRoster.Status.WAIT_FOR_RESPONSE;
                    // Because && binds tighter than ||, this reads as joinedCount > 2, or a
                    // waiting peer together with more than two call participants. For example,
                    // with 2 joined, a waiting peer and 3 call participants, the view switches to
                    // group mode.
                    if (view != null && (joinedCount > 2 || peerWaiting && getCallParticipantCount() > 2)) {
                        view.switchToGroupMode();
                    }
                    // onPeerJoined fires only for another user reaching JOINED, compared by user
                    // id against the session's current user.
                    if (view != null && event.user.getStatus() == SessionRoster.Status.JOINED
                            && !SessionManager.getInstance().getCurrentUser().getUserId().equals(event.user.getUserId())) {
                        view.onPeerJoined();
                    }
                }
                // Auto-recording starts only for the host, when nothing is recording yet, the
                // feature is on and at least two rosters are joined. For example, the host plus
                // one joined attendee gives a count of 2, and the session is set to STARTED.
                if (LiveMeetManager.getInstance().isHost()
                        && LiveMeetManager.getInstance().getRecordingStatus() == MeetRecordingEvents.RecordingStatusEnum.None
                        && MeetFeatureConfig.isAutoRecordingEnabled() && joinedCount >= 2) {
                    LiveMeetManager.getInstance().setSessionState(SessionApi.SessionState.STARTED);
                }
                break;
            }
            case 1026: {
                // Type 1026 matters only for the own roster. The audio state is set from the
                // roster's host flag, the same rule isAudioActive applies.
                SessionRoster roster = event.user;
                if (roster.isMyself()) {
                    if (view != null) {
                        view.setAudioState(roster.isHost());
                        view.setSelfParticipant(roster);
                    }
                }
                break;
            }
            case 1028:
                // Type 1028 pushes the manager's current roster, but only while a meet is in
                // progress.
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    view.setCurrentRoster(LiveMeetManager.getInstance().getCurrentRoster());
                }
                break;
            case 1030:
                // Type 1030 joins video unless the app is in the background. Failures are logged,
                // and only error code 1285 is shown to the user, with a quit-and-rejoin message.
                if (foreground.isInBackground()) {
                    return;
                }
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError meetError) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}",
                                meetError.getErrorCode(), meetError.getMessage());
                        if (1285 == meetError.getErrorCode() && view != null) {
                            view.showVideoError(meetError.getErrorCode(),
                                    ApplicationDelegate.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
                break;
            case 1031:
                LiveMeetManager.getInstance().quitVideo();
                break;
            case 1032:
                // Type 1032 carries the lock flag. The break inside the if keeps the unlocked call
                // from also running, and a null or false value shows the unlocked state.
                if (view != null) {
                    if (Boolean.TRUE.equals(event.value)) {
                        view.showLockedState();
                        break;
                    }
                    view.showUnlockedState();
                }
                break;
            case 1033:
                // Type 1033 grants or revokes privilege. With no view attached, neither the view
                // update nor the matching handler runs.
                if (view != null) {
                    if (Boolean.TRUE.equals(event.value)) {
                        view.onPrivilegeGranted();
                        handlePrivilegeGranted();
                        break;
                    }
                    view.onPrivilegeRevoked();
                    handlePrivilegeRevoked();
                }
                break;
            case 1034:
                // Type 1034 passes the current host flag, re-read from the manager, and only while
                // a meet is in progress.
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    view.onHostChanged(LiveMeetManager.getInstance().isHost());
                }
                break;
            case 1035: {
                if (view != null) {
                    view.onMeetInfoUpdated();
                }
                break;
            }
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusHelper.QuadEvent event) {
        // Maps share and video events to view calls. Type 519 prompts to join only while a meet is
        // running and the screen share is not yet joined. Types 523 and 527 unpack typed fields
        // from the event without checks, 529 forwards the payload as a MeetError, and 530 hides
        // the floating view before announcing the restart.
        switch (event.getType()) {
            case 514:
                if (view != null) {
                    view.onShareStarted();
                }
                break;
            case 517: {
                if (view != null) {
                    view.onFileShareStarted();
                }
                break;
            }
            case 518: {
                if (view != null) {
                    view.onShareEnded();
                }
                break;
            }
            case 519: {
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()
                        && !LiveMeetManager.getInstance().isScreenShareJoined()) {
                    view.showJoinMeetPrompt();
                }
                break;
            }
            case 520: {
                if (view != null) {
                    view.onSharingStopped();
                }
                break;
            }
            case 521: {
                if (view != null) {
                    view.onPresenterChanged();
                }
                break;
            }
            case 522: {
                if (view != null) {
                    view.onShareViewChanged();
                }
                break;
            }
            case 523: {
                if (view != null) {
                    view.onVideoViewChanged((RectF) event.first, (ElementType2) event.second, (Boolean) event.third);
                }
                break;
            }
            case 524: {
                if (view != null) {
                    view.onVideoRotated();
                }
                break;
            }
            case 527: {
                if (view != null) {
                    view.onAnnotationChanged((Boolean) event.first, (RectF) event.second);
                }
                break;
            }
            case 528: {
                if (view != null) {
                    view.showSharedPage();
                }
                break;
            }
            case 529: {
                if (view != null) {
                    view.showVideoStartError((MeetError) event.payload);
                }
                break;
            }
            case 530:
                if (view != null) {
                    view.hideFloatingView();
                    view.onShareRestarted();
                }
                break;

            case 531:
                if (view != null) {
                    view.showFileShareError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPresenterCreated(Void result) {
        // Registering first lets events posted from now on reach this presenter, and sticky
        // Selection2 events are delivered at once. teamsMonitor is created here and attachView
        // uses it without a null check, so this method must run before attachView.
        EventBusHelper.register(this);

        foreground = Foreground.get();

        binderPresenter = new FileImportInteractorImpl();
        // The board is read once here. If it is null the import interactor stays unbound and only
        // an error is logged.
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            binderPresenter.setBoard(LiveMeetManager.getInstance().getBinderObject());
        } else {
            Log.e(TAG, "binderObject is null!");
        }

        teamsSubscribed = SessionManager.getInstance().getCurrentUser().hasTeams();
        
        teamsMonitor = new BinderInteractorImpl();
    }

    @Override
    public void attachView(MeetView meetView) {
        // The view is stored first because the peer-display helpers called next use it without
        // checking for null.
        this.view = meetView;
        
        Log.i(TAG, "onViewCreate()");

        boolean isAudioCall = isAudioCall();
        boolean isPbx = isPbxCall();

        // Only one of the two call types can match, since each is an instanceof test on the same
        // session. Either match implies callSession is non-null, so reading its state below cannot
        // fail for that reason.
        if (isAudioCall || isPbx) {
            if (isAudioCall) {
                showPeerInfoForMXAudio();
            } else if (isPbx) {
                showPeerInfoForPBX();
            }

            view.setCallState(callSession.getState());
        }

        // Pushes the full meeting state to a freshly attached view. When no meet is running, the
        // view only gets the not-in-meet state.
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            String meetUrl = LiveMeetManager.getInstance().getSessionId();
            view.setMeetTitle(meetUrl);

            MeetRecordingEvents.RecordingStatusEnum status = LiveMeetManager.getInstance().getRecordingStatus();
            view.setRecordingState(status);
            view.setAudioState(isAudioActive());
            SessionRoster participant = getSelfParticipant();
            view.setSelfParticipant(participant);
            // Unlike the badge event handler, a rejected badge here is only printed, and the
            // stored count is kept.
            try {
                view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
            } catch (MeetView.MeetViewException e) {
                e.printStackTrace();
            }

            Board board = LiveMeetManager.getInstance().getBinderObject();
            if (board != null && board.getOwner() != null) {
                view.setOrgId(board.getOwner().getUniqueId());
            }

            view.setMeetUrl(LiveMeetManager.getInstance().getMeetUrl());
            view.setVideoOrAudioEnabled(isVideoOrAudioEnabled());
            // Starts as not joined, and only the branches below that find the screen share joined,
            // or that finish joining the file share, set it to true.
            view.setMeetJoined(false);
            // Screen share takes precedence over file share, which takes precedence over the chat
            // check. If the screen share is running but not joined and not hidden, the view
            // prompts to join when a provider already exists, or otherwise joins silently. A
            // joined screen share only marks the meet joined.
            if (isSharingScreen()) {
                if (!isInMeet()) {
                    if (!LiveMeetManager.getInstance().isScreenShareHidden()) {
                        if (LiveMeetManager.getInstance().getScreenShareProvider() != null) {
                            view.showJoinMeetPrompt();
                        } else {
                            // join the running screen share in the background
                            LiveMeetManager.getInstance().joinScreenShare(new MeetCallback<Void>() {
                                @Override
                                public void onError(MeetError meetError) {
                                    if (view == null) {
                                        return;
                                    }
                                    // Only error code 520 is surfaced as a toast. Other join
                                    // failures are silent.
                                    if (520 == meetError.getErrorCode()) {
                                        view.showToast(ApplicationDelegate.getString(R.string.There_Are_No_Active_Screen_Share_Sessions_To_Join));
                                    }
                                }

                                @Override
                                public void onSuccess(Void voidResult) {
                                }
                            });
                        }
                    }
                } else {
                    view.setMeetJoined(true);
                }
            } else if (isFileSharing()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                // Joining the file share is attempted without user confirmation. Failures are
                // ignored, and success announces the share and updates the joined flag from the
                // screen-share state.
                LiveMeetManager.getInstance().joinFileShare(new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError meetError) {
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.onFileShareStarted();
                            view.setMeetJoined(isInMeet());
                        }
                    }
                });
            } else {
                // When chat is enabled, an existing QuaraRa provider means the shared page can be
                // shown directly. Otherwise the join is started with a null callback, so its
                // outcome is not reported here.
                if (isChatEnabledOrSharing()) {
                    if (LiveMeetManager.getInstance().getQuaraRaProvider() != null) {
                    view.showSharedPage();
                    } else {
                        // join the running co-browse in the background
                        LiveMeetManager.getInstance().joinQuaraRa(null);
                    }
                }
            }

            // The route listener is attached only while the own roster is active, so users with no
            // active audio do not get speaker updates.
            if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isActive()) {
                SpeakerDevice speakerDevice = LiveMeetManager.getInstance().getAudioManagerHelper();
                if (speakerDevice != null) {
                    speakerDevice.addCallback(audioStateListener);
                    speakerDevice.notifyRouteListeners();
                }
            }
        } else {
            view.showNotInMeet();
        }

        // Most callbacks only forward to BinderCallbackLogs. onUpToDate is the one that acts,
        // refetching the team list.
        teamsMonitor.setBinderCallbacks(new BinderService.BinderEventListener() {

            @Override
            public void onMembersCreated(List members) {
                BinderCallbackLogs.onBinderMembersCreated(this, members);
            }

            @Override
            public void onBinderUpdated() {
                BinderCallbackLogs.onBinderUpdated(this);
            }

            @Override
            public void onItemUpdated(BinderService.ItemState itemState) {
                BinderCallbackLogs.onUserEnterBinder(this, itemState);
            }

            @Override
            public void onItemsRemoved(List members) {
                BinderCallbackLogs.onBinderMembersDeleted(this, members);
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                BinderCallbackLogs.onBinderLoadFailed(this, errorCode, errorMessage);
            }

            @Override
            public void onUpToDateFailed(int errorCode, String errorMessage) {
                BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, errorMessage);
            }

            @Override
            public void onMemberTyping(BoardUserGroup member, long timeout) {
                BinderCallbackLogs.onBinderMemberTyping(this, member, timeout);
            }

            @Override
            public void onUpToDate(boolean success) {
                // Runs on each up-to-date report regardless of the success flag, so the team list
                // is rebuilt every time the binder syncs.
                if (teamsSubscribed) {
                    // fetch the teams once the binder is up to date
                    LiveMeetPresenter.this.subscribeTeams();
                }
            }

            @Override
            public void onBinderLoaded() {
                BinderCallbackLogs.onBinderLoadSuccess(this, false);
            }

            @Override
            public void onSyncStarted() {
                BinderCallbackLogs.onBinderRSVPUpdated(this);
            }

            @Override
            public void onSyncFinished() {
                BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMessage);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogs.onBinderThumbnailUpdated(this);
            }

            @Override
            public void onItemsAdded(List members) {
                BinderCallbackLogs.onBinderMembersUpdated(this, members);
            }

            @Override
            public void onPermissionChanged(int permission) {
                Log.d(TAG, "onPermissionChanged: permission={}", permission);
            }

            @Override
            public void onBinderDeleted() {
                BinderCallbackLogs.onBinderDeleted(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogs.onBinderSessionsUpdated(this);
            }
        });

        if (teamsSubscribed) {
            // Membership changes are listened for only when the user has teams, matching the fetch
            // condition in onUpToDate.
            teamsMonitor.registerMemberListener(this);
        }

        EntityBase binderObj = LiveMeetManager.getInstance().getBinderObject();
        if (binderObj != null) {
            // The empty callbacks mean the fetch result is not used here. Its effect reaches this
            // class through the listener set above, such as onUpToDate.
            teamsMonitor.fetchBinderById(binderObj.getBinderId(), new ResultCallback2<SyncState>() {
                @Override
                public void onResult(SyncState result) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
    }

    /**
     * The list is cleared synchronously and refilled when the async fetch returns, so getTeams
     * returns an empty list in between. A failed fetch or a null result leaves it empty.
     */
    private void subscribeTeams() {
        teams.clear();

        teamsMonitor.fetchSubscribers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                if (result != null) {
                    teams.addAll(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onMembersAdded(List<BoardUserGroup> membersAdded) {
        // Adds to and removes from the same list getTeams exposes. removeAll matches by equals,
        // and added members are appended even if already present.
        teams.addAll(membersAdded);
    }

    @Override
    public void onMembersRemoved(List<BoardUserGroup> membersRemoved) {
        teams.removeAll(membersRemoved);
    }

    @Override
    public void onMembersUpdated(List<BoardUserGroup> bizMembers) {
    }

    @Override
    public List<BoardUserGroup> getTeams() {
        return teams;
    }

    @Override
    public List getPageElements(BinderPage page) {
        // Hands this presenter to the provider, which can use its binder data to load the page's
        // elements.
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        EventBus.getDefault().removeStickyEvent(Selection2.class);
        EventBusHelper.unregister(this);

        SpeakerDevice speakerDevice = LiveMeetManager.getInstance().getAudioManagerHelper();
        if (speakerDevice != null) {
            speakerDevice.removeCallback(audioStateListener);
        }

        if (teamsMonitor != null) {
            teamsMonitor.disconnect();
            teamsMonitor = null;
        }
    }

    @Override
    public void onViewDestroy() {
        Log.i(TAG, "onViewDestroy()");
        // Only the view reference is dropped. The bus subscription and binder monitor stay live
        // until cleanup, and events arriving meanwhile are absorbed by the null checks.
        this.view = null;
    }

    public void inviteContacts(List<ContactInfo> contacts) {
        // A null list does nothing. Each contact with a non-empty subtitle is added to
        // pendingInviteEmails, and the list keeps growing across calls. The invite message is
        // formatted with the meet URL.
        if (contacts != null) {
            for (ContactInfo info : contacts) {
                if (!TextUtils.isEmpty(info.getSubtitle())) {
                    pendingInviteEmails.add(info.getSubtitle());
                }
            }

            Invitees request = buildInviteRequest(contacts);
            String message = ApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_, LiveMeetManager.getInstance().getMeetUrl());
            LiveMeetManager.getInstance().inviteToMeetFromOptions(request, message, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError meetError) {
                    // The shared error handler runs even with no view attached, so that part of
                    // error handling happens either way.
                    ErrorHandler.handleError(meetError.getErrorCode());
                    if (view != null) {
                        view.showInviteError(meetError.getErrorCode(), meetError.getMessage());
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.onInviteSent();
                    }
                    // instanceof also returns false for a null session, so resume runs only for a
                    // BaseCall session after a successful invite.
                    if (callSession instanceof BaseCall) {
                        ((BaseCall) callSession).onResume();
                    }
                }
            });
        }
    }

    /**
     * Each contact lands in one list, chosen by the type of its item: User gives a user id,
     * UserTeam a group id, LocalContact a phone number, and anything else its email when
     * non-empty. For example, a user, a team and an email-only contact give one entry in each of
     * userIds, groupIds and emails. A null list returns an Invitees whose lists were never set.
     */
    private Invitees buildInviteRequest(List<ContactInfo> contacts) {
        Invitees invitees = new Invitees();
        if (contacts == null) {
            return invitees;
        }
        List<String> emails = new ArrayList<String>();
        List<String> userIds = new ArrayList<String>();
        List<String> groupIds = new ArrayList<String>();
        List<String> phoneNumbers = new ArrayList<String>();

        invitees.setEmails(emails);
        invitees.setUserIds(userIds);
        invitees.setGroupIds(groupIds);
        invitees.setPhoneNumbers(phoneNumbers);

        for (ContactInfo contact : contacts) {
            Object obj = contact.getItem();
            if (obj instanceof User) {
                userIds.add(((User) obj).getUserId());
            } else if (obj instanceof UserTeam) {
                groupIds.add(((UserTeam) obj).getGroupId());
            } else if (obj instanceof LocalContact) {
                phoneNumbers.add(((LocalContact) obj).getPhoneNum());
            } else {
                if (!StringUtils.isEmpty(contact.getEmail())) {
                    emails.add(contact.getEmail());
                }
            }
        }
        
        return invitees;
    }

    private void endMeetInternal() {
        // Captured before leaving so the success callback compares against the meet that was left.
        final String meetID = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeet(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                }
                // Called on both paths right after hiding the floating view. The error path then
                // also shows the end error.
                MeetConfigState.getSessionHelper();
                if (view != null) {
                    view.showEndError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
                MeetConfigState.getSessionHelper();
                // Only when the meet left is the user's personal meet room, matched against the
                // settings' session key, is the room unsubscribed and fetched again. The fetched
                // board replaces the stored meet room, and a fetch error is ignored.
                if (SessionManager.getInstance().getSettings() != null
                        && meetID != null && meetID.equals(SessionManager.getInstance().getSettings().getMeetSessionKey())) {
                    SessionManager.getInstance().unsubscribePersonalMeetRoom(meetID);
                    SessionManager.getInstance().fetchMeetRoom(meetID, new ResultCallback2<Board>() {
                        @Override
                        public void onResult(Board board) {
                            SessionManager.getInstance().setMeetRoom(board);
                        }

                        @Override
                        public void onError(int i, String s) {
                        }
                    });
                }
            }
        });
    }

    private void copyFileToBinder(Payload payload) {
        Bundle extras = payload.getExtras();
        // Acts only when the extras say action_module 1 and a meeting binder exists. The entity
        // must be a BinderFileVO, or nothing happens.
        if (extras != null && extras.getInt("action_module") == 1) {
            Board board = LiveMeetManager.getInstance().getBinderObject();
            if (board == null) {
                return;
            }
            Object entity = ParcelUtils.unwrap(extras.getParcelable("entity"));
            if (entity instanceof BinderFileVO) {
                // The copy is described by item and object id alone. No other file fields are
                // carried over.
                File2 file = new File2();
                EntityVO fileVO = (BinderFileVO) entity;
                file.setItemId(fileVO.getItemId());
                file.setObjectId(fileVO.getObjectId());
                BinderFolderVO targetFolder = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                Folder folder = (targetFolder != null) ? targetFolder.toBinderFolder() : null;
                if (view != null) {
                    view.ensureFloatView();
                }
                UserBinder binder = (UserBinder) payload.getData();
                // A new service is built for each copy and bound to the meeting board before
                // reorderFiles moves the single file into the target binder and the optional
                // folder.
                BinderFileFolderService fileService = new BinderFileFolderInteractorImpl();
                fileService.subscribe(board, null, null);
                fileService.reorderFiles(Arrays.asList(new File2[]{file}), binder, folder, new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> result) {
                        if (view != null) {
                            view.onSaveSuccess();
                            view.hideFloatingView();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.showFileError(errorCode, errorMessage);
                            view.hideFloatingView();
                        }
                    }
                });
            }
        }
    }

    private void uploadScreenshot(Payload payload) {
        Bundle extras = payload.getExtras();
        // Acts only for action_module 1. The target board is rebuilt from the binder's board id
        // alone, and the image and thumbnail paths come from the extras.
        if (extras != null && extras.getInt("action_module") == 1) {
            UserBinder binder = (UserBinder) payload.getData();
            Board board = new Board();
            board.setObjectId(binder.getBoardId());

            String imagePath = payload.getExtras().getString("screen_bmp_path");
            String thumbnailPath = payload.getExtras().getString("screen_bmp_thumb_path");

            BinderFolderVO targetFolder = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
            Folder folder = (targetFolder != null) ? targetFolder.toBinderFolder(): null;

            if (view != null) {
                view.ensureFloatView();
            }

            // The size pair is raw, so its members are cast to Integer. The image path is passed
            // twice to createImageFile, and the upload succeeds or fails with the floating view
            // hidden either way.
            Pair imageSize = BitmapUtil.getImageSize(imagePath);
            ChatMessageInteractor task = new FileImportInteractorImpl();
            task.setBoard(board);
            task.createImageFile(null, folder, imagePath, null, ((Integer) imageSize.first).intValue(),
                    ((Integer) imageSize.second).intValue(), thumbnailPath,
                    imagePath, false, null, new ResultCallback2<File2>() {
                @Override
                public void onResult(File2 file) {
                    if (view != null) {
                        view.onSaveSuccess();
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showFileError(errorCode, errorMessage);
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    private void saveMeetToBinder(final UserBinder binder, final Folder folder) {
        List<File2> files;
        Board board;
        // Files and board are read only while a meet is running. Otherwise both stay null and the
        // method returns without any view callback, as it also does for an empty file list or a
        // missing board.
        if (LiveMeetManager.isMeetInProgress()) {
            files = LiveMeetManager.getInstance().getMeetFiles();
            board = LiveMeetManager.getInstance().getBinderObject();
        } else {
            files = null;
            board = null;
        }
        if (files != null && !files.isEmpty() && board != null) {
            if (view != null) {
                view.onSaveStarted();
            }
            // Built before the branch so both paths copy with the same copier, already bound to
            // the meeting board.
            final CopyFilesTask task = new CopyFilesTask(board, files, binder);
            // When folders can be created, a folder named after the meet topic is first created
            // inside the chosen folder in the target binder, and files are copied into it.
            // Otherwise they go straight into the chosen folder, which may be null.
            if (MepCoreManager.getInstance().getBoardManager().canCreateFolder()) {
                Log.d(TAG, "saveMeetToBinder: #can_create_folder enabled.");
                BinderFileFolderService folderService = new BinderFileFolderInteractorImpl();
                Board targetBoard = new Board();
                targetBoard.setObjectId(binder.getBoardId());
                folderService.subscribe(targetBoard, null, null);
                folderService.createFolder(LiveMeetManager.getInstance().getMeetTopic(), folder, new ResultCallback2<Folder>() {
                    @Override
                    public void onResult(final Folder createdFolder) {
                        // Copying starts only after the folder exists, and the success report
                        // names the created folder rather than the parent.
                        task.copyFiles(createdFolder, new ResultCallback2<List<File2>>() {
                            @Override
                            public void onResult(List<File2> result) {
                                Log.i(TAG, "copyFiles: success");
                                if (view != null) {
                                    view.onSavedToBinder(binder, createdFolder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, errorMessage);
                                if (view != null) {
                                    view.onSaveFailed();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.onSaveFailed();
                        }
                    }
                });
            } else {
                Log.d(TAG, "saveMeetToBinder: #can_create_folder disabled.");
                task.copyFiles(folder, new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> result) {
                        Log.i(TAG, "copyFiles: success");
                        if (view != null) {
                            view.onSavedToBinder(binder, folder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, errorMessage);
                        if (view != null) {
                            view.onSaveFailed();
                        }
                    }
                });
            }
        }
    }

    private void showPeerInfoForMXAudio() {
        CallController session = this.callSession;
        if (session == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }

        // The peer is cast to ParcelableUser without a check. The user's location value is shown
        // as the name right away, and then fetchName fills in name and initials asynchronously.
        // Without a peer, both name and info are cleared.
        Peer peer = session.getPeer();
        if (peer != null) {
            final User user = ((ParcelableUser) peer).getUser();
            final String displayName = user.getLocation();
            if (!StringUtils.isEmpty(displayName)) {
                view.showPeerName(displayName);
            } else {
                view.showPeerName(null);
            }
            peer.fetchName(new Callback<String>() {
                @Override
                public void onSuccess(String result) {
                    if(view != null){
                        view.showPeerInfo(result, UserNames.getUserInitials(user));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(view != null){
                        view.showPeerInfo(null, UserNames.getUserInitials(user));
                    }
                }
            });
            // Presence is queried only for the host before the call connects. It is shown only
            // when the status is not 100, the user is not scheduled, a call is active and at most
            // two rosters exist.
            if (this.callSession.getState() != CallState.CONNECTED && LiveMeetManager.getInstance().isHost()) {
                MepCoreManager.getInstance().getOrgManager().queryPresence(user, new ResultCallback2<PresenceInteractor.PresenceData>() {

                    @Override
                    public void onResult(PresenceInteractor.PresenceData result) {
                        List<MeetParticipant> participants = LiveMeetManager.getInstance().getAllRosters();
                        if (result.status != 100 && !result.isScheduled() && view != null
                                && LiveMeetManager.getInstance().hasActiveCall() && participants != null
                                && participants.size() <= 2) {
                            view.showPeerPresence(displayName, result);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            }
        } else {
            view.showPeerName(null);
            view.showPeerInfo(null, null);
        }
    }

    private void showPeerInfoForPBX() {
        CallController session = this.callSession;
        if (session == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }
        // The session is cast to MeetCall, which attachView guarantees by calling this only for
        // PBX calls. A missing call object logs and leaves the view unchanged.
        Call call = ((MeetCall) session).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }
        final String peerName = call.getDisplayName();
        // A named call shows its name at once. An unnamed call clears the name and looks the
        // number up online, while fetchName still runs in both cases.
        if (!StringUtils.isEmpty(peerName)) {
            view.showPeerName(peerName);
        } else {
            view.showPeerName(null);
            searchOnline(call.getPhoneNumber());
        }
        call.fetchName(new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    // Initials come from the name captured before the fetch, which may be empty,
                    // not from the fetched result.
                    view.showPeerInfo(result, UserNames.buildInitials(peerName, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showPeerInfo(null, UserNames.buildInitials(peerName, ""));
                }
            }
        });
    }

    /**
     * An empty number skips the search. Each user found is checked against its phone, work and
     * mobile numbers with PhoneNumberUtils.compare, which tolerates formatting differences, and
     * the return stops at the first match, so only one peer is fetched.
     */
    private void searchOnline(final String phoneNumber) {
        if (!StringUtils.isEmpty(phoneNumber)) {
            Log.i(TAG, "searchOnline(), search from server.");
            UserSearchManager.getInstance().searchUsers(phoneNumber, new ResultCallback2<List<User>>() {
                @Override
                public void onResult(List<User> result) {
                    Log.i(TAG, "searchOnline(), completed.");
                    if (result != null) {
                        Iterator<User> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            User user = iterator.next();
                            if (PhoneNumberUtils.compare(user.getPhoneNumber(), phoneNumber)
                                    || PhoneNumberUtils.compare(user.getWorkPhone(), phoneNumber)
                                    || PhoneNumberUtils.compare(user.getMobilePhone(), phoneNumber)) {
                                PeerManager.getInstance().fetchPeer(user.getUserId(), new Callback<Peer>() {
                                    @Override
                                    public void onSuccess(Peer peer) {
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMessage);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Counts only SessionRoster entries in JOINED state, and drops hosts when includeHosts is
     * false. For example, a joined host, a joined attendee and a waiting attendee count as 2 with
     * hosts and 1 without. A null roster list gives 0.
     */
    private int countJoinedParticipants(boolean includeHosts) {
        List<MeetParticipant> participants = LiveMeetManager.getInstance().getAllRosters();
        int count = 0;
        if (participants != null) {
            for (MeetParticipant participant : participants) {
                if (participant instanceof SessionRoster && (includeHosts || !((SessionRoster) participant).isHost())
                        && ((SessionRoster) participant).getStatus() == SessionRoster.Status.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns 0 when the session, its call info or the participant list is missing, so callers can
     * compare the count without null checks.
     */
    private int getCallParticipantCount() {
        CallController session = callSession;
        if (session != null) {
            CallSession callInfo = session.getSession();
            if (callInfo != null) {
                List<CallParticipant> participants = callInfo.getParticipants();
                if (participants != null) {
                    return participants.size();
                }
            }
        }
        return 0;
    }

    private void handlePrivilegeGranted() {
    }

    private void handlePrivilegeRevoked() {
    }

    @Override
    public boolean isVideoOrAudioEnabled() {
        final MepCoreManager mep = MepCoreManager.getInstance();

        // Each capability pairs a board-level attendee setting with a feature flag: video with
        // screen sharing, audio with file sharing, and chat alone.
        boolean videoCanChat = mep.getBoardManager().isVideoForAttendeesEnabled() && MeetFeatureConfig.canShareScreen();
        boolean audioCanChat = mep.getBoardManager().isAudioForAttendeesEnabled() && MeetFeatureConfig.canShareFile();
        boolean canChat = MeetFeatureConfig.canUseChat();

        // At least one capability must hold, and there must also be a voice recording or a joined
        // screen share. For example, chat allowed with no voice recording and no joined screen
        // share gives false.
        boolean result = (videoCanChat || audioCanChat || canChat) && (LiveMeetManager.getInstance().hasVoiceRecording() || isInMeet());
        return result;
    }

    @Override
    public boolean isChatEnabledOrSharing() {
        return LiveMeetManager.getInstance().isChatEnabled();
    }

    @Override
    public boolean isAudioActive() {
        // Returns the host flag, so callers treat audio as active exactly when this user is host.
        return LiveMeetManager.getInstance().isHost();
    }

    @Override
    public boolean isFileSharing() {
        return LiveMeetManager.getInstance().isFileSharing();
    }

    @Override
    public boolean isMeetLocked() {
        return LiveMeetManager.getInstance().isMeetLocked();
    }

    @Override
    public boolean isSharingScreen() {
        return LiveMeetManager.getInstance().isSharingScreen();
    }

    @Override
    public boolean isInMeet() {
        // Being in the meet is judged only by whether the screen share has been joined.
        return LiveMeetManager.getInstance().isScreenShareJoined();
    }

    @Override
    public boolean isAudioMuted() {
        return LiveMeetManager.getInstance().isAudioMuted();
    }

    @Override
    public boolean isAudioOrVideoStarted() {
        MeetParticipant me = LiveMeetManager.getInstance().getMyRoster();
        // A missing roster counts as not started. Otherwise any audio status other than None, or
        // any video status other than NotIn, counts as started.
        return me != null && (me.getAudioStatus() != MeetParticipant.AudioMuteState.None
                || me.getVideoStatus() != MeetParticipant.VideoStatus.NotIn);
    }

    @Override
    public boolean isVideoSupported() {
        boolean result = false;
        // With no board manager, this flag defaults to true, so only the other checks can turn
        // video off.
        boolean isEnableLockBoard = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().isMeetVideoEnabled() : true;
        boolean hasTagDisableVideo = false;
        Board binderObject = LiveMeetManager.getInstance().getBinderObject();
        if (binderObject != null) {
            List<BoardTag> tagList = binderObject.getTags();
            if (tagList != null) {
                for (BoardTag tag : tagList) {
                    // Video is disabled by a tag keyed API_disable_video whose value is exactly
                    // "1". Any other value, or a missing tag, leaves it enabled.
                    if (tag != null && "API_disable_video".equals(tag.getKey())
                            && tag.getValue().equals("1")) {
                        hasTagDisableVideo = true;
                    }
                }
            }
        }
        Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", hasTagDisableVideo);
        // All of these must hold: video is on in config, the board flag allows it, no disabling
        // tag, and the user is host or attendee video is allowed. For example, an attendee on a
        // board with the tag gets false even if attendee video is allowed.
        result = MeetFeatureConfig.hasVideoEnabled() && isEnableLockBoard && !hasTagDisableVideo && (isAudioActive() || MeetFeatureConfig.canAttendeeVideo());
        return result;
    }

    @Override
    public SessionRoster getSelfParticipant() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    @Override
    public String getBinderId() {
        EntityBase base = LiveMeetManager.getInstance().getBinderObject();
        if (base != null) {
            // Null when there is no meeting binder, which the file-share event relies on to
            // compare binder ids.
            return base.getBinderId();
        }
        return null;
    }

    @Override
    public UserBinder getBinder() {
        Board binder = LiveMeetManager.getInstance().getBinderObject();
        return binder != null ? binder.getUserBinder() : null;
    }

    @Override
    public void muteMyself() {
        Log.i(TAG, "muteMyself()");
        // With an audio provider, the mute is applied through it with no callback. Otherwise a
        // mute request for the own roster goes through mutePeers, and the floating view is shown
        // until either outcome.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.ensureFloatView();
            }
            List<MeetParticipant> participants = new ArrayList<MeetParticipant>();
            participants.add(getSelfParticipant());
            LiveMeetManager.getInstance().mutePeers(participants, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    @Override
    public void unmuteMyself() {
        Log.i(TAG, "unmuteMyself()");
        // Mirrors muteMyself, using unmute on the provider or unmutePeers for the own roster.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.ensureFloatView();
            }
            List<MeetParticipant> participants = new ArrayList<MeetParticipant>();
            participants.add(getSelfParticipant());
            LiveMeetManager.getInstance().unmutePeers(participants, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    @Override
    public void muteAll() {
        Log.i(TAG, "muteAll()");
        // Only a success or failure message is shown. The mute-all state itself reaches the view
        // through audio events 1798 and 1799.
        LiveMeetManager.getInstance().muteAll(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.showMessage(R.string.Failed_to_Mute);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showMessage(R.string.Muted_Successfully);
                }
            }
        });
    }

    @Override
    public void setSpeakerOn(boolean enabled) {
        // Does nothing when the manager has no audio helper.
        SpeakerDevice speakerDevice = LiveMeetManager.getInstance().getAudioManagerHelper();
        if (speakerDevice != null) {
            speakerDevice.forceSpeakerOn(enabled);
        }
    }

    @Override
    public void sendDtmf(String numbers) {
        // Only the first character is sent. For example, "12" sends only '1', and an empty string
        // or a missing session sends nothing.
        if (callSession != null && !StringUtils.isEmpty(numbers)) {
            callSession.sendDtmf(numbers.charAt(0));
        }
    }

    @Override
    public void joinAudioConf(final boolean isMuteAtFirstTime) {
        Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", LiveMeetManager.getInstance().useSaveFlag);
        // There are three paths. Join muted if the manager says to (the preview's microphone was
        // turned off). On the first non-host join, read mute-on-entry from the meet and force mute
        // if it is set. Otherwise use the caller's flag.
        if (LiveMeetManager.getInstance().shouldJoinAudio()) {
            this.joinAudio(true);
        } else if (!LiveMeetManager.getInstance().useSaveFlag && !LiveMeetManager.getInstance().getMyRoster().isHost()) {
            // Set before the async query, so any later call skips this branch and uses the
            // caller's flag directly.
            LiveMeetManager.getInstance().useSaveFlag = true;
            // Tablets read mute-on-entry from the retrieved meet binder, and other devices from
            // the meet object cast to MeetInfo. In both cases mute-on-entry can only force muting,
            // and a failed query falls back to the caller's flag.
            if (DeviceHelper.isTablet()) {
                LiveMeetManager.getInstance().retrieveMeetBinder(LiveMeetManager.getInstance().getMeetId(), true, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder result) {
                        Log.i(TAG, "queryMeet: onCompleted");
                        boolean muteAtFirst = isMuteAtFirstTime;
                        if (new MeetInfo(result).isMuteOnEntry()) {
                            muteAtFirst = true;
                        }
                        joinAudio(muteAtFirst);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, errorMessage);
                        joinAudio(isMuteAtFirstTime);
                    }
                });
            } else {
                LiveMeetManager.getInstance().getMeetObject(new ResultCallback2<CallHost>() {
                    @Override
                    public void onResult(CallHost result) {
                        Log.i(TAG, "getMeetObj: onCompleted");
                        boolean muteAtFirst = isMuteAtFirstTime;
                        if (((MeetInfo) result).isMuteOnEntry()) {
                            muteAtFirst = true;
                        }
                        joinAudio(muteAtFirst);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, errorMessage);
                        joinAudio(isMuteAtFirstTime);
                    }
                });
            }
        } else {
            this.joinAudio(isMuteAtFirstTime);
        }
    }

    private void joinAudio(boolean isMuted) {
        // The loading indicator shown here is cleared on both outcomes, and a failure also shows
        // the join error.
        Log.i(TAG, "joinAudio: isMuted = {}", isMuted);
        if (view != null) {
            view.showAudioLoading();
        }
        LiveMeetManager.getInstance().joinAudioWithVoip(isMuted, true, new LiveMeetManager.AudioCallback() {

            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.hideAudioLoading();
                    view.showJoinAudioError(meetError);
                }
            }

            @Override
            public void onCompleted() {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }
        });
    }

    @Override
    public void leaveMeet() {
        // Does nothing, and shows no floating view, when no meet is running. Otherwise the session
        // hangs up when present, or the meet is left directly.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        if (callSession != null) {
            endCall();
        } else {
            endMeetInternal();
        }
    }

    @Override
    public void endCall() {
        Log.i(TAG, "endCall: begin");

        if (callSession != null) {
            // The outcome is only logged, so any view change after hangup must come from call or
            // meet events.
            callSession.hangup(new Callback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMessage);
                }
            });
        }
        Log.i(TAG, "endCall: end");
    }

    private boolean isPbxCall() {
        // Used to choose the PBX peer display in attachView.
        return callSession instanceof MeetCall;
    }

    private boolean isAudioCall() {
        // Used to choose the peer-call display in attachView.
        return callSession instanceof MeetPeerCall;
    }

    @Override
    public void shareFile(String filePath) {
        // An empty path shows a toast and returns before the floating view is shown.
        if (TextUtils.isEmpty(filePath)) {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareWithFilePath(filePath, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "onFailed: error={}", meetError);

                if (view != null) {
                    view.hideFloatingView();
                    // Error 775 shows the file-limit error and then also the generic error, unlike
                    // sendFilesToMeet, where 775 replaces it.
                    if (meetError.getErrorCode() == 775) {
                        view.showFileLimitError();
                    }
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void shareFileFromUri(Uri filePath) {
        Log.d(TAG, "startShareFile() uri={}", filePath);
        // A null URI shows a toast and returns before the floating view is shown.
        if (filePath == null) {
            if (view != null) {
                view.showToast("The file uri is empty!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareWithUri(filePath, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "startShareFile() onFailed: error={}", meetError);

                if (view != null) {
                    view.hideFloatingView();
                    if (meetError.getErrorCode() == 775) {
                        view.showFileLimitError();
                    }
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void shareLocalFile(ImageProcessor.ImageInfo imageInfo, String title) {
        // The processed image's output path, size, preview path and extras are passed with the
        // title to startShareGeoLocation.
        if (imageInfo == null) {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareGeoLocation(
                imageInfo.outputPath,
                title,
                imageInfo.width,
                imageInfo.height,
                imageInfo.previewPath,
                imageInfo.extras,
                new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError meetError) {
                        if (view != null) {
                            view.hideFloatingView();
                            view.showError(meetError.getErrorCode(), meetError.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.hideFloatingView();
                        }
                    }
                }
        );
    }

    @Override
    public void shareContentFile(ImageProcessor.VideoInfo videoInfo) {
        // Rejects both a missing info object and one without a URI before showing the floating
        // view.
        if (videoInfo == null || videoInfo.uri == null) {
            if (view != null) {
                view.showToast("The file uri is empty!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareVideoFile(videoInfo, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void shareLocalFileWithName(String filePath, String title) {
        // An empty path shows a toast and stops before the floating view or the share start.
        if (TextUtils.isEmpty(filePath)) {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareLocalFile(filePath, title, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void shareAgentFiles(EntityNode agent, TreeEntity files) {
        // Either argument missing shows a failure toast and starts nothing.
        if (agent == null || files == null) {
            if (view != null) {
                view.showToast("Share Agent Files Failed!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareAgentFiles(agent, files, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void startScreenShare() {
        // Uses the audio loading indicator as the progress display and clears it on either
        // outcome.
        if (view != null) {
            view.showAudioLoading();
        }

        LiveMeetManager.getInstance().startScreenShare(new MeetCallback<Void>() {
            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }
        });
    }

    @Override
    public void stopSharing(boolean isFileSharing) {
        if (!LiveMeetManager.getInstance().isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        // The flag chooses which share to quit. Quitting a file share reports error 519 with a
        // not-host toast and announces sharing stopped on success, while quitting a screen share
        // announces the share ended.
        if (isFileSharing) {
            LiveMeetManager.getInstance().quitFileShare(new MeetCallback<Void>() {

                @Override
                public void onError(MeetError meetError) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}", meetError.getErrorCode(), meetError.getMessage());
                    if (view != null) {
                        view.hideFloatingView();
                        if (519 == meetError.getErrorCode()) {
                            view.showToast(ApplicationDelegate.getString(R.string.You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host));
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.onSharingStopped();
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().quitScreenShare(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + meetError);
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.onShareEnded();
                    }
                }
            });
        }
    }

    @Override
    public void stopAllSharing(final MeetCallback<Void> callback) {

        if (view != null) {
            view.ensureFloatView();
        }
        // The view is updated before the optional caller callback in both outcomes, and success
        // passes null to the caller.
        LiveMeetManager.getInstance().forceEndShareByHost(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                }

                if (callback != null) {
                    callback.onError(meetError);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                    view.onSharingStopped();
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }

            }
        });
    }

    @Override
    public void forceEndScreenShare(final MeetCallback<Void> callback) {
        if (view != null) {
            view.ensureFloatView();
        }

        // Same pattern as stopAllSharing, but it ends only the screen share, and success announces
        // the share ended.
        LiveMeetManager.getInstance().forceEndScreenShare(new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + meetError);
                if (view != null) {
                    view.hideFloatingView();
                }

                if (callback != null) {
                    callback.onError(meetError);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                    view.onShareEnded();
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void restartMeet() {

        if (view != null) {
            view.ensureFloatView();
        }

        // On success the view is told the meet restarted, with the value 2 passed as is.
        LiveMeetManager.getInstance().restartMeet(new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                    view.onMeetRestarted(2);
                }
            }
        });
    }

    @Override
    public void startWhiteboard(String filePath) {
        if (view != null) {
            view.ensureFloatView();
        }

        // Any failure shows the error after hiding the floating view.
        LiveMeetManager.getInstance().startShareWhiteBoard(filePath, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "startWhiteBoard failed, error code = {}", error.getErrorCode());

                if (view != null) {
                    view.hideFloatingView();
                    view.showError(error.getErrorCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                    // The session announces only shares others start (MeetSessionProvider.onShareAdded).
                    view.onFileShareStarted();
                }
            }
        });
    }

    @Override
    public void forceEndQuaraRa(final MeetCallback<Void> callback) {
        if (view != null) {
            view.ensureFloatView();
        }

        // The floating view is hidden before the optional caller callback runs. Success forwards
        // null and errors forward the MeetError unchanged.
        LiveMeetManager.getInstance().forceEndQuaraRa(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "forceEndQuaraRa error=" + meetError);
                if (view != null) {
                    view.hideFloatingView();
                }

                if (callback != null) {
                    callback.onError(meetError);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void resumeVideo() {
        // With video on but no provider, the video is rejoined, and only error 1285 is shown. With
        // video off, the provider is dropped unless a screen share is running. Any other
        // combination does nothing.
        if (LiveMeetManager.getInstance().isVideoOn()) {
            if (!LiveMeetManager.getInstance().hasVideoProvider()) {
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError meetError) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}",
                                meetError.getErrorCode(), meetError.getMessage());
                        if (1285 == meetError.getErrorCode() && view != null) {
                            view.showVideoError(meetError.getErrorCode(),
                                    ApplicationDelegate.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
            }
        } else if (!LiveMeetManager.getInstance().isScreenSharing()
                && LiveMeetManager.getInstance().hasVideoProvider()) {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    @Override
    public void stopVideo() {
        // With video on, only the camera is turned off and errors are logged. Otherwise the video
        // session is quit.
        if (LiveMeetManager.getInstance().isVideoOn()) {
            LiveMeetManager.getInstance().turnOffCamera(new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}",
                            meetError.getErrorCode(), meetError.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    @Override
    public void stopQuaraRa() {
        // Does nothing when no meet is running. Failures are only logged, and the floating view is
        // hidden either way.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().quitQuaraRa(new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", meetError.getErrorCode(), meetError.getMessage());
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void pauseRecording() {
        // Sets the session state directly, with no check of the current recording state.
        LiveMeetManager.getInstance().setSessionState(SessionApi.SessionState.PAUSED);
    }

    @Override
    public boolean isRecordingAvailable() {
        // Recording counts as available when either telephony or VoIP is enabled.
        boolean result = MeetFeatureConfig.canUseTelephony() ||
                MeetFeatureConfig.hasVoipEnabled();
        return result;
    }

    @Override
    public SessionApi.SessionState getPlaybackState() {
        return LiveMeetManager.getInstance().getRecordingSessionState();
    }

    @Override
    public void toggleRecording() {
        // PAUSED goes to RESUMED, and STARTED is left as is. Any other state, RESUMED included, is
        // set to STARTED.
        SessionApi.SessionState state = getPlaybackState();
        if (state == SessionApi.SessionState.PAUSED) {
            LiveMeetManager.getInstance().setSessionState(SessionApi.SessionState.RESUMED);
        } else if (state != SessionApi.SessionState.STARTED) {
            LiveMeetManager.getInstance().setSessionState(SessionApi.SessionState.STARTED);
        }
    }

    @Override
    public void startRecording(Object activity) {
        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startMeetRecording(activity, new MeetCallback<Void>() {

            @Override
            public void onError(MeetError meetError) {
                Log.e(TAG, "onFailed: error={}", meetError);
                if (view != null) {
                    view.hideFloatingView();
                }
                // Error codes 518 and 514 also mark recording unavailable on the view. Other
                // errors only hide the floating view.
                if (518 == meetError.getErrorCode() || 514 == meetError.getErrorCode()) {
                    if (view != null) {
                        view.onRecordingUnavailable();
                    }
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "onCompleted");
                if (view != null) {
                    view.hideFloatingView();
                    view.onRecordingStarted();
                }
            }
        });
    }

    @Override
    public void clearChatBadge() {
        // The stored count is cleared first, so it is reset even if the view then rejects the zero
        // badge.
        LiveMeetManager.getInstance().clearChatCount();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (MeetView.MeetViewException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void selectCamera(int index) {
        LiveMeetManager.getInstance().selectCamera(index, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                // Only error 1283 is reported, as a no-camera toast. Other errors and success are
                // silent.
                if (1283 == meetError.getErrorCode() && view != null) {
                    view.showToast(ApplicationDelegate.getString(R.string.There_Is_No_Connected_Camera));
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
            }
        });
    }

    @Override
    public void sendFilesToMeet(String meetId, List<File2> files) {
        // A null or empty list shows a toast and shares nothing. On success the view is told a
        // file share started.
        if (files != null && !files.isEmpty()) {
            if (view != null) {
                view.ensureFloatView();
            }
            
            LiveMeetManager.getInstance().startShareBinderFiles(meetId, files, new MeetCallback<Void>() {

                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideFloatingView();
                        // Here 775 shows only the file-limit error, while every other code shows
                        // the generic error.
                        if (meetError.getErrorCode() == 775) {
                            view.showFileLimitError();
                        } else {
                            view.showError(meetError.getErrorCode(),meetError.getMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.onFileShareStarted();
                    }
                }
            });
        } else {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
        }
    }

    @Override
    public void unlockMeet() {
        // The result is only logged.
        LiveMeetManager.getInstance().unlockMeet(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void lockMeet() {
        // The result is only logged.
        LiveMeetManager.getInstance().lockMeet(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void uploadFile(final String filePath, final String fileName) {
        // An empty path shows a toast and returns early. The file name is passed as the share
        // title.
        if (TextUtils.isEmpty(filePath)) {
            if (view != null) {
                view.showToast("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().startShareFileWithTitle(filePath, fileName, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(meetError.getErrorCode(), meetError.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }
}
