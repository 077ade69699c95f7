package com.belrazo.binder.ui.meet;

import android.net.Uri;

import com.belrazo.meetsdk.MeetCallback;

import app.media3.ImageProcessor;
import app.model.BoardUserGroup;
import app.model.EntityNode;
import app.model.File2;
import app.model.SessionRoster;
import app.model.TreeEntity;
import app.model.UserBinder;
import app.mvp.Presenter;
import meet.session.SessionApi;

import java.util.List;

/**
 * The presenter contract for the meet screen, paired with MeetView. Callbacks passed to
 * unmuteAudio, requestPermission and loadParticipants report asynchronously through MeetCallback.
 */
public interface MeetController<T> extends Presenter<MeetView, Void> {
    boolean isPresenting();

    void unmuteAudio(MeetCallback<Void> callback);

    boolean isCameraOn();

    boolean isAudioMuted();

    SessionRoster getLocalRoster();

    boolean isRecording();

    void stopShare();

    void resumeVideo();

    void showFiles(String senderType, List<File2> fileList);

    void hideToolbar();

    void onImageReady(final ImageProcessor.ImageInfo imageInfo, String text);

    void closeChat();

    void setTitle(String title);

    void toggleVideo();

    void bindTreeItem(EntityNode parent, TreeEntity item);

    void startAudio();

    UserBinder getUserBinder();

    void showProgress();

    void hideProgress();

    void onVideoReady(ImageProcessor.VideoInfo videoInfo);

    boolean isTimerRunning();

    void setDisplayInfo(String time, String location);

    void requestPermission(final MeetCallback<Void> callback);

    void refreshView();

    void showCancel();

    SessionApi.SessionState getSessionState();

    void loadParticipants(MeetCallback<Void> callback);

    boolean isScreenSharing();

    void showError(String error);

    boolean isMuted();

    void resetUi();

    void setVideoEnabled(boolean enabled);

    boolean isTeamMeet();

    String getMeetId();

    void setCameraEnabled(boolean enabled);

    List<BoardUserGroup> getGroupMembers();

    void setAudioEnabled(boolean enabled);

    void onUriSelected(Uri uri);

    boolean hasSession();

    boolean isChatOpen();

    boolean isSharing();

    void stopRecordingTimer();

    void setProgress(int shareRequestType);

    void setLabels(String toUrl, String errorMsg);

    void onEvent(Object event);

    void releaseResources();

    void setStatusText(String text);

    void refresh();

    void dismissDialog();
}
