/*
 * Declares what the app can do with one live meeting: set it up, start, join, switch to, end or
 * leave it, lock it, and manage hosts, presenters and invitations. It also exposes the meeting's
 * roster, sharing state, files, pages and recording. Results of actions come back through
 * ResultCallback2, while ongoing changes arrive through the nested listeners. The control and
 * participant listeners go to init, a single share listener is set, and page listeners are added
 * and removed.
 */
package app.binder;

import app.model.BinderPage;
import app.model.Board;
import app.model.EntityBase;
import app.model.File2;
import app.model.SessionRoster;
import app.model.UserBinder;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import api.Remote.ApiClient;
import meet.session.SessionApi;

import java.util.List;
import java.util.Map;

public interface MeetSession {

    /** Session-wide events. */
    public interface ControlListener {
        void onSessionReady(String sessionKey);

        void onSessionEnded();

        void onSessionExpired();

        void onSessionUpdated();

        void onSessionLockStateChanged();

        void onSessionTimeElapsed(long timeInSeconds);

        void onRecordStateChanged(int status);

        void onDisconnected();

        void onReconnected();

        void onReconnectingTimeout();
    }

    /** Roster events. */
    public interface ParticipantListener {
        void onUserJoined(MeetParticipant participant);

        void onUserLeft(MeetParticipant participant);

        void onUserUpdated(MeetParticipant participant);

        void onHostChanged();

        void onPresenterChanged();
    }

    /** Shared files and pages of the session. */
    public interface PageListener {
        void onFileAdded(File2 file);

        void onFileUpdated(File2 file);

        void onFileDeleted(File2 file);

        void onFileConvertFailed(File2 file);

        void onPagesCreated(List<BinderPage> pages);

        void onPagesDeleted(List<BinderPage> pages);
    }

    /** Asked whether the meeting files are to be saved when the session ends. */
    public interface ResultListener {
        void query(String key, ToggleListener toggleListener);
    }

    /**
     * Carries the yes-or-no answer back to whoever issued a ResultListener query.
     */
    public interface ToggleListener {
        void onComplete(boolean result);
    }

    /** A part of the session (chat, audio, video, screen share, file presenting...) starting or stopping. */
    public interface ShareListener {
        void onShareAdded(MeetRecordingEvents.SessionType type);

        void onShareRemoved(MeetRecordingEvents.SessionType type);
    }

    /** Takes the client used for the session together with the control and participant listeners. */
    void init(ApiClient client, ControlListener controlListener, ParticipantListener participantListener);

    void cleanup();

    void startMeet(SessionApi.SessionConfig config, ResultCallback2<String> callback);

    void joinMeet(String meetKey, String rosterName, String rosterEmail, String password, ResultCallback2<String> callback);

    void switchToMeet(ResultCallback2<Void> callback);

    /**
     * endMeet and leaveMeet report a Boolean, while switchToMeet, lockMeet and unlockMeet report
     * only completion.
     */
    void endMeet(ResultCallback2<Boolean> callback);

    void leaveMeet(ResultCallback2<Boolean> callback);

    void lockMeet(ResultCallback2<Void> callback);

    void unlockMeet(ResultCallback2<Void> callback);

    boolean isLocked();

    boolean isCall();

    boolean isConnected();

    boolean isMeetEndPassively();

    String getBinderId();

    String getSessionKey();

    String getTopic();

    Board getBoard();

    UserBinder getUserBoard();

    int getRecordingStatus();

    /**
     * There are two ways to get the recording address: this one through a typed
     * ResultCallback2<String>, and getRecordingUrl below through a plain ResultCallback.
     */
    void fetchRecordingUrl(ResultCallback2<String> callback);

    void getRecordingUrl(ResultCallback listener);

    List<MeetParticipant> getParticipants();

    MeetParticipant getParticipantById(String participantId);

    /**
     * Looks up a participant by a long ssrc, unlike the string id used by getParticipantById.
     */
    MeetParticipant getParticipantBySsrc(long ssrc);

    MeetParticipant getMyRoster();

    MeetParticipant getHostRoster();

    MeetParticipant getPresenter();

    boolean isHost();

    boolean isPresenter();

    /**
     * The five lists, the map and the message are passed on in this order, and callers must keep
     * that order.
     */
    void inviteUsers(List<String> phoneNumList, List<String> emailList, List<String> userList, List<String> uniqueIdList, List<String> teamList, Map<String, List<String>> crossOrgUniqueIdMaps, String customMessage, ResultCallback2<Void> callback);

    /**
     * expelUser takes a SessionRoster, whereas setHostTo and setPresenterTo take a
     * MeetParticipant.
     */
    void expelUser(SessionRoster roster, ResultCallback2<Void> callback);

    void setHostTo(MeetParticipant roster, ResultCallback2<Boolean> callback);

    void setPresenterTo(MeetParticipant roster, ResultCallback2<Boolean> callback);

    void reclaimHost(ResultCallback2<Boolean> callback);

    void setPresenterToMe(boolean grabOnIdle, ResultCallback2<Boolean> callback);

    boolean isAudioConnected();

    boolean isScreenSharing();

    boolean isQuaraRaSharing();

    boolean isOtherVideoStarted();

    boolean isChatStarted();

    boolean isFlexible();

    boolean isFileSharing();

    String getShareActorId();

    /**
     * Only one share listener is held through this setter, while page listeners are kept through
     * add and remove.
     */
    void setShareListener(ShareListener listener);

    void addPageListener(PageListener listener);

    void removePageListener(PageListener listener);

    List<File2> getFiles();

    /**
     * Pages come back as EntityBase here and from retrievePages, but as BinderPage from the
     * single-page getters.
     */
    List<EntityBase> getPages();

    BinderPage getSharingPage();

    BinderPage getPageById(String pageId);

    BinderPage getCurrentPage();

    void retrievePages(ResultCallback2<List<EntityBase>> callback);

    void switchToPage(String pageId, ResultCallback2<Void> callback);

    void stopPageSharing(ResultCallback2<Void> callback);

    void deleteFiles(List<File2> files, ResultCallback2<Void> callback);

    /**
     * Takes the same page id, status and timestamp triple that SessionEventSubscriber hands to
     * PageSharingListener.onVideoStatusUpdated.
     */
    void syncVideoStatus(String pageId, int status, long timestamp, ResultCallback2<Void> callback);

    void setSaveMeetFilesListener(ResultListener listener);

    /**
     * Takes a single boolean, the same shape as ToggleListener.onComplete.
     */
    void notifySaveMeetFilesHandler(boolean result);

    void postServerLog(String tag, String message);
}
