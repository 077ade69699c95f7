/*
 * Declares the calls a meet screen must implement to show the meeting's state, grouped by the
 * section comments below. Apart from the nested exception, it holds no behaviour. Most calls carry
 * plain values, and most error calls receive either a MeetError or an error code with a message.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import app.binder.PresenceInteractor;
import app.call3.CallState;
import app.image.Stopwatch;
import app.mvp.MxView;
import app.model.Folder;
import app.model.SessionRoster;
import app.model.UserBinder;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRecordingEvents;

import app.config.ElementType2;

/**
 * The view side of the meet screen (LiveMeetPresenter tells it what happens in the meeting); it
 * also receives Stopwatch ticks for the timer display.
 */
public interface MeetView extends MxView, Stopwatch.OnTickListener {
    // the meeting

    void setMeetTitle(String title);

    void setMeetUrl(String url);

    void setOrgId(String orgId);

    void setMeetJoined(boolean joined);

    void onMeetInfoUpdated();

    void onMeetEnded();

    void onMeetRestarted(int reason);

    void showNotInMeet();

    void showJoinMeetPrompt();

    /**
     * Lock state is reported through two separate calls rather than a single flag.
     */
    void showLockedState();

    void showUnlockedState();

    void onHostChanged(boolean isHost);

    void onPrivilegeGranted();

    void onPrivilegeRevoked();

    void onConnectionLost();

    void onConnectionRestored();

    void switchToGroupMode();

    // participants and the call

    void setSelfParticipant(SessionRoster participant);

    void setCurrentRoster(SessionRoster roster);

    void onActiveSpeakerChanged(String participantId, String displayName);

    void onPeerJoined();

    void setCallState(CallState state);

    void showPeerName(String displayName);

    /** The peer's name as the directory knows it (null: unknown) and the initials for its avatar. */
    void showPeerInfo(String displayName, String initials);

    void showPeerPresence(String displayName, PresenceInteractor.PresenceData presence);

    void onInviteSent();

    // audio and video

    void setAudioState(boolean active);

    void setAudioMuteIcon(boolean joined);

    void setHostMuted(boolean muted);

    void setMuteAllState(boolean mutedAll);

    void showAudioLoading();

    void hideAudioLoading();

    /**
     * Audio failures arrive as a MeetError, and joining audio has its own error call, separate
     * from other audio errors.
     */
    void showAudioError(MeetError error);

    void showJoinAudioError(MeetError error);

    void onSpeakerChanged(boolean active, boolean bluetoothOff, boolean wiredOff);

    void setVideoOrAudioEnabled(boolean enabled);

    void showVideoLoading();

    void hideVideoLoading();

    /**
     * Video errors arrive as a code and a message, except for start failures, which arrive as a
     * MeetError.
     */
    void showVideoError(int errorCode, String message);

    void showVideoStartError(MeetError error);

    void onVideoToggled();

    void onVideoRotated();

    /**
     * visible is a boxed Boolean, so implementations must allow null; the same holds for
     * annotating in onAnnotationChanged.
     */
    void onVideoViewChanged(RectF rect, ElementType2 elementType, Boolean visible);

    // sharing

    void onShareStarted();

    void onFileShareStarted();

    void onShareEnded();

    void onSharingStopped();

    void onShareRestarted();

    void onShareViewChanged();

    void onPresenterChanged();

    void showSharedPage();

    void onAnnotationChanged(Boolean annotating, RectF rect);

    void showFileShareError();

    void showFileError(int errorCode, String message);

    void showFileLimitError();

    // recording and saving the meeting's files

    void setRecordingState(MeetRecordingEvents.RecordingStatusEnum recordingStatus);

    void onRecordingStarted();

    void onRecordingUnavailable();

    void onSaveStarted();

    void onSaveSuccess();

    void onSaveFailed();

    void onSavedToBinder(UserBinder binder, Folder folder);

    void showBinderError();

    // chat and messages

    void setChatBadge(int count) throws MeetViewException;

    void showMessage(int messageRes);

    /**
     * These three error calls take the same code-and-message pair.
     */
    void showError(int errorCode, String message);

    void showEndError(int errorCode, String message);

    void showInviteError(int errorCode, String message);

    /**
     * A checked exception that holds only a message. setChatBadge declares it, so every caller of
     * that method must catch it or rethrow it.
     */
    class MeetViewException extends Exception {

        public MeetViewException(String detailMessage) {
            super(detailMessage);
        }
    }
}
