package app.callservice;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.call3.Call;
import app.call3.CallState;
import app.call4.CallManager;
import app.collab.MepCoreManager;
import app.collab.UserDirectory;
import app.core.InteractorFactory;
import app.core.ParcelableUser;
import app.events2.EventBus;
import app.events3.Callback;
import app.model.CallLog;
import app.model.User;
import app.peer.Peer;
import app.update.TracerManager;

/**
 * The calls' service: the peer of a call log (a user of the org's directory, or the signed-in
 * user, found by user id or phone number) and answering an incoming call (rejectCall marks the
 * call log DECLINED and tells the call's screens, CallManager.CallStatusEvent). Once in use it
 * follows the signed-in user's call logs: a status the server gives a log (a call cancelled,
 * declined or hung up) reaches that call's screens the same way, so a ring closes when its call
 * ends. One instance (getInstance()).
 */
public final class CallService {

    private static final String TAG = "CallService";
    private static final CallService INSTANCE = new CallService();
    /**
     * The signed-in user whose call logs are followed (each sign-in gives a new one) and the
     * subscription's request id.
     */
    private User followed;
    private String subscription;

    private CallService() {
    }

    public static CallService getInstance() {
        INSTANCE.followCallLogs();
        return INSTANCE;
    }

    /** Subscribes to the signed-in user's call logs (again after a new sign-in). */
    private void followCallLogs() {
        User me = MyProfileInteractorImpl.getInstance().getPermissions();
        String user = me == null ? null : me.getObjectId();
        ApiClient client = TracerManager.getTracer();
        if (client == null || me == followed) {
            return;
        }
        if (subscription != null) {
            client.removeSubscriptionListener(subscription);
            subscription = null;
        }
        followed = me;
        if (TextUtils.isEmpty(user)) {
            return;
        }
        subscription = UUID.randomUUID().toString();
        client.addSubscriptionListener(subscription, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String requestId) {
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                List<JsonWrapper> logs = response.getData() == null ? null : response.getData().getObjectList("call_logs");
                for (JsonWrapper row : logs != null ? logs : new ArrayList<JsonWrapper>()) {
                    CallLog log = new CallLog();
                    log.setId(row.getString("id"));
                    log.setObjectId(user);
                    Call call = new Call(log);
                    EventBus.getDefault().post(new CallManager.CallStatusEvent(call, call.getStatus()));
                }
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(subscription);
        req.setObjectId(user);
        req.setSubscribe(true);
        req.putData("property", "call_logs");
        client.sendLongRequest(req);
    }

    /** The user with that id as a Peer (a ParcelableUser), or null when the directory has none. */
    public Peer getPeerByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        User me = MyProfileInteractorImpl.getInstance().getPermissions();
        if (me != null && userId.equals(me.getUserId())) {
            return new ParcelableUser(me);
        }
        UserDirectory directory = directory();
        User user = directory == null ? null : directory.getRelation(userId);
        return user == null ? null : new ParcelableUser(user);
    }

    /**
     * The user whose phone, work phone or extension matches that number (PhoneNumberUtils.compare,
     * loose about formatting) as a Peer, or null.
     */
    public Peer getPeerByPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        User me = MyProfileInteractorImpl.getInstance().getPermissions();
        if (matches(me, phoneNumber)) {
            return new ParcelableUser(me);
        }
        UserDirectory directory = directory();
        if (directory != null) {
            for (User user : directory.getAllItems()) {
                if (matches(user, phoneNumber)) {
                    return new ParcelableUser(user);
                }
            }
        }
        return null;
    }

    /** Declines an incoming call: its call log's status becomes DECLINED. */
    public void rejectCall(Call call, final Callback<Void> callback) {
        if (call == null || call.getCallLog() == null) {
            if (callback != null) {
                callback.onError(400, "no call");
            }
            return;
        }
        Log.i(TAG, "rejectCall: {}", call.getId());
        InteractorFactory.getInstance().getSettingsInteractor().updateCallLog(call.getCallLog(),
                CallState.DECLINED.getCode(), new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        EventBus.getDefault().post(new CallManager.CallStatusEvent(call, CallState.DECLINED));
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
    }

    private static UserDirectory directory() {
        MepCoreManager core = MepCoreManager.getInstance();
        return core == null ? null : core.getUserDirectory();
    }

    private static boolean matches(User user, String phoneNumber) {
        return user != null && (PhoneNumberUtils.compare(phoneNumber, user.getPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, user.getWorkPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, user.getExtensionPhoneNumber()));
    }
}
