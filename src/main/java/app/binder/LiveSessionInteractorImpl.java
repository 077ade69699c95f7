/*
 * Drives one live meeting session over a JSON request client. A start or join request sets the
 * board id and meet key. Subscriptions for meet events, chat comments, the roster list and the
 * file/page list then keep local maps of participants, files and pages in step and pass changes on
 * to the registered listeners. Most state questions, such as host, presenter, lock and shared
 * page, are read from the client's property store by board id and are not cached here. init must
 * run first, since nearly every method uses the client it stores, and cleanup drops the
 * subscriptions and listeners. A nested policy decides whether diagnostic messages are also posted
 * to the server.
 */
package app.binder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import api.json.JsonWrapper;
import api.Remote.ApiClient;
import api.Remote.ApiClient.ResponseCallback;
import api.Remote.ApiClient.SubscriptionListener;

import app.model.BinderPage;
import app.model.Board;
import app.model.BoardTag;
import app.model.EntityBase;
import app.model.File2;
import app.model.SessionRoster;
import app.model.UserBinder;

import app.events2.Notice;

import meet.session.SessionApi;

import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveSessionInteractorImpl implements MeetSession {
    static final String TAG = "LiveSessionInteractorImpl";

    /**
     * Meet key from the start or join response. While it is empty, endMeet and leaveMeet report
     * success without sending a request.
     */
    private String sessionKey;
    /**
     * Ids of the live roster and page subscriptions. Each is unsubscribed before a replacement is
     * sent and is set to null once cancelled.
     */
    private String rostersRequestId;
    private String pagesRequestId;
    private MeetSession.ControlListener controlListener;
    private MeetSession.ParticipantListener participantListener;
    /**
     * Page listeners are called in insertion order. onPagesDeleted iterates a copy so that a
     * listener can register or unregister during the callback.
     */
    private List<MeetSession.PageListener> pageListeners;
    private MeetSession.ShareListener shareListener;
    private SessionEventSubscriber eventSubscriber;
    /**
     * When a save listener is set, the session end is deferred. The handler created in
     * onSessionEnded waits for notifySaveMeetFilesHandler, and only a true result reports the end.
     * A non-null handler also marks the end as passive.
     */
    private MeetSession.ResultListener saveMeetFilesListener;
    private MeetSession.ToggleListener saveMeetFilesHandler;
    private ApiClient client;
    private String binderId;
    /**
     * Page item id of the active co-browsing share. onDocumentPageChanged sets it while
     * co-browsing, and it is cleared when that same page stops.
     */
    private String quaraRaPageId;
    private Board board;
    /**
     * Request id of the chat comment subscription. init creates it and subscribeChatMessages
     * reuses it.
     */
    private String subscribeRequestId;
    private boolean audioConfStarted;
    private boolean videoConfStarted;
    private boolean screenShareStarted;
    /**
     * Last values computed by checkVideoAudioStatus. They let it report Video and Audio share
     * additions only when a value changes from false to true.
     */
    private boolean audioActive;
    private boolean videoActive;
    /**
     * Set when the first non-empty comment list arrives and never reset, so the Chat share is
     * announced at most once.
     */
    private boolean chatStarted;
    /**
     * Pages and files keyed by id. filesById is a LinkedHashMap, so getFiles returns files in the
     * order they were first put.
     */
    private Map<String, BinderPage> pagesById;
    private Map<String, File2> filesById;
    /**
     * Ordered page list that getPages returns as it is, so callers see later changes.
     * handlePagesResponse rebuilds it and removeOverduePages trims it.
     */
    private final List<EntityBase> pages = new ArrayList<>();
    /**
     * Last non-freeform page seen by isFileSharing. getSharingPage returns it only while it is
     * still in pages.
     */
    private BinderPage sharingPage = null;
    /**
     * Created on the looper of the thread that builds this object. postServerLog posts log sends
     * made off the main thread to it.
     */
    private Handler handler = new Handler();
    private HashMap<String, MeetParticipant> participantsById;
    /**
     * Refreshed on every getMyRoster call.
     */
    private SessionRoster myRoster;
    /**
     * getPresenter reuses it until the presenter roster item id changes. cleanup clears it.
     */
    private MeetParticipant presenterRoster;
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    /**
     * Tracks host, presenter and join position to decide whether server logging is on. A null
     * logEnabled means undecided, and shouldSendLog treats undecided as allowed. Each setter acts
     * only on a real change, and setRosterIndex acts only on its first call.
     */
    private class ServerLogPolicy {
        private boolean host = false;
        private boolean presenter = false;
        private Integer rosterIndex = null;
        private Boolean logEnabled = null;

        void setHost(boolean value) {
            if (this.host != value) {
                this.host = value;
                Log.d(TAG, "ServerLogPolicy, isHost " + value);
                updatePolicy();
            }
        }

        void setPresenter(boolean value) {
            if (this.presenter != value) {
                this.presenter = value;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + value);
                updatePolicy();
            }
        }

        // Once enabled, logging stays on; host and presenter always log, others only below roster index 50.
        void updatePolicy() {
            if (logEnabled != null && logEnabled) {
                return;
            }
            if (host || presenter) {
                applyLogState(true);

            } else if (rosterIndex != null) {
                // Example: index 49 keeps logging on and index 50 turns it off. Before a roster
                // index is known, and while the user is neither host nor presenter, nothing
                // changes.
                applyLogState(rosterIndex < 50);
            }
        }

        /**
         * Only the first index is kept, so later roster snapshots cannot move a participant across
         * the limit.
         */
        void setRosterIndex(int index) {
            if (rosterIndex == null) {
                rosterIndex = index;
                Log.d(TAG, "ServerLogPolicy, roster index is " + index + ", max index is " + 50);
                updatePolicy();
            }
        }

        boolean shouldSendLog() {
            return logEnabled == null || logEnabled;
        }

        private void applyLogState(boolean enabled) {
            // A request goes out only on a real change: the first decision, or a flip from off to
            // on. A flip from on to off cannot reach here, because updatePolicy returns early once
            // logging is enabled.
            if (logEnabled == null || logEnabled != enabled) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (enabled ? "ON" : "OFF"));
                JsonRequest reqMeet = new JsonRequest("RESET_MEET_LOG_SEND_STATUS");
                reqMeet.setRequestId(UUID.randomUUID().toString());
                reqMeet.putData("meet_key", sessionKey);
                // The server flag is inverted: is_stop true turns server logging off.
                reqMeet.putData("is_stop", !enabled);
                Log.d(TAG, "ServerLogPolicy, request={}", reqMeet);
                // The response is only logged, and the local state below is stored without waiting
                // for it.
                client.sendRequest(reqMeet, new ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String s) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            logEnabled = enabled;
        }
    }

    /**
     * Only creates the collections. The client and listeners arrive in init, which must come
     * before any request.
     */
    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        pageListeners = new ArrayList<>();
        participantsById = new HashMap<>();
        filesById = new LinkedHashMap<>();
        pagesById = new HashMap<>();
    }

    /**
     * Asks the client for the board's tags. It reports true when a tag with the call-flag key has
     * the string value true. The value returned is whatever the callback has set by the time
     * sendRequest returns.
     */
    @Override
    public boolean isCall() {
        JsonRequest reqTags = new JsonRequest("RETRIEVE_LIST");
        reqTags.setRequestId(UUID.randomUUID().toString());
        reqTags.setObjectId(binderId);
        reqTags.putData("property", "tags");
        final AtomicBoolean result = new AtomicBoolean(false);
        client.sendRequest(reqTags, new ResponseCallback() {
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.isSuccess()) {
                    JsonWrapper data = resp.getData();
                    if (data != null) {
                        List<JsonWrapper> tagsNodes = data.getObjectList("tags");
                        if (tagsNodes != null) {
                            for (JsonWrapper tagNode : tagsNodes) {
                                BoardTag boardTag = new BoardTag();
                                boardTag.setId(tagNode.getString("id"));
                                boardTag.setObjectId(binderId);
                                if ("API_MXCallFlag".equals(boardTag.getKey()) && Boolean.TRUE.toString().equals(boardTag.getValue())) {
                                    result.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });
        return result.get();
    }

    /**
     * Called for both the comment snapshot and later deltas. The first non-empty list marks chat
     * as started and announces a Chat share, and later lists change nothing.
     */
    private void handleChatComments(JsonWrapper data) {
        List<JsonWrapper> commentsList = data.getObjectList("comments");
        if (!chatStarted && commentsList != null && commentsList.size() != 0) {
            if (shareListener != null) {
                shareListener.onShareAdded(MeetRecordingEvents.SessionType.Chat);
            }
            chatStarted = true;
        }
    }


    /**
     * Resolves the roster item id to a participant id through SessionRoster.lookupId. An unknown
     * participant is wrapped in a new SessionRoster for the listener but is not stored in
     * participantsById. Media state is checked again before the participant listener hears of the
     * update.
     */
    private void onRosterUpdated(String rosterItemId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        String participantId = SessionRoster.lookupId(client, binderId, rosterItemId);
        MeetParticipant participant = (participantsById.get(participantId));
        if (participant != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            participant = new SessionRoster(client, binderId, rosterItemId);
        }
        // getMyRoster can insert the local roster into participantsById as a side effect.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());
        checkVideoAudioStatus();
        if (participantListener != null) {
            participantListener.onUserUpdated(participant);
        }
        postServerLog(TAG, "onRosterUpdated participant=" + participant.getDisplayName() + " participant count=" + participantsById.size());
    }

    /**
     * Each file is removed and every page listener is told before the next file is handled. Files
     * deleted in handlePagesUpdate have already been removed from the map there, so this remove
     * finds nothing for them.
     */
    private void removeFiles(List<File2> files) {
        for (File2 file : files) {
            filesById.remove(file.getId());
            for (MeetSession.PageListener listener : pageListeners) {
                listener.onFileDeleted(file);
            }
        }
    }

    /**
     * Puts each file back so the map holds the same object the listeners receive, then notifies
     * every page listener for each file.
     */
    private void updateFiles(List<File2> files) {
        for (File2 file : files) {
            filesById.put(file.getId(), file);
            for (MeetSession.PageListener listener : pageListeners) {
                listener.onFileUpdated(file);
            }
        }
    }

    /**
     * Stores each added file, replacing any entry with the same id, and fires onFileAdded for each
     * file and listener. An ADD for a known id reuses the stored File2, so listeners may get the
     * same object again.
     */
    private void onFilesAdded(List<File2> files) {
        for (File2 file : files) {
            filesById.put(file.getId(), file);
            for (MeetSession.PageListener listener : pageListeners) {
                listener.onFileAdded(file);
            }
        }
    }

    /**
     * Pages are stored first so removeOverduePages can compare them with the existing freeform
     * pages. That call may remove superseded pages from the argument list, so listeners get only
     * the pages that survive, and no listener is called if none remain.
     */
    private void onPagesCreated(List<BinderPage> pages) {
        int count = pages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + count);
        postServerLog(TAG, "onBinderPagesCreated pages=" + count);
        for (BinderPage page : pages) {
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            pagesById.put(page.getId(), page);
            this.pages.add(page);
        }
        removeOverduePages(pages);
        if (!pages.isEmpty()) {
            for (MeetSession.PageListener listener : pageListeners) {
                listener.onPagesCreated(pages);
            }
        }
    }

    /**
     * Drops each page from both page collections before notifying. Listeners get the whole deleted
     * list in one call.
     */
    private void onPagesDeleted(List<BinderPage> pages) {
        int count = pages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + count);
        postServerLog(TAG, "onBinderPagesDeleted pages=" + count);
        // The copy is taken before the callbacks so that changes to pageListeners do not disturb
        // the loop. The capacity hint is the page count, which only sizes the list.
        List<MeetSession.PageListener> listenersCopy = new ArrayList<>(count);
        listenersCopy.addAll(pageListeners);
        for (BinderPage page : pages) {
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            pagesById.remove(page.getId());
            this.pages.remove(page);
        }

        for (MeetSession.PageListener listener : listenersCopy) {
            listener.onPagesDeleted(pages);
        }
    }

    /**
     * Builds the event subscriber and all its listeners once per subscriber. A second call reuses
     * them and only subscribes again. cleanup sets the subscriber to null, so the first call after
     * cleanup builds a new one.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (eventSubscriber == null) {
            eventSubscriber = new SessionEventSubscriber(client, binderId);
            eventSubscriber.setMeetListener(new SessionEventSubscriber.MeetListener() {
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    // With a save listener, ending takes two steps. The listener is queried with
                    // the meet key and a new handler, and controlListener.onSessionEnded fires
                    // only when notifySaveMeetFilesHandler later passes true to that handler.
                    if (saveMeetFilesListener != null) {
                        saveMeetFilesHandler = new MeetSession.ToggleListener() {
                            public void onComplete(boolean result) {
                                Log.i(TAG, "SaveMeetFilesHandler: result={}", result);
                                if (controlListener != null && result) {
                                    controlListener.onSessionEnded();
                                }
                            }
                        };
                        saveMeetFilesListener.query(getSessionKey(), saveMeetFilesHandler);
                    } else if (controlListener != null) {
                        controlListener.onSessionEnded();
                    }
                }

                public void onLockChanged() {
                    postServerLog(TAG, "onSessionLockStateChange");
                    if (controlListener != null) {
                        controlListener.onSessionLockStateChanged();
                    }
                }

                public void onExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");
                    if (controlListener != null) {
                        controlListener.onSessionExpired();
                    }
                }

                public void onConferenceReady() {
                    Log.w(TAG, "onSessionUpdated ");
                    if (controlListener != null) {
                        controlListener.onSessionUpdated();
                    }
                }

                public void onElapsedTime(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (controlListener != null) {
                        controlListener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                public void onHostChanged() {
                    // Host and presenter changes update the log policy first. A participant who
                    // gains either role therefore starts logging before this change is posted.
                    serverLogPolicy.setHost(isHost());
                    postServerLog(TAG, "onPresenterChange");
                    if (participantListener != null) {
                        participantListener.onHostChanged();
                    }
                }

                public void onPresenterChanged() {
                    serverLogPolicy.setPresenter(isPresenter());
                    postServerLog(TAG, "onPresenterChange");
                    if (participantListener != null) {
                        participantListener.onPresenterChanged();
                    }
                }

                // Once the subscriber is up to date, rosters and pages are subscribed.
                // retrievePages gets no callback, so its snapshot only fills the local page and
                // file collections, and the control listener then hears that the session is ready.
                public void onUpToDate() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");
                    subscribeRosterList();

                    retrievePages(null);

                    if (controlListener != null) {
                        controlListener.onSessionReady(sessionKey);
                    }
                }
            });
            eventSubscriber.setConnectionListener(new SessionEventSubscriber.ConnectionListener() {
                // Set on the first disconnect and never reset, so onReconnected is forwarded only
                // after at least one disconnect has been seen.
                boolean disconnected = false;

                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    if (controlListener != null) {
                        controlListener.onDisconnected();
                    }
                    disconnected = true;
                }

                public void onTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    postServerLog(TAG, "onReconnectingTimeout");
                    if (controlListener != null) {
                        controlListener.onReconnectingTimeout();
                    }
                }

                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + disconnected);
                    if (controlListener != null && disconnected) {
                        controlListener.onReconnected();
                    }
                }
            });
            // onAudioUpdated keeps audioConfStarted true, as onAudioStarted does. Mute and unmute
            // by the host are only logged.
            eventSubscriber.setAudioListener(new SessionEventSubscriber.AudioListener() {
                public void onAudioStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    audioConfStarted = true;
                }

                public void onAudioEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    audioConfStarted = false;
                }

                public void onAudioUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    audioConfStarted = true;
                }

                public void onAudioMuted() {
                    postServerLog(TAG, "onAudioMutedByHost");

                }

                public void onAudioUnmuted() {
                    postServerLog(TAG, "onAudioUnmutedByHost");

                }
            });
            eventSubscriber.setVideoListener(new SessionEventSubscriber.VideoConfListener() {
                public void onVideoConfStarted() {
                    postServerLog(TAG, "onVideoConfStarted");
                    videoConfStarted = true;
                }
            });
            // Session-level started, updated and ended events drive screenShareStarted.
            // Per-document start and session-updated events are only logged, under pause and
            // resume names.
            eventSubscriber.setDocumentListener(new SessionEventSubscriber.DocumentShareListener() {
                public void onDocumentSessionUpdated() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                public void onDocumentUpdated() {
                    postServerLog(TAG, "onScreenShareConfUpdated");
                    screenShareStarted = true;
                }

                public void onDocumentSessionStarted() {
                    postServerLog(TAG, "onScreenShareConfStarted");
                    screenShareStarted = true;
                }

                public void onDocumentStarted() {
                    postServerLog(TAG, "onScreenShareResumed");
                }

                public void onDocumentSessionEnded() {
                    postServerLog(TAG, "onScreenShareConfEnded");
                    screenShareStarted = false;
                }

                // A stop for the page recorded as the co-browsing page ends that share and clears
                // the id. Any other page id is reported as the removal of a screen share.
                public void onDocumentStopped(String pageItemId) {
                    if (quaraRaPageId != null && quaraRaPageId.equals(pageItemId)) {
                        Log.d(TAG, "onQuaraRaStopped");
                        postServerLog(TAG, "onQuaraRaStopped pageItemId=" + pageItemId);
                        quaraRaPageId = null;
                        if (shareListener != null) {
                            shareListener.onShareRemoved(MeetRecordingEvents.SessionType.QuaraRa);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStopped");
                        postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (shareListener != null) {
                            shareListener.onShareRemoved(MeetRecordingEvents.SessionType.ScreenShare);
                        }
                    }
                }

                // Whether a page change counts as co-browsing or as screen sharing is read from
                // the client's cobrowsing property when the event arrives.
                public void onDocumentPageChanged(String pageItemId) {
                    if (isCoBrowsing()) {
                        Log.d(TAG, "onQuaraRaStarted");
                        postServerLog(TAG, "onQuaraRaStarted pageItemId=" + pageItemId);
                        quaraRaPageId = pageItemId;
                        if (shareListener != null) {
                            shareListener.onShareAdded(MeetRecordingEvents.SessionType.QuaraRa);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStarted");
                        postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (shareListener != null) {
                            shareListener.onShareAdded(MeetRecordingEvents.SessionType.ScreenShare);
                        }
                    }
                }
            });
            // File presenting is announced when the shared page is a non-freeform page outside
            // co-browsing. A stop is reported as a removal only once isFileSharing has become
            // false. Video status, laser move and laser clear events are ignored.
            eventSubscriber.setDocumentShareListener(new SessionEventSubscriber.PageSharingListener() {
                public void onPageSharingSwitched() {
                    if (isFileSharing()) {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");
                        if (shareListener != null) {
                            shareListener.onShareAdded(MeetRecordingEvents.SessionType.FilePresenting);
                        }
                    } else {
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                    if (shareListener != null && !isFileSharing()) {
                        shareListener.onShareRemoved(MeetRecordingEvents.SessionType.FilePresenting);
                    }
                }

                public void onVideoStatusUpdated(String pageItemId, int status, long timeStamp) {
                }

                public void onLaserMoved(String pageItemId, long x, long y) {
                }

                public void onLaserCleared(String pageItemId) {
                }
            });
            eventSubscriber.setRecordingListener(new SessionEventSubscriber.RecordingListener() {
                public void onRecordingStatus(int status) {
                    Log.d(TAG, "onRecordStateChanged state=" + status);
                    postServerLog(TAG, "onRecordStateChanged state=" + status);
                    if (controlListener != null) {
                        controlListener.onRecordStateChanged(status);
                    }
                }
            });
        }

        // Runs on every call, including when the subscriber already existed.
        eventSubscriber.subscribeEvents();
    }

    /**
     * Replaces any earlier roster subscription with a new request id. The listener is registered
     * before the request is sent, so the first snapshot reaches it.
     */
    private void subscribeRosterList() {
        postLog("subscribeRosterList");
        cancelRostersRequest();
        JsonRequest reqRosters = new JsonRequest("RETRIEVE_LIST");
        rostersRequestId = UUID.randomUUID().toString();
        reqRosters.setRequestId(rostersRequestId);
        reqRosters.setObjectId(binderId);
        reqRosters.putData("property", "rosters");
        reqRosters.setSubscribe(true);
        client.subscribe(rostersRequestId, new SubscriptionListener() {
            // onRequestSent carries the full snapshot and onResponse the later deltas.
            public void onRequestSent(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    handleRostersResponse(response.getData());
                }
            }

            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    handleRostersUpdated(response.getData());
                }
            }
        });
        client.sendLongRequest(reqRosters);
    }

    /**
     * Adds every roster in the snapshot that is not known yet, skips empty ids, and checks media
     * again after each addition. Existing participants are kept, and snapshot entries send no join
     * events. The log policy is updated once, after the loop.
     */
    private void handleRostersResponse(JsonWrapper data) {
        List<JsonWrapper> rostersList = data.getObjectList("rosters");
        for (JsonWrapper node : rostersList) {
            String rosterItemId = node.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
            } else {
                String participantId = SessionRoster.lookupId(client, binderId, rosterItemId);
                MeetParticipant participant = (participantsById.get(participantId));
                if (participant == null) {
                    participant = new SessionRoster(client, binderId, rosterItemId);
                    participantsById.put(participant.getParticipantId(), participant);
                    checkVideoAudioStatus();
                }
            }
        }

        updateServerLogPolicy();
    }

    /**
     * Scans every participant that has not left. Any camera-on video status turns video on, and
     * any audio mute state or call audio status other than None turns audio on. Example:
     * videoActive was false and one participant is now InCameraOn, so one Video share is added; a
     * next call with the same state adds nothing. A false result resets the flag quietly, so a
     * later true announces again.
     */
    private void checkVideoAudioStatus() {
        boolean videoOn = false;
        boolean audioOn = false;
        postServerLog(TAG, "checkVideoAudioStatus");
        for (MeetParticipant participant : participantsById.values()) {
            if (!participant.isLeft()) {
                if (participant.getVideoStatus() == MeetParticipant.VideoStatus.InCameraOn) {
                    videoOn = true;
                }
                if (participant.getAudioStatus() != MeetParticipant.AudioMuteState.None
                        || participant.getAudioStatusFromCall() != MeetParticipant.CallAudioStatus.None) {
                    audioOn = true;
                }
            }
        }

        if (!videoActive && videoOn) {
            postServerLog(TAG, "checkVideoAudioStatus video component started");
            if (shareListener != null) {
                shareListener.onShareAdded(MeetRecordingEvents.SessionType.Video);
            }
        }
        videoActive = videoOn;
        if (!audioActive && audioOn) {
            postServerLog(TAG, "checkVideoAudioStatus audio component started");
            if (shareListener != null) {
                shareListener.onShareAdded(MeetRecordingEvents.SessionType.Audio);
            }
        }
        audioActive = audioOn;
    }

    /**
     * Dispatches each delta by its operation string. Operations other than ADD, DELETE and UPDATE
     * are ignored, and empty roster ids are skipped.
     */
    private void handleRostersUpdated(JsonWrapper data) {
        List<JsonWrapper> rostersList = data.getObjectList("rosters");
        for (JsonWrapper node : rostersList) {
            String rosterItemId = node.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
            } else {
                String operation = node.getString("operation");
                Log.d(TAG, "handleRostersUpdated rosterId=" + rosterItemId + " operation=" + operation);
                switch (operation) {
                    case "ADD":
                        onRosterEnter(rosterItemId);
                        break;
                    case "DELETE":
                        onRosterLeft(rosterItemId);
                        break;
                    case "UPDATE":
                        onRosterUpdated(rosterItemId);
                        break;
                }
            }
        }
    }

    /**
     * Ignores rosters that are already known, so snapshot entries and repeated ADDs do not fire
     * onUserJoined twice.
     */
    private void onRosterEnter(String rosterItemId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterItemId);
        String participantId = SessionRoster.lookupId(client, binderId, rosterItemId);
        MeetParticipant participant = (participantsById.get(participantId));
        if (participant != null) {
            return;
        }
        participant = new SessionRoster(client, binderId, rosterItemId);
        participantsById.put(participant.getParticipantId(), participant);
        checkVideoAudioStatus();
        if (participantListener != null) {
            participantListener.onUserJoined(participant);
        }
        postServerLog(TAG, "onRosterEnter participant=" + participant.getDisplayName() + " rosterId="
                + rosterItemId + " participant count=" + participantsById.size());
    }

    /**
     * The count is logged before the removal. An unknown roster is only logged and no listener is
     * called. Media status is not checked again here.
     */
    private void onRosterLeft(String rosterItemId) {
        String participantId = SessionRoster.lookupId(client, binderId, rosterItemId);
        MeetParticipant participant = (participantsById.get(participantId));
        postServerLog(TAG, "onRosterLeft participant=" + (participant != null ? participant.getDisplayName() : null)
                + " rosterItemId=" + rosterItemId + " participant count=" + participantsById.size()
                + " participantId=" + participantId);
        if (participant != null) {
            participantsById.remove(participant.getParticipantId());
            if (participantListener != null) {
                participantListener.onUserLeft(participant);
            }
        }
    }

    /**
     * Uses the request id from init. The listener is subscribed before the request is sent, and
     * the snapshot and each delta are handled the same way through handleChatComments.
     */
    private void subscribeChatMessages() {
        JsonRequest reqComments = new JsonRequest("RETRIEVE_LIST");
        reqComments.setRequestId(subscribeRequestId);
        reqComments.setObjectId(getBinderId());
        reqComments.setSubscribe(true);
        reqComments.putData("property", "comments");
        client.subscribe(subscribeRequestId, new SubscriptionListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper data = response.getData();
                    handleChatComments(data);
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }
            }

            public void onRequestSent(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper data = response.getData();
                    handleChatComments(data);
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }
        });
        client.sendLongRequest(reqComments);
    }

    /**
     * Called after a successful start or join, once the board id and meet key are parsed, because
     * the subscriber is built with the board id.
     */
    private void subscribeToMeetEvents() {
        subscribeEvents();
        subscribeChatMessages();
    }


    /**
     * Applies one delta from the files subscription. Changes are gathered into lists by kind while
     * the entries are walked, and they are dispatched afterwards in a fixed order.
     */
    private void handlePagesUpdate(JsonResponse response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                List<File2> updated = new ArrayList<>();
                List<File2> added = new ArrayList<>();
                List<File2> deleted = new ArrayList<>();
                List<BinderPage> updatedPages = new ArrayList<>();
                List<BinderPage> addedPages = new ArrayList<>();
                List<BinderPage> deletedPages = new ArrayList<>();

                JsonWrapper data = response.getData();
                if (data != null) {
                    List<JsonWrapper> filesList = data.getObjectList("files");
                    if (filesList != null) {
                        for (JsonWrapper node : filesList) {
                            String fileId = node.getString("id");
                            String operation = node.getString("operation");
                            JsonWrapper eventNode = node.getObject("event");
                            // An ADD for a known id reuses the stored File2 and does not create a
                            // new one.
                            if ("ADD".equals(operation)) {
                                File2 file = filesById.get(fileId);
                                if (file == null) {
                                    file = new File2();
                                    file.setId(fileId);
                                    file.setObjectId(binderId);
                                }
                                added.add(file);
                            } else if ("UPDATE".equals(operation)) {
                                // Updates for files not in the map are dropped. Known files go
                                // into updated whether or not the event changes them.
                                File2 file = filesById.get(fileId);
                                if (file != null) {
                                    if (eventNode != null) {
                                        String name = eventNode.getString("name");
                                        if ("FILE_UPLOAD".equals(name)) {
                                            String status = eventNode.getString("upload_status");
                                            if ("UPLOADING".equals(status)) {
                                                float progress = (float) eventNode.getDouble("progress");
                                                file.setStatus(10);
                                                file.setProgress(progress);
                                            } else if ("DONE".equals(status)) {
                                                file.setStatus(30);
                                                file.setProgress(100.0F);
                                            } else if ("ERROR".equals(status)) {
                                                file.setStatus(40);
                                            } else if ("CONVERT_FAILED".equals(status)) {
                                                ;
                                            } else if ("CONVERT_INVALID_PASSWORD".equals(status)) {
                                                ;
                                            }
                                        } else if ("FILE_CONVERT_STATUS_CHANGED".equals(name)) {
                                            int result = eventNode.getInt("file_convert_status");
                                            // A convert status of 40 or more is reported through
                                            // notifyFileConvertFailed at once, before the batched
                                            // update notifications.
                                            if (result >= 40) {
                                                notifyFileConvertFailed(file);
                                            }
                                        }
                                    }
                                    updated.add(file);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // DELETE removes the file from the map here, so a DELETE for an
                                // unknown id is dropped.
                                File2 file = filesById.remove(fileId);
                                if (file != null) {
                                    deleted.add(file);
                                }
                            } else {
                                // Any other operation is read as a page operation keyed by
                                // page_id. A PAGE_CREATE for a known page is ignored, and updates
                                // or deletes for unknown pages are dropped.
                                String pageId;
                                BinderPage page;
                                if ("PAGE_CREATE".equals(operation)) {
                                    pageId = node.getString("page_id");
                                    page = pagesById.get(pageId);
                                    if (page == null) {
                                        page = new BinderPage();
                                        page.setId(pageId);
                                        page.setObjectId(binderId);
                                        addedPages.add(page);
                                    }
                                } else if ("PAGE_UPDATE".equals(operation)) {
                                    pageId = node.getString("page_id");
                                    page = pagesById.get(pageId);
                                    if (page != null) {
                                        updatedPages.add(page);
                                    }
                                } else if ("PAGE_DELETE".equals(operation)) {
                                    pageId = node.getString("page_id");
                                    page = pagesById.get(pageId);
                                    if (page != null) {
                                        deletedPages.add(page);
                                    }
                                }
                            }
                        }
                    }
                }

                // Files are dispatched before pages, and each helper is called only for a
                // non-empty list.
                if (!added.isEmpty()) this.onFilesAdded(added);
                if (!updated.isEmpty()) this.updateFiles(updated);
                if (!deleted.isEmpty()) this.removeFiles(deleted);
                if (!addedPages.isEmpty()) this.onPagesCreated(addedPages);
                if (!deletedPages.isEmpty()) this.onPagesDeleted(deletedPages);
            }
        }
    }

    /**
     * Rebuilds page and file state from the subscription snapshot. A file with pages adds each of
     * its pages to the result, and a file without pages appears in the result itself. Example:
     * file A with pages p1 and p2, and file B with none, give [p1, p2, B]. A null response returns
     * without calling the callback.
     */
    private void handlePagesResponse(JsonResponse response, ResultCallback2<List<EntityBase>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        postLog("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        // Cleared before the status check, so an error snapshot leaves all three collections
        // empty.
        pages.clear();
        pagesById.clear();
        filesById.clear();
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<EntityBase> retPages = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> filesList = data.getObjectList("files");
                if (filesList != null) {
                    for (JsonWrapper node : filesList) {
                        String fileId = node.getString("id");
                        // filesById was just cleared, so this lookup finds only an id seen earlier
                        // in this same snapshot.
                        EntityBase file = filesById.get(fileId);
                        if (file == null) {
                            file = new File2();
                            file.setId(fileId);
                            file.setObjectId(binderId);
                            filesById.put(fileId, (File2) file);
                        }
                        List<JsonWrapper> pageNodesList = node.getObjectList("pages");
                        if (pageNodesList != null && !pageNodesList.isEmpty()) {
                            for (JsonWrapper pageNode : pageNodesList) {
                                String pageId = pageNode.getString("id");
                                BinderPage page = pagesById.get(pageId);
                                if (page == null) {
                                    page = new BinderPage();
                                    page.setId(pageId);
                                    page.setObjectId(binderId);
                                    pagesById.put(pageId, page);
                                    pages.add(page);
                                }
                                retPages.add(page);
                            }
                        } else {
                            retPages.add(file);
                        }
                    }
                    // Removes superseded freeform pages from the maps and from the returned list
                    // before the callback sees it.
                    removeOverduePages(retPages);
                }
            }
            if (callback != null) {
                callback.onResult(retPages);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * Unsubscribes the pages subscription, so a new retrievePages replaces the old one and does
     * not add a second.
     */
    private void cancelPagesRequest() {
        if (!TextUtils.isEmpty(pagesRequestId)) {
            client.unsubscribe(pagesRequestId);
            pagesRequestId = null;
        }
    }

    private void cancelSubscribeRequest() {
        if (subscribeRequestId != null) {
            client.unsubscribe(subscribeRequestId);
        }
    }

    private void cancelRostersRequest() {
        if (rostersRequestId != null) {
            client.unsubscribe(rostersRequestId);
            rostersRequestId = null;
        }
    }

    // Keeps only the newest freeform page; older ones are dropped from the maps and the given list.
    private void removeOverduePages(List<? extends EntityBase> pages) {
        // Walks a copy of the map values so entries can be removed during the walk. HashMap order
        // is arbitrary, but the pairwise comparison still leaves exactly one freeform page.
        Iterator<BinderPage> iterator = new ArrayList<>(this.pagesById.values()).iterator();
        BinderPage justExisted = null;

        while (iterator.hasNext()) {
            BinderPage page = iterator.next();
            if (!page.isFreeformType()) {
                continue;
            }
            if (justExisted != null) {
                BinderPage overduePage = justExisted;
                // Example: the kept page has time 5 and the next has 9, so 5 is removed and 9
                // kept. A later page with time 3 is removed and 9 stays. When the times are equal,
                // the page kept earlier is removed.
                if (justExisted.getCreatedTime() > page.getCreatedTime()) {
                    overduePage = page;
                    page = justExisted;
                }

                Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", page.getId(), overduePage.getId());
                this.pagesById.remove(overduePage.getId());
                this.pages.remove(overduePage);
                // Removal by object from the caller's list. In onPagesCreated this is the argument
                // list, and in handlePagesResponse it is the result list.
                pages.remove(overduePage);
            }

            justExisted = page;
        }

    }


    /**
     * Same as postServerLog, with the class name as tag.
     */
    private void postLog(String msg) {
        postServerLog("LiveSessionInteractorImpl", msg);
    }

    /**
     * Marks the file as failed and tells every page listener. A null file skips the status change,
     * but listeners are still called with null.
     */
    private void notifyFileConvertFailed(File2 file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            file.setStatus(40);
        }

        for (MeetSession.PageListener listener : this.pageListeners) {
            listener.onFileConvertFailed(file);
        }

    }

    /**
     * Takes the board id and meet key from the start or join response and builds a new Board for
     * that id. Most later requests depend on these two values.
     */
    private void parseMeetSession(JsonWrapper meetNode) {
        binderId = meetNode.getString("board_id");
        board = new Board();
        board.setObjectId(binderId);

        sessionKey = meetNode.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionKey);
    }

    /**
     * Only non-empty arguments are put into the join request. It is not sent here but handed to
     * queryMeet, whose callback decides whether to load the owner's board first. With an empty
     * meet key, queryMeet answers null at once, so the join goes out directly.
     */
    @Override
    public void joinMeet(String meetKey, String rosterName, String rosterEmail, String password, ResultCallback2<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + meetKey);
        JsonRequest reqStart = new JsonRequest("JOIN_MEET");
        reqStart.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(meetKey)) {
            reqStart.putData("meet_key", meetKey);
        }
        if (!TextUtils.isEmpty(rosterName)) {
            reqStart.putData("my_roster_name", rosterName);
        }
        if (!TextUtils.isEmpty(rosterEmail)) {
            reqStart.putData("my_roster_email", rosterEmail);
        }
        if (!TextUtils.isEmpty(password)) {
            reqStart.putData("password", password);
        }
        queryMeet(meetKey, new JoinMeetQueryCallback(this, reqStart, callback));
    }

    /**
     * Public so that the query and load callbacks can finish a join. On success the session is
     * parsed, the caller gets the meet key, and only then are events subscribed. A failed but
     * unfinished response counts as pending and gives no callback.
     */
    public void sendJoinRequest(JsonRequest request, ResultCallback2<String> callback) {
        Log.d(TAG, "request==" + request);
        client.sendRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    parseMeetSession(response.getData());
                    if (callback != null) {
                        callback.onResult(sessionKey);
                    }
                    subscribeToMeetEvents();
                } else {
                    if (response.isFinished()) {
                        int errorCode = response.getErrorDetailCode();
                        String desc = response.getErrorDescription();
                        Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + desc);
                        if (callback != null) {
                            callback.onError(errorCode, desc);
                        }
                    } else {
                        Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                    }
                }
            }
        });
    }

    @Override
    public List<MeetParticipant> getParticipants() {
        // Returns a copy, so callers cannot change the participant map.
        return new ArrayList<>(participantsById.values());
    }

    @Override
    public MeetParticipant getParticipantById(String participantId) {
        return participantsById.get(participantId);
    }

    /**
     * Linear scan. Each stored participant is cast to SessionRoster, which matches every entry
     * this class puts into the map.
     */
    @Override
    public MeetParticipant getParticipantBySsrc(long ssrc) {
        for (MeetParticipant user : participantsById.values()) {
            if (((SessionRoster) user).getSsrc() == ssrc) {
                return user;
            }
        }
        return null;
    }

    @Override
    public int getRecordingStatus() {
        // Without a client, status 0 is returned and no property is read.
        if (client == null) {
            return 0;
        }
        return client.getIntProperty(binderId, null, "recording_status");
    }

    @Override
    public List<File2> getFiles() {
        return new ArrayList<>(filesById.values());
    }

    @Override
    public List<EntityBase> getPages() {
        // Returns the live list, not a copy, unlike getFiles and getParticipants.
        return pages;
    }

    @Override
    public Board getBoard() {
        return board;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * True when any participant that has not left is a broadcast roster.
     */
    @Override
    public boolean isConnected() {
        Collection<MeetParticipant> participants = participantsById.values();
        if (participants != null) {
            for (MeetParticipant roster : participants) {
                if (((SessionRoster) roster).isBroadcast() && !roster.isLeft()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike checkVideoAudioStatus, this also counts participants who have left.
     */
    @Override
    public boolean isAudioConnected() {
        for (MeetParticipant p : participantsById.values()) {
            if (p.getAudioStatus() != MeetParticipant.AudioMuteState.None ||
                    p.getAudioStatusFromCall() != MeetParticipant.CallAudioStatus.None) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screen sharing, co-browsing and file sharing are told apart by the current shared page.
     * Freeform pages are split by the cobrowsing property, and non-freeform pages outside
     * co-browsing count as file sharing.
     */
    @Override
    public boolean isScreenSharing() {
        if (!isPageShareStarted()) {
            return false;
        }
        BinderPage page = getCurrentPage();
        if (page == null) {
            return false;
        }
        return page.isFreeformType() && !isCoBrowsing();
    }

    /**
     * Same checks as isScreenSharing, except that the cobrowsing property must be true.
     */
    @Override
    public boolean isQuaraRaSharing() {
        if (!isPageShareStarted()) {
            return false;
        }
        BinderPage page = getCurrentPage();
        if (page == null) {
            return false;
        }
        return page.isFreeformType() && isCoBrowsing();
    }

    @Override
    public boolean isOtherVideoStarted() {
        long videoStatus = client.getLongProperty(binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, videoStatus);
        return videoStatus == 10;
    }

    /**
     * Read from the client on each call, so the log policy and the event listeners always see the
     * current host state.
     */
    @Override
    public boolean isHost() {
        if (client == null) {
            return false;
        }
        return client.getBooleanProperty(binderId, null, "is_host");
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    /**
     * Resolves the myself_roster item id to a participant id through the client. If that
     * participant is not stored yet, a new SessionRoster is created and put into participantsById,
     * so this call can change the map. Returns null before a session is parsed.
     */
    @Override
    public MeetParticipant getMyRoster() {
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        String rosterItemId = client.getStringProperty(binderId, "", "myself_roster");
        String participantId = client.getStringProperty(binderId, rosterItemId, "id");
        myRoster = (SessionRoster) participantsById.get(participantId);

        if (myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(client, binderId, rosterItemId);
            participantsById.put(participantId, myRoster);
        }
        return myRoster;
    }

    /**
     * Works like getMyRoster, but a newly built roster is not stored. Returns null when no host
     * roster is set.
     */
    @Override
    public MeetParticipant getHostRoster() {
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }
        String rosterItemId = client.getStringProperty(binderId, "", "host_roster");
        if (TextUtils.isEmpty(rosterItemId)) {
            return null;
        }
        String participantId = client.getStringProperty(binderId, rosterItemId, "id");
        MeetParticipant participant = participantsById.get(participantId);
        if (participant == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            participant = new SessionRoster(client, binderId, rosterItemId);
        }
        return participant;
    }

    @Override
    public MeetParticipant getPresenter() {
        if (client == null) {
            return null;
        }
        String rosterItemId = client.getStringProperty(binderId, null, "presenter_roster");
        // A new roster object is created when the presenter changes. The comparison uses the
        // roster item id on both sides.
        if (presenterRoster == null || !Objects.equals(((SessionRoster) presenterRoster).getId(), rosterItemId)) {
            presenterRoster = new SessionRoster(client, binderId, rosterItemId);
        }

        return presenterRoster;
    }

    /**
     * Returns an empty string, not null, while there is no client or board.
     */
    @Override
    public String getTopic() {
        if (client != null && !TextUtils.isEmpty(binderId)) {
            return client.getStringProperty(binderId, "", "topic");
        }
        return "";
    }

    /**
     * Sends the public recording URL request with the feed suppressed. A success without data
     * gives a null URL. getRecordingUrl sends the same request but reports through the
     * ResultCallback interface.
     */
    @Override
    public void fetchRecordingUrl(final ResultCallback2<String> callback) {
        postLog("fetchRecordingUrl");
        JsonRequest reqMeet = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        reqMeet.setRequestId(UUID.randomUUID().toString());
        reqMeet.setObjectId(binderId);
        reqMeet.putOption("supress_feed", Boolean.TRUE);
        client.sendRequest(reqMeet, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper data = response.getData();
                    String url = data != null ? data.getString("url") : null;
                    if (callback != null) {
                        callback.onResult(url);
                    }
                } else {
                    postLog("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Each invitee list goes into the request only when it is non-empty, so a call with all lists
     * empty sends an invite with only the board id.
     */
    @Override
    public void inviteUsers(List<String> phoneNumList, List<String> emailList, List<String> userList, List<String> uniqueIdList, List<String> teamList,
                            Map<String, List<String>> crossOrgUniqueIdMaps, String customMessage, final ResultCallback2<Void> callback) {
        JsonRequest reqFilePress = new JsonRequest("MEET_INVITE_IN_MEET");
        reqFilePress.setRequestId(UUID.randomUUID().toString());
        reqFilePress.setObjectId(binderId);
        if (!CollectionUtils.isEmpty(phoneNumList)) {
            reqFilePress.putData("phone_nums", phoneNumList);
        }

        if (emailList != null && !emailList.isEmpty()) {
            reqFilePress.putData("emails", emailList);
        }

        if (userList != null && !userList.isEmpty()) {
            reqFilePress.putData("user_ids", userList);
        }

        if (uniqueIdList != null && !uniqueIdList.isEmpty()) {
            reqFilePress.putData("unique_ids", uniqueIdList);
        }

        if (teamList != null && !teamList.isEmpty()) {
            reqFilePress.putData("team_ids", teamList);
        }

        // Each org becomes one entry. Example: {o1: [u1, u2]} becomes [{org_id: o1, unique_ids:
        // [u1, u2]}].
        if (crossOrgUniqueIdMaps != null && !crossOrgUniqueIdMaps.isEmpty()) {
            List<HashMap<String, Object>> crossOrgIdInfos = new ArrayList<>();

            for (String orgId : crossOrgUniqueIdMaps.keySet()) {
                HashMap<String, Object> idInfos = new HashMap<>();
                idInfos.put("org_id", orgId);
                idInfos.put("unique_ids", crossOrgUniqueIdMaps.get(orgId));
                crossOrgIdInfos.add(idInfos);
            }

            reqFilePress.putData("cross_org_unique_ids", crossOrgIdInfos);
        }

        postLog("inviteToMeet()");
        client.sendRequest(reqFilePress, new ResponseCallback() {
            public void onResponse(JsonResponse response, String s) {
                if (response.isSuccess()) {
                    postLog("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    postLog("inviteToMeet(), failed with error=" + response.getErrorDescription() + " errorCode=" + response.getErrorDetailCode());
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void expelUser(SessionRoster roster, ResultCallback2<Void> callback) {
        // A null roster returns without calling the callback.
        if (roster == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }
        JsonRequest reqQuery = new JsonRequest("REMOVE_ROSTER");
        reqQuery.setRequestId(UUID.randomUUID().toString());
        reqQuery.setObjectId(binderId);
        reqQuery.putData("roster_id", roster.getId());
        Log.d(TAG, "expelUser: req={}", reqQuery);
        client.sendRequest(reqQuery, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    @Override
    public void removePageListener(PageListener listener) {
        pageListeners.remove(listener);
    }

    @Override
    public void addPageListener(PageListener listener) {
        pageListeners.add(listener);
    }

    /**
     * Optional fields are added only when set, and config flags become board tags. The
     * recording-control tag is always added, as 1 or 0, so the tag list is empty only if a
     * JSONException stops the building early.
     */
    @Override
    public void startMeet(SessionApi.SessionConfig config, final ResultCallback2<String> callback) {
        Log.d(TAG, "startMeet topic=" + config.topic + " meetBinderId=" + config.meetBinderId + " originalBinderId=" + config.originalBinderId);
        JsonRequest reqStart = new JsonRequest("START_MEET");
        reqStart.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(config.topic)) {
            reqStart.putData("topic", config.topic);
        }

        if (!TextUtils.isEmpty(config.originalBinderId)) {
            reqStart.putData("original_board_id", config.originalBinderId);
        }

        if (!TextUtils.isEmpty(config.meetBinderId)) {
            reqStart.putData("board_id", config.meetBinderId);
        }

        reqStart.putData("auto_recording", config.autoRecordEnabled);
        reqStart.putData("is_flexible", Boolean.TRUE);

        List<JSONObject> tags = new ArrayList<>();

        try {
            if (config.isAudioCall || config.isUCCall) {
                Log.d(TAG, "startMeet: call enabled");
                JSONObject callTag = new JSONObject();
                callTag.put("key", "API_MXCallFlag");
                callTag.put("value", Boolean.TRUE.toString());
                tags.add(callTag);
            }

            if (config.allVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_all_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (config.hostVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_host_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (config.participantVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_participant_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (config.hostMuteParticipantOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_mute_participants_upon_entry");
                tag.put("value", "1");
                tags.add(tag);
            }

            // The video-disabled tag is added only when no existing meet board id is given.
            if (config.isVideoDisabled && TextUtils.isEmpty(config.meetBinderId)) {
                Log.d(TAG, "startMeet: video disabled");
                JSONObject tag = new JSONObject();
                tag.put("key", "API_disable_video");
                tag.put("value", "1");
                tags.add(tag);
            }

            Log.d(TAG, "startMeet: set recording control");
            JSONObject tag = new JSONObject();
            tag.put("key", "API_sdk_hide_recording_ctrl");
            tag.put("value", config.hideRecordingCtrl ? "1" : "0");
            tags.add(tag);
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }

        Log.d(TAG, "startMeet: tags={}", tags);

        if (!tags.isEmpty()) {
            reqStart.putData("tags", tags);
        }

        // A personal room supplies its own meet key.
        UserBinder personalRoom = config.personalRoom;
        if (personalRoom != null) {
            reqStart.putData("meet_key", personalRoom.getMeetSessionKey());
        }

        reqStart.putData("iscall", config.isUCCall);

        reqStart.putData("is_restart", config.isRestart);

        Log.d(TAG, "startMeet(), request=" + reqStart);
        // Success is handled as in sendJoinRequest: parse, report the key, then subscribe.
        // Unfinished failures are only logged.
        this.client.sendRequest(reqStart, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    parseMeetSession(response.getData());
                    if (callback != null) {
                        callback.onResult(sessionKey);
                    }

                    subscribeToMeetEvents();
                } else {
                    if (response.isFinished()) {
                        int errorCode = response.getErrorDetailCode();
                        String desc = response.getErrorDescription();
                        Log.e(TAG, "startMeet, OnResponse = " + errorCode + " desc=" + desc);
                        if (callback != null) {
                            callback.onError(errorCode, desc);
                        }
                    } else {
                        Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                    }
                }
            }
        });
    }

    @Override
    public void stopPageSharing(final ResultCallback2<Void> callback) {
        postLog("stopPageSharing mSdk=" + client);
        // Without a client it reports success at once and sends nothing.
        if (client == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        JsonRequest reqFileStop = new JsonRequest("STOP_PAGE_SHARING");
        reqFileStop.setRequestId(UUID.randomUUID().toString());
        reqFileStop.setObjectId(binderId);
        client.sendRequest(reqFileStop, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    postLog("stopPageSharing failed with error=" + response.getErrorDescription() + " errorCode=" + response.getErrorDetailCode());
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void unlockMeet(final ResultCallback2<Void> callback) {
        JsonRequest reqQuery = new JsonRequest("MEET_UNLOCK");
        reqQuery.setRequestId(UUID.randomUUID().toString());
        reqQuery.setObjectId(binderId);
        Log.d(TAG, "unlockMeet: req={}", reqQuery);
        client.sendRequest(reqQuery, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    /**
     * The callback is required here, as in setPresenterTo, reclaimHost and setPresenterToMe,
     * because they call it without a null check. The roster must be a SessionRoster.
     */
    @Override
    public void setHostTo(MeetParticipant roster, final ResultCallback2<Boolean> callback) {
        postLog("setHostTo participant=" + roster.getDisplayName());
        JsonRequest reqFinish = new JsonRequest("SET_HOST");
        reqFinish.setRequestId(UUID.randomUUID().toString());
        reqFinish.setObjectId(binderId);
        reqFinish.putData("roster_id", ((SessionRoster) roster).getId());
        client.sendRequest(reqFinish, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onResult(true);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionRoster) roster).getEmail());
                    postLog("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }

            }
        });
    }

    @Override
    public void setPresenterTo(MeetParticipant roster, final ResultCallback2<Boolean> callback) {
        postLog("setPresenterTo participant=" + roster.getDisplayName());
        JsonRequest req = new JsonRequest("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("roster_id", ((SessionRoster) roster).getId());
        client.sendRequest(req, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onResult(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) roster).getEmail());
                    postLog("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }

            }
        });
    }

    @Override
    public void reclaimHost(final ResultCallback2<Boolean> callback) {
        postLog("reclaimHost ");
        JsonRequest reqLaunch = new JsonRequest("RECLAIM_HOST");
        reqLaunch.setRequestId(UUID.randomUUID().toString());
        reqLaunch.setObjectId(binderId);
        client.sendRequest(reqLaunch, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onResult(true);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorDescription());
                    postLog("reclaimHost failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }

            }
        });
    }

    /**
     * GRAB_ON_IDLE is sent only when requested. The roster id comes from getMyRoster, which needs
     * a parsed session.
     */
    @Override
    public void setPresenterToMe(boolean grabOnIdle, final ResultCallback2<Boolean> callback) {
        postLog("setPresenterTo participant=" + (getMyRoster() != null ? getMyRoster().getDisplayName() : null));
        JsonRequest req = new JsonRequest("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        if (grabOnIdle) {
            req.putData("GRAB_ON_IDLE", Boolean.TRUE);
        }

        req.putData("roster_id", ((SessionRoster) getMyRoster()).getId());
        client.sendRequest(req, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onResult(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) getMyRoster()).getEmail());
                    postLog("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }

            }
        });
    }

    /**
     * Reads the lock state from the client on each call. There is no client null check here.
     */
    @Override
    public boolean isLocked() {
        return client.getBooleanProperty(binderId, "", "is_locked");
    }

    @Override
    public void switchToPage(String pageId, final ResultCallback2<Void> callback) {
        postLog("switchToPage pageId=" + pageId);
        JsonRequest req = new JsonRequest("SWITCH_PAGE");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("page_id", pageId);
        client.sendRequest(req, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageId + " failed");
                    postLog("switchToPage failed pageId=" + pageId + " error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }

            }
        });
    }

    @Override
    public boolean isFlexible() {
        if (client == null) {
            return false;
        }
        return client.getBooleanProperty(binderId, null, "is_flexible");
    }

    /**
     * Besides answering, it records the page in sharingPage, which getSharingPage later checks
     * against pages.
     */
    @Override
    public boolean isFileSharing() {
        if (!isPageShareStarted()) {
            return false;
        }
        BinderPage page = getCurrentPage();
        if (page != null && !page.isFreeformType() && !isCoBrowsing()) {
            sharingPage = page;
            return true;
        }
        return false;
    }

    /**
     * Compares with equals against each entry, so the recorded page is returned only while an
     * equal entity is still in pages.
     */
    @Override
    public BinderPage getSharingPage() {
        if (sharingPage != null) {
            for (EntityBase entity : pages) {
                if (sharingPage.equals(entity)) {
                    return sharingPage;
                }
            }
        }
        return null;
    }

    /**
     * False without a client or board id, which also makes the sharing checks that call it false.
     */
    public boolean isPageShareStarted() {
        if (client != null && !TextUtils.isEmpty(binderId)) {
            boolean switched = client.getBooleanProperty(binderId, null, "page_share_is_started");
            Log.d(TAG, "isPageSwitched switched=" + switched);
            return switched;
        }
        return false;
    }

    /**
     * Read from the client on each call, so co-browsing detection follows the live property.
     */
    private boolean isCoBrowsing() {
        return client.getBooleanProperty(binderId, null, "desktop_share__is_cobrowsing");
    }

    @Override
    public BinderPage getPageById(String pageId) {
        if (pageId == null) {
            return null;
        }
        return pagesById.get(pageId);
    }

    @Override
    public String getShareActorId() {
        if (binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return client.getStringProperty(binderId, "", "page_share_actor_id");
    }

    @Override
    public boolean isPresenter() {
        if (client == null) {
            return false;
        }
        boolean isPresenter = client.getBooleanProperty(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    /**
     * Reads the shared page id from the client. A page for an unknown id is created and stored in
     * pagesById but not added to pages.
     */
    @Override
    public BinderPage getCurrentPage() {
        if (client != null && binderId != null) {
            String currentPageId = client.getStringProperty(binderId, null, "page_share_sharing_page");
            if (!TextUtils.isEmpty(currentPageId)) {
                BinderPage page = pagesById.get(currentPageId);
                if (page == null) {
                    page = new BinderPage();
                    page.setObjectId(binderId);
                    page.setId(currentPageId);
                    pagesById.put(currentPageId, page);
                }
                return page;
            }
        }
        return null;
    }

    /**
     * Builds a UserBinder for the board's user_board id, owned by the current user. Returns null
     * when the property is empty.
     */
    @Override
    public UserBinder getUserBoard() {
        String userBoardId = client.getStringProperty(binderId, "", "user_board");
        UserBinder userBinder = null;
        if (!TextUtils.isEmpty(userBoardId)) {
            userBinder = new UserBinder();
            userBinder.setId(userBoardId);
            userBinder.setObjectId(client.getUserId());
        }
        return userBinder;
    }

    /**
     * True once onSessionEnded has created the save handler while a save listener is set.
     */
    @Override
    public boolean isMeetEndPassively() {
        boolean ret = saveMeetFilesListener != null && saveMeetFilesHandler != null;
        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    @Override
    public void lockMeet(final ResultCallback2<Void> callback) {
        JsonRequest reqQuery = new JsonRequest("MEET_LOCK");
        reqQuery.setRequestId(UUID.randomUUID().toString());
        reqQuery.setObjectId(binderId);
        Log.d(TAG, "lockMeet: req={}", reqQuery);
        client.sendRequest(reqQuery, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Without a meet key it reports success at once. Unfinished responses are ignored, so the
     * callback fires once, on the finished response.
     */
    @Override
    public void endMeet(final ResultCallback2<Boolean> callback) {
        if (!TextUtils.isEmpty(sessionKey)) {
            JsonRequest req = new JsonRequest("END_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.putData("meet_key", sessionKey);
            client.sendRequest(req, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (!response.isFinished()) {
                        return;
                    }

                    if (callback == null) {
                        return;
                    }
                    if (response.isSuccess()) {
                        callback.onResult(Boolean.TRUE);
                    } else {
                        Log.w(TAG, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            });
        } else if (callback != null) {
            callback.onResult(Boolean.TRUE);
        }

    }

    /**
     * The AtomicBoolean lets only the first response reach the callback, and a pending response
     * already counts as success.
     */
    @Override
    public void leaveMeet(final ResultCallback2<Boolean> callback) {
        postServerLog(TAG, "leaveMeet mSessionId=" + sessionKey);
        if (!TextUtils.isEmpty(sessionKey)) {
            JsonRequest req = new JsonRequest("LEAVE_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.putData("meet_key", sessionKey);
            final AtomicBoolean answered = new AtomicBoolean(false);
            client.sendRequest(req, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (callback == null || answered.getAndSet(true)) {
                        return;
                    }
                    if (!response.isSuccess() && !response.isPending()) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    } else {
                        callback.onResult(Boolean.TRUE);
                    }
                }
            });
        } else if (callback != null) {
            callback.onResult(Boolean.TRUE);
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }
    }

    @Override
    public void getRecordingUrl(ResultCallback listener) {
        JsonRequest reqFileStop = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        reqFileStop.setRequestId(UUID.randomUUID().toString());
        reqFileStop.setObjectId(binderId);
        reqFileStop.putOption("supress_feed", Boolean.TRUE);
        client.sendRequest(reqFileStop, new ResponseCallback() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonWrapper data = response.getData();
                    String url = data != null ? data.getString("url") : null;
                    if (listener != null) {
                        listener.onSuccess(url, null, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Completes the deferred end started in onSessionEnded. It does nothing without a save
     * listener, or before a handler exists.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (saveMeetFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }
        ToggleListener handler = this.saveMeetFilesHandler;
        if (handler != null) {
            handler.onComplete(result);
        }
    }

    @Override
    public void setSaveMeetFilesListener(MeetSession.ResultListener listener) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", listener);
        this.saveMeetFilesListener = listener;
    }

    /**
     * An empty or null page id only logs a warning and never calls the callback.
     */
    @Override
    public void syncVideoStatus(String pageId, int status, long nTimeStamp, final ResultCallback2<Void> callback) {
        postServerLog(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);
        if (pageId != null && !pageId.isEmpty()) {
            JsonRequest reqSetVideoStatus = new JsonRequest("VIDEO_UPDATE_STATUS");
            reqSetVideoStatus.setRequestId(UUID.randomUUID().toString());
            reqSetVideoStatus.setObjectId(binderId);
            reqSetVideoStatus.putData("page_id", pageId);
            reqSetVideoStatus.putData("state", status);
            reqSetVideoStatus.putData("timestamp", nTimeStamp);

            Log.d(TAG, "setVideoStatus(), req=" + reqSetVideoStatus);
            client.sendRequest(reqSetVideoStatus, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else {
                        postServerLog(TAG, "setVideoStatus with error=" + response);
                        if (callback != null) {
                            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
        }
    }

    /**
     * Stops the subscriber and the three subscriptions, drops the control, participant and share
     * listeners, the cached presenter and the save handler, and unregisters from the event bus.
     * The board id, meet key, page listeners and collections are kept.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (eventSubscriber != null) {
            eventSubscriber.cleanup();
            eventSubscriber = null;
        }
        cancelSubscribeRequest();
        cancelRostersRequest();
        cancelPagesRequest();
        participantListener = null;
        controlListener = null;
        shareListener = null;
        presenterRoster = null;
        saveMeetFilesListener = null;
        saveMeetFilesHandler = null;

        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Replaces the files subscription. The snapshot goes to handlePagesResponse with the callback,
     * and each later delta goes to handlePagesUpdate. The listener is subscribed before the
     * request is sent.
     */
    @Override
    public void retrievePages(final ResultCallback2<List<EntityBase>> callback) {
        postServerLog(TAG, "retrievePages");
        cancelPagesRequest();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.pagesRequestId = UUID.randomUUID().toString();
        this.client.subscribe(this.pagesRequestId, new SubscriptionListener() {
            public void onResponse(JsonResponse resp, String requestId) {
                handlePagesUpdate(resp);
            }

            public void onRequestSent(JsonResponse resp, String requestId) {
                handlePagesResponse(resp, callback);
            }
        });
        req.setRequestId(this.pagesRequestId);
        req.setObjectId(this.binderId);
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.putData("property", "files");
        Log.d(TAG, "retrievePages(), req=" + req);
        client.sendLongRequest(req);
    }

    /**
     * Sends all ids in one request, marked silent when the client reports silent mode for the
     * board. An empty list only logs and leaves the callback uncalled. This method does not change
     * filesById itself.
     */
    @Override
    public void deleteFiles(List<File2> recyclablePages, final ResultCallback2<Void> callback) {
        if (recyclablePages != null && !recyclablePages.isEmpty()) {
            postServerLog(TAG, "deleteFiles files=" + recyclablePages);
            JsonRequest reqDelete = new JsonRequest("DELETE_FILE");
            reqDelete.setRequestId(UUID.randomUUID().toString());
            reqDelete.setObjectId(binderId);
            if (client.isSilentMode(binderId)) {
                reqDelete.setSilent(true);
            }
            List<String> fileIds = new ArrayList<>();
            for (File2 file : recyclablePages) {
                fileIds.add(file.getId());
            }
            reqDelete.putData("files", fileIds);
            Log.d(TAG, "deleteFiles(), req={}", reqDelete);
            client.sendRequest(reqDelete, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else {
                        postServerLog(TAG, "deleteFiles with error=" + response);
                        if (callback != null) {
                            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
        }
    }

    /**
     * Looks up the user board for a meet key. An empty key answers null at once without a request.
     * A success without data also yields null, which JoinMeetQueryCallback treats as not owned.
     */
    private void queryMeet(String sessionId, final ResultCallback2<UserBinder> callback) {
        if (TextUtils.isEmpty(sessionId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            JsonRequest reqQuery = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            reqQuery.setRequestId(UUID.randomUUID().toString());
            reqQuery.setObjectId(client.getUserId());
            reqQuery.putData("meet_key", sessionId);
            reqQuery.putData("query_local", Boolean.TRUE);
            Log.d(TAG, "queryMeet(), req={}", reqQuery);
            client.sendRequest(reqQuery, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        UserBinder userboard = null;
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            String userBoardId = data.getString("id");
                            userboard = new UserBinder();
                            userboard.setId(userBoardId);
                            userboard.setObjectId(client.getUserId());
                        }

                        if (callback != null) {
                            callback.onResult(userboard);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }

                }
            });

        }
    }

    /**
     * Clears the iscall flag on the board. Without a board id nothing is sent and the callback is
     * not called.
     */
    @Override
    public void switchToMeet(final ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
        } else {
            postLog("switchToMeet()");
            JsonRequest reqUpdate = new JsonRequest("UPDATE_BOARD");
            reqUpdate.setRequestId(UUID.randomUUID().toString());
            reqUpdate.setObjectId(binderId);

            reqUpdate.putData("iscall", Boolean.FALSE);

            Log.d(TAG, "switchToMeet(), request={}", reqUpdate);
            client.sendRequest(reqUpdate, new ResponseCallback() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        postLog("switchToMeet() success!");
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else {
                        postLog("switchToMeet() failed!");
                        if (callback != null) {
                            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }

                }
            });
        }
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * Must be called before any method that sends a request. It also creates the chat subscription
     * id and registers for event bus notices, which cleanup later unregisters.
     */
    @Override
    public void init(ApiClient client, ControlListener controlListener, ParticipantListener participantListener) {
        Log.w(TAG, "init");
        this.client = client;
        this.controlListener = controlListener;
        this.participantListener = participantListener;
        subscribeRequestId = UUID.randomUUID().toString();

        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    /**
     * For notices of type 506 while this user presents, forwards the notice's start value and its
     * timestamp payload as the video status of the current page, with no callback.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Notice event) {
        if (event.getType() == 506 && isPresenter()) {
            long timestamp = (Long) event.getPayload();
            int state = event.start;
            BinderPage currentPage = getCurrentPage();
            if (currentPage != null) {
                syncVideoStatus(currentPage.getId(), state, timestamp, null);
            }
        }
    }

    /**
     * Dropped while there is no client or board, or once the policy has turned logging off.
     * Otherwise it is sent at once on the main thread, or posted to handler from any other thread.
     */
    @Override
    public synchronized void postServerLog(String tag, String message) {
        if (client == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }
        if (!serverLogPolicy.shouldSendLog()) {
            return;
        }

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            sendServerLog(tag, message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendServerLog(tag, message);
                }
            });
        }
    }

    /**
     * Counts joined rosters to get the 0-based index of the last one. Example: three joined
     * rosters give index 2. Only the first positive count sets the index, and then host and
     * presenter are checked again.
     */
    private void updateServerLogPolicy() {
        int rosterIndex = 0;
        for (MeetParticipant participant : participantsById.values()) {
            SessionRoster roster = (SessionRoster) participant;
            if (roster.getInviteState() == SessionRoster.InviteState.JOINED) {
                ++rosterIndex;
            }
        }
        if (rosterIndex > 0) {
            serverLogPolicy.setRosterIndex(rosterIndex - 1); // 0-based
        }
        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenter(isPresenter());
    }

    /**
     * Wraps one message in a one-element log array tagged with the platform. A failed post is only
     * logged locally and is not retried.
     */
    private void sendServerLog(String tag, String message) {
        JsonRequest req = new JsonRequest("POST_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("platform", "Android");
            json.put("message", new LogMessage(tag, message).toString());
            array.put(json);
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        req.putData("log", array);
        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorDescription());
                    return;
                }
            }
        });
    }
}
