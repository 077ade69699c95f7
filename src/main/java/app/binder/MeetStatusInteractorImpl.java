/*
 * Follows the join status of one meet. onEnd subscribes with SUBSCRIBE_MEET_JOIN_STATUS and turns
 * each pushed event into a PageEventCallback call. onRefresh, which onStart also runs, sends
 * UNSUBSCRIBE_MEET_JOIN_STATUS under the same request id and unregisters it. onPageEvent should
 * come first, because both requests send the stored meetKey. requestId ties the two halves
 * together, and null means nothing is subscribed.
 */
package app.binder;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.util.StringUtils;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class MeetStatusInteractorImpl implements PageListener {
    private PageEventCallback listener;
    private ApiClient connection;
    private String meetKey;

    private static final String TAG = "MeetStatusInteractorImpl";

    private String requestId;

    public MeetStatusInteractorImpl() {
        this.connection = app.update.TracerManager.getTracer();
    }

    @Override
    public void onStart() {
        // Starting only tears down a subscription left from before; it does not subscribe.
        onRefresh();
    }

    @Override
    public void onEnd() {
        JsonRequest request = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // This id keys both the listener registration and the later unsubscribe request.
        this.requestId = UUID.randomUUID().toString();
        request.setRequestId(this.requestId);
        request.putData("meet_key", this.meetKey);
        Log.i(TAG, "subscribe: req={}", request);
        this.connection.registerSubscribeListener(this.requestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String uuid) {
            }

            @Override
            public void onResponse(JsonResponse response, String uuid) {
                // Events with a status other than SUCCESS are dropped.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper responseNode = response.getData();
                    if (responseNode != null) {
                        List<JsonWrapper> eventNodes = responseNode.getObjectList("event");
                        if (eventNodes != null) {
                            for (JsonWrapper eventNode : eventNodes) {
                                String eventName = eventNode.getString("name");
                                // rsvp_status is read for every event but passed on only for the
                                // not-joined and RSVP-updated events.
                                int rsvpStatus = eventNode.getInt("rsvp_status");
                                Log.d(MeetStatusInteractorImpl.TAG, "subscribe: eventName={}, rsvpStatus={}", eventName, Integer.valueOf(rsvpStatus));
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (MeetStatusInteractorImpl.this.listener != null) {
                                        // Not-joined events pass 0L as the second argument.
                                        MeetStatusInteractorImpl.this.listener.onUserNotJoin(rsvpStatus, 0L);
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (MeetStatusInteractorImpl.this.listener != null) {
                                        MeetStatusInteractorImpl.this.listener.onMeetEnded();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (MeetStatusInteractorImpl.this.listener != null) {
                                        MeetStatusInteractorImpl.this.listener.onUserDeclined();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (MeetStatusInteractorImpl.this.listener != null) {
                                        MeetStatusInteractorImpl.this.listener.onUserJoined();
                                    }
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)
                                        && MeetStatusInteractorImpl.this.listener != null) {
                                    MeetStatusInteractorImpl.this.listener.onRsvpStatusChanged(rsvpStatus);
                                }
                            }
                        }
                    }
                }
            }
        });
        this.connection.sendSubscribeRequest(request);
    }

    @Override
    public void onRefresh() {
        // Without a live subscription this does nothing, so a second call has no effect.
        if (!StringUtils.isEmpty(this.requestId)) {
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            request.setRequestId(this.requestId);
            request.putData("meet_key", this.meetKey);
            // No response callback is given, so the server's reply is not looked at.
            this.connection.sendRequest(request, null);
            // The local listener is dropped and the id cleared, which is what makes later calls
            // no-ops.
            this.connection.unregisterLongRequest(this.requestId);
            this.requestId = null;
        }
    }

    @Override
    public void onPageEvent(String meetKey, PageEventCallback listener) {
        // Only stores the key and callback; nothing is sent until onEnd.
        this.meetKey = meetKey;
        this.listener = listener;
    }
}
