/*
 * Opens the chat screen for a binder the caller looked up, or reports why it can't. The binder
 * must be non-null and not a meet, transaction, subscription or group board, and an SR binder is
 * refused for restricted users. ACD binders also need an unrestricted user and a known routing
 * channel. An SR binder that is not a user board opens the SR detail fragment, any other binder
 * opens the chat activity, and both report success with null.
 */
package app.meet.client;

import android.content.ContextWrapper;
import android.os.Bundle;

import app.binder.ResultCallback2;
import app.core.ErrorMapper;
import app.core2.ApplicationDelegate;
import app.events3.Callback;
import app.model.UserBinder;
import app.sr.create.SrDetailFragment;
import app.binder.MyProfileInteractorImpl;
import app.image.RoutingUtil;
import parcel.ParcelUtils;
import app.activity.ActivityProvider;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

class OpenChatCallback implements ResultCallback2<UserBinder> {
    final /* synthetic */ Callback callback;
    /**
     * Passed to the chat intent as a string; the SR detail screen uses the binder's own sequence
     * instead.
     */
    final /* synthetic */ long sequence;
    final /* synthetic */ Bundle extras;

    OpenChatCallback(Callback callback, long sequence, Bundle bundle) {
        this.callback = callback;
        this.sequence = sequence;
        this.extras = bundle;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        // For example, a restricted user's SR binder fails this test and gets
        // MEPObjectNotFoundError rather than a permission error.
        if (userBinder != null && !userBinder.isMeet() && (!userBinder.isSr() || !MyProfileInteractorImpl.getInstance().getPermissions().isRestricted()) && !userBinder.isTransaction() && !userBinder.isSubscription() && !userBinder.isGroupBoard()) {
            ContextWrapper contextWrapper = ActivityProvider.getInstance().getCurrentContext();
            if (contextWrapper == null) {
                // Used when no current context is available.
                contextWrapper = MEPClientInternal.getApplication();
            }

            // ACD binders are refused for restricted users.
            if (userBinder.isAcd() && MyProfileInteractorImpl.getInstance().getPermissions().isRestricted()) {
                if (this.callback != null) {
                    MeetingError meetingError2 = MeetingError.MEPPermissionError;
                    this.callback.onError(meetingError2.getErrorCode(), meetingError2.getErrorMessage());
                }
                return;
            }
            // An ACD binder also needs a routing channel that the org still has.
            if (userBinder.isAcd() && RoutingUtil.getChannelEntity(userBinder.getRoutingChannel()) == null) {
                if (this.callback != null) {
                    MeetingError meetingError = MeetingError.MEPPermissionError;
                    this.callback.onError(meetingError.getErrorCode(), meetingError.getErrorMessage());
                }
                return;
            }

            // SR binders that are also user boards take the chat branch instead.
            if (userBinder.isSr() && !userBinder.isUserBoard()) {
                Bundle bundle = new Bundle();
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(userBinder);
                // The binder is copied into a UserBinderVO and wrapped with ParcelUtils so it can
                // go into the Bundle.
                bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
                bundle.putLong("type_channel_sequence", userBinder.getSequence());
                // Started from ApplicationDelegate's context, not from the context chosen above.
                UIDeviceHelper.startStackActivityWithTag(ApplicationDelegate.getContext(), Navigator.getActivityClass(8), SrDetailFragment.class.getName(), bundle, SrDetailFragment.TAG);
                if (this.callback != null) {
                    this.callback.onSuccess(null);
                    return;
                }
                return;
            } else {
                OpenChat.ChatActivity.startActivity(contextWrapper, OpenChat.ChatActivity.createIntent(contextWrapper, userBinder, String.valueOf(this.sequence), this.extras));
                if (this.callback != null) {
                    this.callback.onSuccess(null);
                    return;
                }
                return;
            }
        }
        Log.w("MEPClientInternal", "openChat: chat not exists or type not supported.");
        if (this.callback != null) {
            MeetingError meetingError3 = MeetingError.MEPObjectNotFoundError;
            this.callback.onError(meetingError3.getErrorCode(), meetingError3.getErrorMessage());
        }
    }

    @Override
    public void onError(int error, String errorMsg) {
        if (this.callback != null) {
            // The server code passes through ErrorMapper and then mapErrorType, while the server's
            // message goes through unchanged.
            this.callback.onError(MEPClientInternal.mapErrorType(ErrorMapper.mapServerCode(error)), errorMsg);
        }
    }
}
