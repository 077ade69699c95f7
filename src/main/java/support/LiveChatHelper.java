package support;

import app.binder.ResultCallback2;
import app.core.InteractorFactory;
import app.model.UserBinder;
import com.belrazo.util.Log;

/**
 * Live chat (ACD) of a routing channel: a client who has no live chat on a channel yet gets a new
 * one, the same ACD_SR_CREATE_REQUEST a service request uses, marked as ACD instead of SR.
 */
public final class LiveChatHelper {
    private static final String TAG = "LiveChatHelper";

    private LiveChatHelper() {
    }

    /**
     * Opens a new live chat on the channel and hands on the board id of its chat.
     *
     * @param callback  gets the board id, or the server's error
     * @param name      subject of the chat ("" for none)
     * @param channelId the routing channel (BinderEntity.getChannelId())
     */
    public static void resolveChatId(ResultCallback2<String> callback, String name, long channelId) {
        Log.d(TAG, "resolveChatId: channel={}", channelId);
        InteractorFactory.getInstance().getNotificationInteractor().createRequest(name, "", channelId,
                true, false, null, null, null, null, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder chat) {
                        if (callback != null) {
                            callback.onResult(chat.getBoardId());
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
}
