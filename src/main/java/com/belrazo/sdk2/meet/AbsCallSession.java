/*
 * Wraps a MeetSession as a one-to-one call and forwards call actions to the MeetManager singleton,
 * answering each listener with the current mMeetSession. These actions are inviting users, muting,
 * video and the various kinds of content sharing. The session starts in call mode (mIsCall true)
 * and leaves it for good once notifyMeetStarted or switchToMeet runs, and hangup and endIfPeerLeft
 * act on that flag. Meet events arriving at onSubscribeMeetEvent become reconnect states for
 * onEvent, which tracks mIsReconnecting and replays a deferred action after reconnection. A
 * one-shot 90 second timer calls the subclass's onTimeout, and cleanup stops it and releases the
 * session.
 */
package com.belrazo.sdk2.meet;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.ContactName;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.session.SessionCheck;
import com.belrazo.binder.events.prompt.PromptEvent;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.MeetEventHub;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.TimeUtil;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply onTimeout and onSessionEnded, plus the CallSession members not implemented
 * here: getCallState, getMeet and sendDtmfCode.
 */
public abstract class AbsCallSession implements CallSession, com.belrazo.sdk.common.EventListener<MeetSession.ReconnectState> {

    static final String TAG = "AbsCallSession";

    /**
     * In milliseconds; 90000 is the same 90 second delay that startTimer schedules.
     */
    public static final int TIMEOUT = 90000;

    protected MeetSession mMeetSession;

    /**
     * Set true by a RECONNECTING event and false by RECONNECTED, RECONNECT_FAILED,
     * RECONNECT_TIMEOUT or cleanup; while it is true, checkReconnecting defers notifyMeetStarted.
     */
    protected boolean mIsReconnecting;

    protected CallSession.EventListener mEventListener;

    /**
     * Set by hangup once a session exists; while true, endIfPeerLeft returns false without acting.
     */
    protected boolean mIsHangingUp;

    /**
     * This Timer and its TimerTask are created lazily by startTimer and released by stopTimer; a
     * cancelled java.util.Timer cannot schedule again, so stopTimer drops both to null.
     */
    private Timer mTimer;

    private TimerTask mTimerTask;

    /**
     * Cleared when startScreenSharing fails.
     */
    protected boolean mIsScreenSharing;

    // Run once the session has reconnected
    protected Runnable mPendingAction;

    /**
     * True from construction until notifyMeetStarted or switchToMeet sets it false; nothing in
     * this class sets it back to true, and isInCall returns it.
     */
    private boolean mIsCall;

    public AbsCallSession(MeetSession meetSession) {
        this.mMeetSession = meetSession;
        this.mIsCall = true;
    }

    /**
     * Builds one InviteesVO from both User objects and raw id lists and sends it with
     * MeetManager.inviteUsers. Each User adds exactly one identifier: email, then user id, then
     * unique id, and the first non-empty one wins. A User with all three empty adds nothing. For
     * example, a user with an empty email and user id "u1" lands only in the user id list, even if
     * it also has a unique id. Users must be UserImpl instances because each is cast.
     */
    private void inviteUsers(List<User> users, List<String> emails, List<String> userIds, List<String> teamIds, boolean flag, MeetCallback<Void> meetCallback) {
        ArrayList inviteEmails = new ArrayList();
        ArrayList inviteUserIds = new ArrayList();
        ArrayList inviteTeamIds = new ArrayList();
        ArrayList inviteUniqueIds = new ArrayList();
        InviteesVO inviteesVO = new InviteesVO();
        if (users != null) {
            for (User user : users) {
                UserObject userObject = ((UserImpl) user).getUserObject();
                String email = userObject.getEmail();
                String userId = userObject.getUserId();
                String uniqueId = userObject.getUniqueId();
                if (!TextUtils.isEmpty(email)) {
                    inviteEmails.add(email);
                } else if (!TextUtils.isEmpty(userId)) {
                    inviteUserIds.add(userId);
                } else if (!TextUtils.isEmpty(uniqueId)) {
                    inviteUniqueIds.add(uniqueId);
                }
            }
        }
        // Explicit lists are appended after the User-derived entries, so null or empty lists leave
        // the collected values untouched; duplicates are not removed.
        if (emails != null && emails.size() > 0) {
            inviteEmails.addAll(emails);
        }
        if (userIds != null && userIds.size() > 0) {
            inviteUserIds.addAll(userIds);
        }
        if (teamIds != null && teamIds.size() > 0) {
            inviteTeamIds.addAll(teamIds);
        }
        // All four lists are set even when empty, so the invitees object built here never carries
        // a null list.
        inviteesVO.setEmails(inviteEmails);
        inviteesVO.setUserIds(inviteUserIds);
        inviteesVO.setTeamIds(inviteTeamIds);
        inviteesVO.setUniqueIds(inviteUniqueIds);
        MeetManager.getInstance().inviteUsers(inviteesVO, null, meetCallback);
    }

