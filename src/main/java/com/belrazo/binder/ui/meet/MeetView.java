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
 * The view side of the meet screen; it also receives Stopwatch ticks for the timer display.
 */
public interface MeetView extends MxView, Stopwatch.OnTickListener {
    void showTitle(String title);

    void showAudioControls();

    void hideAudioControls();

    void setMuted(final boolean muted);

    void setVideoOn(final boolean videoOn);

    void showShareMenu();

    void hideShareMenu();

    void onSessionEnded();

    void onPresenceUpdated(String memberId, PresenceInteractor.PresenceData presence);

    void showRecordingIndicator();

    void hideRecordingIndicator();

    void showReconnecting();

    void hideReconnecting();

    void showMessage(String text);

    void onCallStateChanged(CallState state);

    void setChatEnabled(boolean enabled);

    void showEndDialog();

    void showAnnotation(RectF caption, ElementType2 annotation, boolean muted);

    void onMeetError(MeetError error);

    void onParticipantUpdated(SessionRoster roster);

    void onRosterChanged(SessionRoster roster);

    void showDialog(String title, String message);

    void onWarningError(MeetError error);

    void onLeft();

    void onMeetStarted();

    void onVideoStarted();

    void onSharing();

    void setScreenShareEnabled(boolean enable);

    void showLoading();

    void hideLoading();

    void onShareError(int error, String message);

    void onJoinFailed(MeetError error);

    void setProgress(int progress);

    void onDestroyed();

    void setToolbarState(boolean videoEnable, boolean record);

    void setBadgeVisible(boolean visible);

    void dismissAll();

    void showNotification();

    void hideNotification();

    void setRegion(boolean split, RectF rect);

    void setLoadingVisible(boolean visible);

    void onReconnected();

    void showSwitchCamera();

    void hideSwitchCamera();

    void onFinished();

    void onRestarted();

    void onPaused();

    void setControlsState(boolean controlsVisible, boolean screenShareSupported, boolean audioCustomized);

    void refresh();

    void showParticipants();

    void setOrientation(int orientation);

    void showHostControls();

    void hideHostControls();

    void showError(int error, String message);

    void setCameraEnabled(boolean enable);

    void showWarning(int code, String message);

    void onWarning(int code, String message);

    void onResumed();

    void setAvatar(String avatar);

    void setOrgId(String orgId);

    /**
     * Implementations may throw MeetViewException rather than set the badge, so callers have to
     * handle it.
     */
    void setChatBadge(int badgeValue) throws MeetViewException;

    void setRecordingState(MeetRecordingEvents.RecordingStatusEnum recordingStatus);

    void onError(int errorCode, String errorMsg);

    void hideChat();

    void showChat();

    void hideParticipants();

    void hideFullscreen();

    void onFolderSelected(UserBinder selected, Folder selectedFolder);

    /**
     * The checked exception used by setChatBadge.
     */
    class MeetViewException extends Exception {

        public MeetViewException(String detailMessage) {
            super(detailMessage);
        }
    }
}
