package app.callservice;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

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
import app.model.User;
import app.peer.Peer;

/**
 * The calls' service: the peer of a call log (a user of the org's directory, or the signed-in
 * user, found by user id or phone number) and answering an incoming call (rejectCall marks the
 * call log DECLINED and tells the call's screens, CallManager.CallStatusEvent). One instance (getInstance()).
 */
public final class CallService {

    private static final String TAG = "CallService";
    private static final CallService INSTANCE = new CallService();

    private CallService() {
    }

    public static CallService getInstance() {
        return INSTANCE;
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
