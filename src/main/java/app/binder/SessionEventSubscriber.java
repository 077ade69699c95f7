/*
 * Subscribes to one board's live meeting events with a long SUBSCRIBE_BOARD request and passes
 * each event to whichever of seven optional listeners is set. subscribeEvents registers a
 * SubscriptionListener under a fresh request id and then sends the long request. Both callbacks of
 * that listener feed handleData, which either records a reported state or walks the event list,
 * switching on each event name. Failed responses are taken as the meeting ending.
 * unsubscribeEvents drops the registration and sends UNSUBSCRIBE_BOARD; cleanup does that when a
 * subscription is held, then clears every listener and the stored state.
 */
package app.binder;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote.ApiClient;

import java.util.List;
import java.util.UUID;

public class SessionEventSubscriber {
    /**
     * Not final; the anonymous callbacks read it through getTag.
     */
    private static String TAG = "LiveSessionEvents";
    /**
     * The last value of a "state" key seen by handleData. onRequestSent compares it with
     * MEET_STATE_UPTODATE, and cleanup clears it.
     */
    private String boardState;
    private ConnectionListener connectionListener;
    /**
     * The board whose events are followed; it is the object id of both the subscribe and
     * unsubscribe requests.
     */
    private String binderId = null;
    /**
     * Request id of the current long subscription, or null when there is none; cleanup
     * unsubscribes only when it is set.
     */
    private String mReqIdSubscribed = null;
    private ApiClient apiClient = null;
    private MeetListener meetListener = null;
    private VideoConfListener videoListener = null;
    private AudioListener audioListener = null;
    private DocumentShareListener documentShareListener = null;
    /**
     * The names are crossed: this PageSharingListener field is set by setDocumentShareListener,
     * while documentShareListener holds the DocumentShareListener set by setDocumentListener.
     */
    private PageSharingListener documentShareEventCallback = null;
    private RecordingListener recordingListener = null;

    /**
     * Besides MEET_TELEPHONY_CONF_READY, onConferenceReady also fires after
     * MEET_VIDEO_CONF_STARTED, MEET_AUDIO_CONF_STARTED and MEET_DS_CONF_STARTED. onSessionEnded
     * also fires when a subscription response fails.
     */
    public interface MeetListener {
        void onConferenceReady();

        void onElapsedTime(long elapsedTime);

        void onExpired();

        void onHostChanged();

        void onLockChanged();

        void onPresenterChanged();

        void onSessionEnded();

        void onUpToDate();
    }

    /**
     * Fed by the laser, video-status and page-sharing events. Laser coordinates arrive as the raw
     * laser_px and laser_py longs.
     */
    public interface PageSharingListener {
        void onLaserCleared(String pageId);

        void onLaserMoved(String pageId, long x, long y);

        void onPageSharingStopped();

        void onPageSharingSwitched();

        void onVideoStatusUpdated(String pageId, int status, long timestamp);
    }

    /**
     * Gets the status of MEET_RECORDING_UPDATE unchanged.
     */
    public interface RecordingListener {
        void onRecordingStatus(int status);
    }

    /**
     * Maps one to one onto MEET_DISCONNECTED, MEET_RECONNECTED and MEET_TIMEOUT.
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onReconnected();

        void onTimeout();
    }

    /**
     * Driven by MEET_DS_* events. onDocumentStopped comes with a page id from
     * MEET_DS_STATUS_UPDATED, or with null from MEET_PAGE_SHARING_STOPPED.
     */
    public interface DocumentShareListener {
        void onDocumentPageChanged(String pageId);

        void onDocumentSessionEnded();

        void onDocumentSessionStarted();

        void onDocumentSessionUpdated();

        void onDocumentStarted();

        void onDocumentStopped(String pageId);

        void onDocumentUpdated();
    }

    /**
     * onAudioMuted and onAudioUnmuted fire only for the two host mute events.
     */
    public interface AudioListener {
        void onAudioEnded();

        void onAudioMuted();

        void onAudioStarted();

        void onAudioUnmuted();

        void onAudioUpdated();
    }

    /**
     * Called only for MEET_VIDEO_CONF_STARTED, before the meet listener's onConferenceReady.
     */
    public interface VideoConfListener {
        void onVideoConfStarted();
    }

    /**
     * Only stores the client and the board; nothing is sent until subscribeEvents.
     */
    public SessionEventSubscriber(ApiClient apiClient, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.apiClient = apiClient;
        this.binderId = binderId;
    }

