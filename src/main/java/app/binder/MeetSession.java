package app.binder;

import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.SessionOptions;
import app.model.SessionRoster;
import app.model.UserBinder;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import api.Remote.ApiClient;
import meet.session.SessionApi;

import java.util.List;
import java.util.Map;

/**
 * A meeting session's state, participants, pages and controls, with asynchronous results delivered
 * through callbacks.
 */
public interface MeetSession {

    public interface ControlListener {
        void onClosed();

        void onError();

        void onInit();

        void onMessage(String message);

        void onProgress(long progress);

        void onReady();

        void onRefresh();

        void onStart();

        void onStateChanged(int state);

        void onStop();
    }

    public interface ParticipantListener {
        void onSessionClosed();

        void onSessionReady();

        void onUserJoined(MeetParticipant participant);

        void onUserLeft(MeetParticipant participant);

        void onUserUpdated(MeetParticipant participant);
    }

    public interface RosterListener {
        void onPageAdded(File2 file);

        void onPageChanged(File2 file);

        void onPageRemoved(File2 file);

        void onPageSelected(File2 file);

        void onPagesLoaded(List<BinderPage> pages);

        void onPagesUpdated(List<BinderPage> pages);
    }

    public interface ResultListener {
        void query(String key, ToggleListener toggleListener);
    }

    public interface ShareListener {
        void onShareAdded(MeetRecordingEvents.Event event);

        void onShareRemoved(MeetRecordingEvents.Event event);
    }

    public interface ToggleListener {
        void onComplete(boolean result);
    }

    void addConnectionListener(ShareListener shareListener);

    void addDocumentListener(ResultListener resultListener);

    void addPageListener(RosterListener rosterListener);

    void checkLockStatus(ResultCallback2<Boolean> callback);

    void checkRecordingStatus(ResultCallback2<Boolean> callback);

    /**
     * connect takes the client used for the session together with the control and participant
     * listeners.
     */
    void connect(ApiClient client, ControlListener controlListener, ParticipantListener participantListener);

    void createSession(String topic, String agenda, String startTime, String endTime, ResultCallback2<String> callback);

    void disconnect();

    void endSession(ResultCallback2<Void> callback);

    BinderPage getCurrentPage();

    BinderPage getDefaultPage();

    String getExportFileUri();

    void getInviteLink(ResultCallback2<String> callback);

    MeetParticipant getHost();

    MeetParticipant getLocalUser();

    MeetParticipant getPresenter();

    List<File2> getRecentFiles();

    List<EntityBase> getRecentEntities();

    String getSessionId();

    SessionRoster getSessionInfo();

    String getSessionKey();

    int getSessionStatus();

    BinderPage getSettings(String pageId);

    UserBinder getSettings();

    String getTitle();

    MeetParticipant getUserById(long userId);

    MeetParticipant getUserByName(String name);

    List<MeetParticipant> getUsers();

    void inviteUsers(List<File2> files, ResultCallback2<Void> callback);

    boolean isAudioMuted();

    boolean isAudioOn();

    boolean isConnected();

    boolean isCreator();

    boolean isEnded();

    boolean isHost();

    boolean isLocked();

    boolean isPresenting();

    boolean isReconnecting();

    boolean isScreenSharing();

    boolean isSharing();

    boolean isStarted();

    boolean isVideoOn();

    void loadParticipants(ResultCallback2<List<EntityBase>> callback);

    void removePageListener(RosterListener rosterListener);

    void removeUser(String userId, ResultCallback2<Void> callback);

    void requestControl(ResultCallback2<Boolean> callback);

    void revokePresenter(MeetParticipant participant, ResultCallback2<Boolean> callback);

    void sendMessage(SessionApi.SessionConfig sessionConfig, ResultCallback2<String> callback);

    void setAudioMuted(boolean muted, ResultCallback2<Boolean> callback);

    /**
     * Replaces the single result listener, not adding a second one.
     */
    void setListener(ResultCallback resultCallback);

    void setLocked(boolean locked);

    void setPresenter(MeetParticipant participant, ResultCallback2<Boolean> callback);

    void startSession(ResultCallback2<Void> callback);

    void stopSession(ResultCallback2<Void> callback);

    void syncVideoStatus(String pageId, int status, long timestamp, ResultCallback2<Void> callback);

    void unlockSession(ResultCallback2<Void> callback);

    void updateExportOptions(String type, String key);

    /**
     * The five lists, the map and the value are passed on in this order, and callers must keep
     * that order.
     */
    void updateSettings(List<String> list, List<String> list2, List<String> list3, List<String> list4, List<String> list5, Map<String, List<String>> map, String value, ResultCallback2<Void> callback);

    void saveSessionOptions(SessionOptions sessionOptions, ResultCallback2<Void> callback);
}
