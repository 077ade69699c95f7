/*
 * Fetches a group's "sr_channels" list with a RETRIEVE_LIST request and can keep it current
 * through a single subscription. retrieveChannels3 sends a one-shot request, and
 * handleChannelsResponse turns each listed id into a BinderEntity. subscribeChannels first closes
 * any earlier subscription, then opens a new one; every push triggers a fresh retrieveChannels3,
 * so the listener always receives the full list rather than a change. close ends the subscription.
 */
package app.binder;

import app.util.StringUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.BinderEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.update.TracerManager;

public class SRChannelListInteractorImpl implements ChannelListInteractor2 {

    public static final String TAG = "SRChannelListInteractorImpl";

    /**
     * Id of the current channel subscription, or null when there is none; at most one exists at a
     * time.
     */
    private String subscriptionId;
    private ApiClient client;

    public SRChannelListInteractorImpl() {
        // The ApiClient is fetched once from TracerManager at construction and used for every
        // request.
        this.client = TracerManager.getTracer();
    }


    @Override
    public void retrieveChannels3(String groupId, final ResultCallback2<List<BinderEntity>> listener){
        // A null or empty group id is reported as error 400 and no request is sent.
        if (TextUtils.isEmpty(groupId)) {
            if (listener != null) {
                listener.onError(400, "invalid group object");
            }
            return;
        }
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(groupId);

        request.putData("property", "sr_channels");

        Log.i(TAG, "retrieveChannels(), req={}", request);

        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleChannelsResponse(response, listener);
            }
        });
    }

    public void close(){
        unsubscribeChannels();
    }

    public void subscribeChannels(String groupId, final ResultCallback2<List<BinderEntity>> listener) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (listener != null) {
                listener.onError(400, "invalid group object");
            }
            return;
        }
        // Any earlier subscription is closed first, so a second subscribeChannels call replaces
        // the first instead of adding to it.
        unsubscribeChannels();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        client.subscribe(subscriptionId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // The pushed payload is ignored; each push refetches the whole channel list for
                // the same group and listener.
                retrieveChannels3(groupId, listener);
            }
        });
        // The request id equals subscriptionId, linking this long request to the listener
        // registered above and to unsubscribeChannels.
        request.setRequestId(subscriptionId);

        request.setObjectId(groupId);

        request.putData("property", "sr_channels");
        request.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", request);

        client.sendLongRequest(request);
    }

    private void unsubscribeChannels(){
        if (!StringUtils.isEmpty(subscriptionId)) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    private void handleChannelsResponse(JsonResponse response, ResultCallback2<List<BinderEntity>> listener){
        // A null response is logged and reported to the listener as error 500.
        if (response == null) {
            Log.w(TAG, "no response");
            if (listener != null) {
                listener.onError(500, "no response");
            }
            return;
        }

        // On success a missing payload or an empty "sr_channels" array gives an empty list, not an
        // error.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> channels = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> list = data.getObjectList("sr_channels");
                if (list != null && !list.isEmpty()) {
                    for (JsonWrapper json : list) {
                        String id = json.getString("id");
                        BinderEntity srChannel = new BinderEntity();
                        // Every channel receives the same object id, taken from
                        // MyProfileInteractorImpl's getAvatarUrl, alongside its own "id".
                        srChannel.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
                        srChannel.setId(id);
                        channels.add(srChannel);
                    }
                }
            }

            if (listener != null) {
                listener.onResult(channels);
            }
        } else {
            if (listener != null) {
                listener.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

}
