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
import meet.session.SessionApi;

import java.util.List;

/**
 * The presenter contract for the meet screen (LiveMeetPresenter), paired with MeetView: what the
 * screen asks of the meeting (audio, video, sharing, recording, locking, leaving) and what it reads
 * of it. Callbacks passed in report asynchronously through MeetCallback.
 */
public interface MeetController<T extends MeetView> {

    void onPresenterCreated(Void data);

    void attachView(T view);

    void onViewDestroy();

    void cleanup();

    // the meeting

    boolean isInMeet();

    UserBinder getBinder();

    String getBinderId();

    List<BoardUserGroup> getTeams();

    SessionRoster getSelfParticipant();

    boolean isMeetLocked();

    void lockMeet();

    void unlockMeet();

    void leaveMeet();

    void endCall();

    void restartMeet();

    void clearChatBadge();

    boolean isChatEnabledOrSharing();

    // audio and video

    boolean isAudioActive();

    boolean isAudioMuted();

    boolean isAudioOrVideoStarted();

    boolean isVideoOrAudioEnabled();

    boolean isVideoSupported();

    void joinAudioConf(boolean isMuteAtFirstTime);

    void muteMyself();

    void unmuteMyself();

    void muteAll();

    void setSpeakerOn(boolean enabled);

    void sendDtmf(String numbers);

    void resumeVideo();

    void stopVideo();

    void selectCamera(int index);

    // sharing

    boolean isSharingScreen();

    boolean isFileSharing();

    void startScreenShare();

    void stopSharing(boolean isFileSharing);

    void stopAllSharing(MeetCallback<Void> callback);

    void forceEndScreenShare(MeetCallback<Void> callback);

    void forceEndQuaraRa(MeetCallback<Void> callback);

    void stopQuaraRa();

    void startWhiteboard(String filePath);

    void shareFile(String filePath);

    void shareFileFromUri(Uri uri);

    void shareLocalFile(ImageProcessor.ImageInfo imageInfo, String title);

    void shareLocalFileWithName(String filePath, String title);

    void shareContentFile(ImageProcessor.VideoInfo videoInfo);

    void uploadFile(String filePath, String fileName);

    void sendFilesToMeet(String meetId, List<File2> files);

    /** Shares the files of a desktop agent (its folder node and the file entry). */
    void shareAgentFiles(EntityNode agent, TreeEntity files);

    // recording

    boolean isRecordingAvailable();

    SessionApi.SessionState getPlaybackState();

    void startRecording(Object activity);

    void pauseRecording();

    void toggleRecording();
}