    /**
     * Reuses an existing Timer and TimerTask or creates them. The task is scheduled with a 90 s
     * period, but its first run calls stopTimer, which cancels both, before onTimeout, so the
     * timeout fires at most once per start, on the timer's background thread. Calling this twice
     * without stopTimer in between would reschedule the same TimerTask, which java.util.Timer
     * rejects with IllegalStateException.
     */
    private void startTimer() {
        Log.i(TAG, "startTimer()");
        if (this.mTimer == null) {
            this.mTimer = new Timer("call_session_timer");
        }
        if (this.mTimerTask == null) {
            this.mTimerTask = new TimerTask() {
                @Override // java.util.TimerTask, java.lang.Runnable
                public void run() {
                    // Stopping first clears the fields, so a call to startTimeoutTimer from within
                    // onTimeout creates a fresh Timer and task.
                    AbsCallSession.this.stopTimer();
                    AbsCallSession.this.onTimeout();
                }
            };
        }
        this.mTimer.schedule(this.mTimerTask, 90000L, 90000L);
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void addUsers(List<User> users, final ApiCallback<MeetSession> listener) {
        // Invites the given users and, on success, leaves call mode through switchToMeet before
        // reporting mMeetSession, so a later hangup uses endOrLeaveMeet instead of forceEndMeet.
        // users and listener must be non-null: the size is logged up front and the listener is
        // called without a check.
        Log.i(TAG, "addUsers() called with users size = {}, listener = {}", Integer.valueOf(users.size()), listener);
        inviteUsers(users, null, null, null, false, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "inviteUsers() success.");
                AbsCallSession.this.switchToMeet();
                listener.onCompleted(AbsCallSession.this.mMeetSession);
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
            }
        });
    }

    /**
     * While a reconnect is in progress, replaces mPendingAction with a call to notifyMeetStarted
     * and returns true, so the caller stops and onEvent replays the call on RECONNECTED. Any
     * earlier pending action is overwritten. Otherwise returns false with no side effect.
     */
    protected boolean checkReconnecting() {
        if (!this.mIsReconnecting) {
            return false;
        }
        Log.w(TAG, "checkReconnecting: reconnecting...");
        this.mPendingAction = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AbsCallSession.this.notifyMeetStarted();
            }
        };
        return true;
    }

    /**
     * Stops the timer, cleans up and drops the MeetSession, and clears the reconnect flag.
     * Afterwards hangup completes at once with null, mute does nothing, getPeer returns null and
     * both counts return 0. mPendingAction and mIsCall are left as they are.
     */
    protected void cleanup() {
        stopTimer();
        MeetSession meetSession = this.mMeetSession;
        if (meetSession != null) {
            meetSession.cleanup();
            this.mMeetSession = null;
        }
        this.mIsReconnecting = false;
    }

    /**
     * Counts only participants whose state is JOINED; for example, three participants with two
     * JOINED and one in any other state give 2. Returns 0 without a session or participant list.
     */
    protected int getJoinedParticipantCount() {
        List<MeetParticipant> participants;
        int count = 0;
        if (this.mMeetSession == null) {
            return 0;
        }
        MeetSession meetSession = this.mMeetSession;
        if (meetSession != null && (participants = meetSession.getParticipants()) != null) {
            for (MeetParticipant meetParticipant : participants) {
                if (meetParticipant.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts every participant regardless of state, so the result can exceed
     * getJoinedParticipantCount.
     */
    protected int getParticipantCount() {
        List<MeetParticipant> participants;
        MeetSession meetSession = this.mMeetSession;
        if (meetSession == null) {
            return 0;
        }
        return (meetSession == null || (participants = meetSession.getParticipants()) == null) ? 0 : participants.size();
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public MeetSession getMeetSession() {
        return this.mMeetSession;
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public User getPeer() {
        // Returns the first participant in list order whose session roster exists and is not the
        // local user, wrapped in a new UserImpl. Returns null when there is no session, no list or
        // no such participant. Participants must be MeetParticipantImpl because of the cast.
        if (this.mMeetSession == null) {
            return null;
        }
        List<MeetParticipant> participants = this.mMeetSession.getParticipants();
        if (participants == null) {
            return null;
        }
        for (MeetParticipant meetParticipant : participants) {
            ContactName sessionRoster = ((MeetParticipantImpl) meetParticipant).getSessionRoster();
            if (sessionRoster != null && !sessionRoster.isMyself()) {
                return new UserImpl(sessionRoster);
            }
        }
        return null;
    }

    protected void notifyMeetStarted() {
        // Returns early unless still in call mode and defers itself through checkReconnecting
        // while reconnecting. Otherwise it clears any pending action and sets mIsCall false, so
        // every later call returns at the first check.
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", Boolean.valueOf(isInCall()));
        if (!isInCall()) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }
        if (checkReconnecting()) {
            return;
        }
        this.mPendingAction = null;
        this.mIsCall = false;
    }

    protected abstract void onTimeout();

    /**
     * Skips fields that are already null, so repeated calls are harmless; nulling both lets
     * startTimer build new ones.
     */
    private void stopTimer() {
        Log.i(TAG, "stopTimer()");
        Timer timer = this.mTimer;
        if (timer != null) {
            timer.cancel();
            this.mTimer = null;
        }
        TimerTask timerTask = this.mTimerTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.mTimerTask = null;
        }
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void hangup(ApiCallback<String> listener) {
        // Without a session, completes a non-null listener with null at once. Otherwise it marks
        // mIsHangingUp. While still in call mode with exactly two rosters in MeetManager, it calls
        // forceEndMeet. In any other case, for example after switchToMeet or with three rosters,
        // it calls endOrLeaveMeet. The listener may be null.
        Log.i(TAG, "hangup() called with listener = {}", listener);
        if (this.mMeetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (listener != null) {
                listener.onCompleted(null);
                return;
            }
            return;
        }
        this.mIsHangingUp = true;
        if (this.mIsCall && MeetManager.getInstance().getRosters().size() == 2) {
            this.mMeetSession.forceEndMeet(listener);
        } else {
            this.mMeetSession.endOrLeaveMeet(listener);
        }
    }

    // Ends or leaves the call when fewer than two participants have joined
    protected boolean endIfPeerLeft() {
        // Returns false without acting when there is no session, the session has left call mode,
        // two or more participants are JOINED, or a hangup is under way; for example, call mode
        // with one joined participant passes this check.
        if (this.mMeetSession == null || !this.mIsCall || getJoinedParticipantCount() >= 2 || this.mIsHangingUp) {
            return false;
        }
        // When the local user is host of an active meet and SessionCheck allows prompts, passes
        // PromptEvent.create(5001) to the default EventBus through k and returns false without
        // ending or leaving.
        if (MeetManager.getInstance().isHost() && MeetManager.getInstance().isMeetActive() && SessionCheck.isPromptAllowed()) {
            EventBus.getDefault().k(PromptEvent.create(5001));
            return false;
        }
        // In every other case, ends or leaves without a listener and returns true.
        this.mMeetSession.endOrLeaveMeet(null);
        return true;
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public boolean isInCall() {
        return this.mIsCall;
    }

    /**
     * Protected entry point to the private startTimer; the same single-start rule applies.
     */
    protected void startTimeoutTimer() {
        startTimer();
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void mute(boolean mute, ApiCallback<Void> listener) {
        // Forwards to MeetSessionImpl.mute, so the session must be that implementation; with no
        // session it does nothing.
        Log.i(TAG, "mute() called with mute = {}, listener = {}", Boolean.valueOf(mute), listener);
        MeetSession meetSession = this.mMeetSession;
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).mute(mute, listener);
        }
    }

    public void onSubscribeMeetEvent(MeetEventHub.MeetEvent event) {
        // Maps meet event type codes onto the session's handlers: 257 goes to onSessionEnded, 263
        // to 266 become reconnect states passed to onEvent, and any other type is ignored.
        switch (event.getType()) {
            case 257:
                onSessionEnded();
                break;
            case 263:
                onEvent(MeetSession.ReconnectState.RECONNECT_FAILED);
                break;
            case 264:
                onEvent(MeetSession.ReconnectState.RECONNECTED);
                break;
            case 265:
                onEvent(MeetSession.ReconnectState.RECONNECTING);
                break;
            case 266:
                onEvent(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
        }
    }

    public abstract void onSessionEnded();

    @Override // com.belrazo.sdk2.meet.CallSession
    public void setEventListener(CallSession.EventListener listener) {
        // A null listener also runs cleanup, releasing the session and timer. A non-null listener
        // triggers notifyMeetStarted only when more than two participants are JOINED. With two or
        // fewer, it returns right after storing the listener.
        this.mEventListener = listener;
        if (listener == null) {
            cleanup();
        } else {
            if (getJoinedParticipantCount() <= 2) {
                return;
            }
            notifyMeetStarted();
        }
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void startFileSharing(String fileId, final ApiCallback<MeetSession> listener) {
        // The listener must be non-null, since both callbacks call it unchecked. Success reports
        // mMeetSession as it stands when the callback arrives, which is null if cleanup ran
        // meanwhile.
        Log.i(TAG, "startFileSharing() called with path = {}, listener = {}", fileId, listener);
        MeetManager.getInstance().startFileSharing(fileId, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "startFileSharing() success.");
                listener.onCompleted(AbsCallSession.this.mMeetSession);
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startFileSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
            }
        });
    }

    public void startLocationSharing(String address, String googleMapUrl, long timestamp, long fileTime, String fileName, Map<String, String> dataMap, ApiCallback<MeetSession> listener) {
        // All arguments go straight to MeetManager.startLocationSharing; the listener may be null.
        MeetManager.getInstance().startLocationSharing(address, googleMapUrl, timestamp, fileTime, fileName, dataMap, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo error) {
                Log.e(AbsCallSession.TAG, "startLocationSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(error.getErrorCode()), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void startMyVideo(VideoCapture.VideoCaptureSource videoSource, final ApiCallback<MeetSession> listener) {
        // A null source fails at once with onError(0, null). If video is already joined, the local
        // video is turned on directly. Otherwise video is joined first and VideoJoinListener
        // chains the turn-on, so each path ends in one onCompleted or onError. On both
        // non-null-source paths the listener is called without a null check.
        Object sourceType;
        if (videoSource != null) {
            sourceType = Integer.valueOf(videoSource.getType());
        } else {
            sourceType = null;
        }
        Log.i(TAG, "startMyVideo() called with VideoCaptureSource = {}, listener = {}", sourceType, listener);
        if (videoSource == null) {
            if (listener != null) {
                listener.onError(0, null);
            }
        } else if (MeetManager.getInstance().isVideoJoined()) {
            MeetManager.getInstance().turnOnMyVideo(videoSource, new MeetCallback<Void>() {
                @Override // com.belrazo.meetsdk.MeetCallback
                public void onCompleted(Void result) {
                    Log.i(AbsCallSession.TAG, "turnOnMyVideo(), success");
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }

                @Override // com.belrazo.meetsdk.MeetCallback
                public void onFailed(ErrorInfo errorInfo) {
                    Log.e(AbsCallSession.TAG, "turnOnMyVideo(), code={}, message={}", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                    listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            });
        } else {
            MeetManager.getInstance().joinVideo(new VideoJoinListener(this, videoSource, listener));
        }
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void startScreenSharing(final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startScreenSharing() called with listener = {}", listener);
        // On failure, mIsScreenSharing is also cleared; the listener may be null.
        MeetManager.getInstance().startScreenSharing(null, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "startScreenSharing() success");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startScreenSharing() failed with errorCode = {}, errorMessage = {}", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                AbsCallSession.this.mIsScreenSharing = false;
                if (listener != null) {
                    listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            }
        });
    }

    public void startVideoFileSharing(String path, String fileName, long width, long height, String mimeType, String moxoId, long fileSize, ApiCallback<MeetSession> listener) {
        // Forwards path and fileName to MeetManager.startVideoFileSharing; a null listener is
        // tolerated.
        MeetManager.getInstance().startVideoFileSharing(path, fileName, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo error) {
                Log.e(AbsCallSession.TAG, "startVideoFileSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(error.getErrorCode()), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public void startWebNoteSharing(String streamId, String fileName, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebNoteSharing() called with path = {}, fileName = {}", streamId, fileName);
        // With a null listener, success and failure are only logged.
        MeetManager.getInstance().startWebNoteSharing(streamId, fileName, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "startWebNoteSharing() success.");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startWebNoteSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                if (listener != null) {
                    listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            }
        });
    }

    public void startWebUrlSharing(String url, String fileName, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebUrlSharing: url={}, fileName={}", url, fileName);
        // Shares the given url under fileName; a null listener is tolerated.
        MeetManager.getInstance().startWebUrlSharing(url, fileName, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startWebUrlSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                if (listener != null) {
                    listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            }
        });
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void startWhiteboardSharing(final ApiCallback<MeetSession> listener) {
        // The file name is the localized Whiteboard string, an underscore, and the current time as
        // formatted by TimeUtil.getTimeString, so each start gets a time-stamped name.
        String fileName = AppResources.getString(R.string.Whiteboard) + "_" + TimeUtil.getTimeString(AppResources.getContext());
        Log.i(TAG, "startWhiteboardSharing() called with listener = {}, filename = {}", listener, fileName);
        MeetManager.getInstance().startWhiteboardSharing(fileName, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "startWhiteboardSharing() success");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startWhiteboardSharing() failed with errorCode = {}, errorMessage = {}", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                if (listener != null) {
                    listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            }
        });
    }

    @Override // com.belrazo.sdk2.meet.CallSession
    public void switchToMeet() {
        // Leaves call mode for good. Afterwards hangup uses endOrLeaveMeet, endIfPeerLeft returns
        // false and notifyMeetStarted returns early.
        this.mIsCall = false;
    }

    @Override // com.belrazo.sdk.common.EventListener
    public void onEvent(MeetSession.ReconnectState event) {
        // On RECONNECTED the flag is cleared before the pending action runs. This order matters
        // because that action is notifyMeetStarted: with the flag still set, checkReconnecting
        // would just store it again. The action runs once and is then dropped.
        switch (event) {
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                this.mIsReconnecting = false;
                break;
            case RECONNECTED:
                this.mIsReconnecting = false;
                Runnable runnable = this.mPendingAction;
                if (runnable != null) {
                    runnable.run();
                    this.mPendingAction = null;
                    break;
                }
                break;
            case RECONNECTING:
                this.mIsReconnecting = true;
                break;
        }
    }

    // Joins the video first, then turns on the local video
    class VideoJoinListener implements MeetCallback<Void> {
        /**
         * These fields hold what the chained turn-on step needs; the callback must be non-null,
         * since both outcomes call it unchecked.
         */
        final ApiCallback callback;
        final AbsCallSession session;
        final VideoCapture.VideoCaptureSource videoSource;

        VideoJoinListener(AbsCallSession session, VideoCapture.VideoCaptureSource videoCaptureSource, ApiCallback listener) {
            this.session = session;
            this.videoSource = videoCaptureSource;
            this.callback = listener;
        }

        @Override // com.belrazo.meetsdk.MeetCallback
        public void onCompleted(Void result) {
            // Only a successful join leads to turnOnMyVideo, whose outcome goes to
            // VideoTurnOnListener.
            MeetManager.getInstance().turnOnMyVideo(this.videoSource, new VideoTurnOnListener(this));
        }

        @Override // com.belrazo.meetsdk.MeetCallback
        public void onFailed(ErrorInfo errorInfo) {
            Log.e(AbsCallSession.TAG, "joinVideo(), onFailed errorCode={}, errorMessage={}", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
            this.callback.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
        }

        /**
         * Reports the turn-on result to the caller's callback, reading session.mMeetSession at
         * completion time.
         */
        class VideoTurnOnListener implements MeetCallback<Void> {
            final VideoJoinListener joinListener;

            VideoTurnOnListener(VideoJoinListener videoJoinListener) {
                this.joinListener = videoJoinListener;
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "turnOnMyVideo(), success");
                this.joinListener.callback.onCompleted(this.joinListener.session.mMeetSession);
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "turnOnMyVideo(), code={}, message={}", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                this.joinListener.callback.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
            }
        }
    }

    public void addUsers(List<String> emails, List<String> userIds, List<String> teamIds, final ApiCallback<MeetSession> listener) {
        // Same flow as the User-based addUsers but with raw emails, user ids and team ids. All
        // three lists must be non-null, because their sizes are logged before inviteUsers is
        // reached.
        Log.i(TAG, "addUsers() called with emails size = {}, userIds size = {}, teamIds size = {}, listener = {}", Integer.valueOf(emails.size()), Integer.valueOf(userIds.size()), Integer.valueOf(teamIds.size()), listener);
        inviteUsers(null, emails, userIds, teamIds, false, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "inviteUsers() success.");
                AbsCallSession.this.switchToMeet();
                listener.onCompleted(AbsCallSession.this.mMeetSession);
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                listener.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
            }
        });
    }

    public void startDesktopFileSharing(BinderFolder binderFolder, BinderEntity item, Binder binder, final ApiCallback<MeetSession> listener) {
        // Forwards the folder and item to MeetManager.startDesktopFileSharing; the listener may be
        // null.
        MeetManager.getInstance().startDesktopFileSharing(binderFolder, item, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "onCompleted");
                ApiCallback apiCallback = listener;
                if (apiCallback != null) {
                    apiCallback.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(AbsCallSession.TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(errorInfo.getErrorCode()), errorInfo.getErrorMessage());
                ApiCallback apiCallback = listener;
                if (apiCallback != null) {
                    apiCallback.onError(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
            }
        });
    }

    public void startBinderFilesSharing(String binderId, List<BinderFile> binderFiles, final ApiCallback<MeetSession> listener) {
        // Shares the given binder files under binderId; a null listener is tolerated.
        MeetManager.getInstance().startBinderFilesSharing(binderId, binderFiles, new MeetCallback<Void>() {
            @Override // com.belrazo.meetsdk.MeetCallback
            public void onCompleted(Void result) {
                Log.i(AbsCallSession.TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(AbsCallSession.this.mMeetSession);
                }
            }

            @Override // com.belrazo.meetsdk.MeetCallback
            public void onFailed(ErrorInfo error) {
                Log.e(AbsCallSession.TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.", Integer.valueOf(error.getErrorCode()), error.getErrorMessage());
                if (listener != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }
}
