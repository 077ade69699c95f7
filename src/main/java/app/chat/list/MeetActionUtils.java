/*
 * Starts or joins audio calls from the chat list. handleStartAudioCall marks loading as started.
 * With a binder it goes straight to doStartAudioCall2; without one it first creates a channel, and
 * ChannelCreateCallback and BinderQueryCallback then lead back into doStartAudioCall2.
 * doStartAudioCall2 checks the binder's session and the enabled service types before
 * startAudioCall asks LiveMeetManager for an audio-only call. A successful call is stored in
 * CallStateManager, and each callback handled here ends by hiding the floating view.
 */
package app.chat.list;

import meet.call.CallStateManager;

import com.belrazo.util.Log;

import app.actionitem.ActionItemCallbacks;

import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.UserRelation;

import java.util.List;

import app.binder.MeetInteractor2;
import app.binder.SuccessCallback;

import app.livechat.MEPClientDelegate;

import app.meet.MeetInfo;
import app.meet.client.MEPClient;
import app.mvp.MxView;
import app.core.ParcelableUser;
import app.collab.MepCoreManager;
import app.common.AppInfo;
import app.events3.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.controller.CallController;
import meetings.MeetOptionsMapper;
import app.api.MeetService;

/**
 * Helpers for starting and joining audio calls.
 */
public class MeetActionUtils {
    private static final String TAG = "MeetActionUtils";

    /**
     * The binder id of the created channel arrives later in ChannelCreateCallback, so this method
     * returns before any call is started.
     */
    private static void createChannelAndCall(UserRelation relation, MxView view, ActionItemCallbacks callbacks, MeetInteractor2 interactor) {
        String lang = AppInfo.getLanguage();
        interactor.retrieveJoinUrl(relation, lang, false, new ChannelCreateCallback(view, callbacks));
    }

    /**
     * Package-private so the callback classes can reuse it; binder must be non-null. A null
     * session ends loading without starting anything.
     */
    static void doStartAudioCall2(UserBinder binder, MxView view, ActionItemCallbacks callbacks) {
        Log.d(TAG, "doStartAudioCall()");
        BoardUserGroup peer = binder.getSession();
        if (peer != null) {
            boolean checkMeetService = false;
            List<String> meetServiceType = MeetOptionsMapper.getEnabledServiceTypes();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType);
            // The call starts only when exactly one service type is enabled and it is
            // SERVICE_DEFAULT. With [SERVICE_DEFAULT] the call starts. An empty list, or
            // [SERVICE_DEFAULT, another], instead reports binder and peer through
            // onItemStatusChanged.
            if (meetServiceType.size() == 1 && "SERVICE_DEFAULT".equals(meetServiceType.get(0))) {
                checkMeetService = true;
            }
            if (checkMeetService) {
                startAudioCall(binder, peer, view, callbacks);
            } else {
                callbacks.onItemStatusChanged(binder, peer);
                view.hideFloatingView();
            }
        } else {
            Log.w(TAG, "Peer is null.");
            callbacks.onLoadFinished();
            view.hideFloatingView();
        }
    }

    /**
     * On success the call is stored and the binder is passed to callback. On error only the view
     * is hidden, so callback is never told of a failure.
     */
    public static void handleJoinAudioCall(UserBinder userBinder, MxView view, SuccessCallback<UserBinder> callback) {
        view.ensureFloatView();
        MeetInfo meetInfo = new MeetInfo(userBinder);
        LiveMeetManager.getInstance().joinAudioCall(meetInfo, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController callController) {
                Log.i(TAG, "handleJoinAudioCall: completed");
                CallStateManager.getInstance().setCall(callController);
                view.hideFloatingView();
                callback.onSuccess(userBinder);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "handleJoinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                view.hideFloatingView();
            }
        });
    }

    /**
     * onLoadStarted here is matched by onLoadFinished on most failure paths below. relation is
     * used only when binder is null, because a channel must be created first.
     */
    public static void handleStartAudioCall(UserBinder binder, UserRelation relation, MxView view, ActionItemCallbacks callbacks, MeetInteractor2 interactor) {
        Log.d(TAG, "handleStartAudioCall: ");
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getCallButtonListener();
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
        callbacks.onLoadStarted();
        if (binder == null) {
            Log.d(TAG, "handleStartAudioCall: ");
            createChannelAndCall(relation, view, callbacks, interactor);
        } else {
            doStartAudioCall2(binder, view, callbacks);
        }
    }

    /**
     * Builds audio-only, non-recording options without auto-join, taking the video flag from the
     * board manager. On success onStatusLoaded reports the group in place of onLoadFinished.
     */
    private static void startAudioCall(UserBinder meet, BoardUserGroup group, MxView view, ActionItemCallbacks callbacks) {
        MeetService.JoinOptions joinOptions = new MeetService.JoinOptions();
        joinOptions.audioOnly = true;
        joinOptions.autoJoin = false;
        joinOptions.videoOn = MepCoreManager.getInstance().getBoardManager().isVideoOn();
        joinOptions.meet = meet;
        joinOptions.recording = false;
        LiveMeetManager.getInstance().startAudioCall(null, new ParcelableUser(group), joinOptions, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController callController) {
                CallStateManager.getInstance().setCall(callController);
                callbacks.onStatusLoaded(group);
                view.hideFloatingView();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "startAudioCall: onError, errorCode={}, message={}", errorCode, message);
                // Error code 258 skips onLoadFinished; every other code ends the loading state.
                // The view is hidden either way.
                if (errorCode != 258) {
                    callbacks.onLoadFinished();
                }
                view.hideFloatingView();
            }
        });
    }
}