    /**
     * A "state" key wins: the method returns after handling it, so an "event" list in the same
     * data is not read. Event names not matched below are ignored, as is any event whose listener
     * is unset.
     */
    private void handleData(JsonWrapper dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            // A null here, for example from onResponse on a success without data, is only logged.
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }
        if (dataResp.hasKey("state")) {
            this.boardState = dataResp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + this.boardState);
            // The first two checks always pass when the third holds, so only MEET_STATE_UPTODATE
            // calls onUpToDate. BOARD_STATE_READY, for example, is stored but calls nothing.
            if (!"BOARD_STATE_READY".equals(this.boardState) && !"BOARD_STATE_UPTODATE".equals(this.boardState) && "MEET_STATE_UPTODATE".equals(this.boardState) && this.meetListener != null) {
                this.meetListener.onUpToDate();
                return;
            }
            return;
        }
        if (dataResp.hasKey("event")) {
            // Each element is one event object, and its "name" picks the branch below.
            List<JsonWrapper> events = dataResp.getObjectList("event");
            for (JsonWrapper eventNode : events) {
                String eventName = eventNode.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);
                switch (eventName) {
                    case "MEET_LASER_POINT_MOVED":
                        if (this.documentShareEventCallback != null) {
                            String pageId = eventNode.getString("page_id");
                            // Coordinates are read only when a listener is present to receive
                            // them.
                            long x = eventNode.getLong("laser_px");
                            long y = eventNode.getLong("laser_py");
                            this.documentShareEventCallback.onLaserMoved(pageId, x, y);
                            break;
                        } else {
                            break;
                        }
                    case "MEET_LASER_POINT_CLEARED":
                        if (this.documentShareEventCallback != null) {
                            this.documentShareEventCallback.onLaserCleared(eventNode.getString("page_id"));
                            break;
                        } else {
                            break;
                        }
                    case "MEET_DISCONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onDisconnected();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_RECONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onReconnected();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_TIMEOUT":
                        if (this.connectionListener != null) {
                            this.connectionListener.onTimeout();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (this.documentShareEventCallback != null) {
                            this.documentShareEventCallback.onVideoStatusUpdated(eventNode.getString("page_id"), eventNode.getInt("status"), eventNode.getLong("timestamp"));
                            break;
                        } else {
                            break;
                        }
                    case "MEET_DS_STATUS_UPDATED":
                        if (this.documentShareListener != null) {
                            // status is read as a long and cast to int, then mapped: 0 to
                            // onDocumentStopped(page_id), 10 to onDocumentPageChanged(page_id), 20
                            // to onDocumentStarted and 25 to onDocumentSessionUpdated. For
                            // example, status 10 with page_id p1 calls
                            // onDocumentPageChanged("p1"). Any other value calls nothing.
                            int status = (int) eventNode.getLong("status");
                            String pageId2 = eventNode.getString("page_id");
                            if (status != 0) {
                                if (status != 10) {
                                    if (status != 20) {
                                        if (status == 25) {
                                            this.documentShareListener.onDocumentSessionUpdated();
                                            break;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        this.documentShareListener.onDocumentStarted();
                                        break;
                                    }
                                } else {
                                    this.documentShareListener.onDocumentPageChanged(pageId2);
                                    break;
                                }
                            } else {
                                this.documentShareListener.onDocumentStopped(pageId2);
                                break;
                            }
                        } else {
                            break;
                        }
                    // Both page listeners hear this event. The document listener gets a null page
                    // id because none is read from the event.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (this.documentShareEventCallback != null) {
                            this.documentShareEventCallback.onPageSharingStopped();
                        }
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentStopped(null);
                            break;
                        } else {
                            break;
                        }
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (this.documentShareEventCallback != null) {
                            this.documentShareEventCallback.onPageSharingSwitched();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_ELAPSED_TIME":
                        // Read before the null check, so the key is read even when no listener is
                        // set. The int widens to the long that onElapsedTime takes.
                        int elapsedTime = eventNode.getInt("elapsed_time");
                        if (this.meetListener != null) {
                            this.meetListener.onElapsedTime(elapsedTime);
                            break;
                        } else {
                            break;
                        }
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioUnmuted();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_PRESENTER_CHANGED":
                        if (this.meetListener != null) {
                            this.meetListener.onPresenterChanged();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (this.meetListener != null) {
                            this.meetListener.onLockChanged();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_TELEPHONY_CONF_READY":
                        if (this.meetListener != null) {
                            this.meetListener.onConferenceReady();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_RECORDING_UPDATE":
                        // As with elapsed_time, the status is read whether or not a recording
                        // listener is set.
                        int status2 = eventNode.getInt("status");
                        if (this.recordingListener != null) {
                            this.recordingListener.onRecordingStatus(status2);
                            break;
                        } else {
                            break;
                        }
                    // The video listener is told first, then the meet listener gets
                    // onConferenceReady. The audio and document-share start events below follow
                    // the same order.
                    case "MEET_VIDEO_CONF_STARTED":
                        if (this.videoListener != null) {
                            this.videoListener.onVideoConfStarted();
                        }
                        if (this.meetListener != null) {
                            this.meetListener.onConferenceReady();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_AUDIO_CONF_ENDED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioEnded();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_DS_CONF_UPDATED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentUpdated();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioMuted();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_DS_CONF_ENDED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentSessionEnded();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_AUDIO_CONF_STARTED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioStarted();
                        }
                        if (this.meetListener != null) {
                            this.meetListener.onConferenceReady();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioUpdated();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_HOST_CHANGED":
                        if (this.meetListener != null) {
                            this.meetListener.onHostChanged();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_EXPIRED":
                        if (this.meetListener != null) {
                            this.meetListener.onExpired();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_ENDED":
                        if (this.meetListener != null) {
                            this.meetListener.onSessionEnded();
                            break;
                        } else {
                            break;
                        }
                    case "MEET_DS_CONF_STARTED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentSessionStarted();
                        }
                        if (this.meetListener != null) {
                            this.meetListener.onConferenceReady();
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Unsubscribes only when a request id is held, so a second cleanup sends no second
     * UNSUBSCRIBE_BOARD. With every listener cleared afterwards, a later handleData call
     * dispatches nothing. The reset boardState no longer holds back onUpToDate in onRequestSent.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + this.mReqIdSubscribed);
        if (this.mReqIdSubscribed != null) {
            unsubscribeEvents();
        }
        this.audioListener = null;
        this.documentShareListener = null;
        this.meetListener = null;
        this.connectionListener = null;
        this.documentShareEventCallback = null;
        this.recordingListener = null;
        this.videoListener = null;
        this.boardState = null;
    }

    /**
     * Each setter only replaces its field; passing null silences that listener's events.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Despite its name, this fills documentShareEventCallback.
     */
    public void setDocumentShareListener(PageSharingListener documentShareEventCallback) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + documentShareEventCallback);
        this.documentShareEventCallback = documentShareEventCallback;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.recordingListener = listener;
    }

    public void setDocumentListener(DocumentShareListener listener) {
        this.documentShareListener = listener;
    }

    public void setMeetListener(MeetListener listener) {
        this.meetListener = listener;
    }

    public void setVideoListener(VideoConfListener listener) {
        this.videoListener = listener;
    }

    public void setAudioListener(AudioListener listener) {
        this.audioListener = listener;
    }

    /**
     * Each call makes a new request id and keeps it in mReqIdSubscribed for unsubscribeEvents. The
     * listener is registered under that id before sendLongRequest, so it is in place when
     * responses for the id arrive.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        JsonRequest subscribeReq = new JsonRequest("SUBSCRIBE_BOARD");
        this.mReqIdSubscribed = UUID.randomUUID().toString();
        subscribeReq.setRequestId(this.mReqIdSubscribed);
        subscribeReq.setObjectId(this.binderId);
        this.apiClient.registerSubscribeListener(this.mReqIdSubscribed, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse subscribeResp, String id) {
                // A successful response with no data is taken as a sign that the board is current.
                // onUpToDate fires unless the state is already the meet up-to-date state.
                if (subscribeResp.isSuccess()) {
                    if (subscribeResp.getData() != null) {
                        SessionEventSubscriber.this.handleData(subscribeResp.getData());
                    } else {
                        Log.i(SessionEventSubscriber.getTag(), "onExecute response.getDatas() IS NULL!");
                        if (SessionEventSubscriber.this.meetListener != null && !"MEET_STATE_UPTODATE".equals(SessionEventSubscriber.this.boardState)) {
                            SessionEventSubscriber.this.meetListener.onUpToDate();
                        }
                    }
                    return;
                }
                // Any other response that is not pending (an error, or one of no known status) is
                // treated as the session ending; a pending one must not reach onSessionEnded.
                if (!subscribeResp.isPending()) {
                    Log.e(SessionEventSubscriber.getTag(), "onExecute response=" + subscribeResp + " requestId=" + id);
                    if (SessionEventSubscriber.this.meetListener != null) {
                        Log.e(SessionEventSubscriber.getTag(), "onExecute think it is session ended!");
                        SessionEventSubscriber.this.meetListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d(SessionEventSubscriber.getTag(), "onResponse response=" + resp + " requestId=" + requestId);
                if (resp.isSuccess()) {
                    SessionEventSubscriber.this.handleData(resp.getData());
                    return;
                }
                Log.e(SessionEventSubscriber.getTag(), "onResponse response=" + resp);
                if (SessionEventSubscriber.this.meetListener != null) {
                    Log.e(SessionEventSubscriber.getTag(), "onResponse think it is session ended!");
                    SessionEventSubscriber.this.meetListener.onSessionEnded();
                }
            }
        });
        // Sent as a long request, whose responses come back through the listener registered above
        // rather than through a per-request callback.
        this.apiClient.sendLongRequest(subscribeReq);
    }

    /**
     * The registration is dropped and the id cleared before UNSUBSCRIBE_BOARD is sent, whatever
     * its outcome. The server's answer is only logged.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        this.apiClient.unregisterLongRequest(this.mReqIdSubscribed);
        this.mReqIdSubscribed = null;
        JsonRequest unsubscribeReq = new JsonRequest("UNSUBSCRIBE_BOARD");
        unsubscribeReq.setRequestId(UUID.randomUUID().toString());
        unsubscribeReq.setObjectId(this.binderId);
        this.apiClient.sendRequest(unsubscribeReq, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    Log.d(SessionEventSubscriber.getTag(), "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(SessionEventSubscriber.getTag(), "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    /**
     * Gives the anonymous callbacks their log tag.
     */
    static String getTag() {
        return TAG;
    }
}
