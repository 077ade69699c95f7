/*
 * Presenter for the meet preview: it joins a meet anonymously with credentials, joins a scheduled
 * meet by the binder's session key, or joins an audio call, and after a successful join turns the
 * user's audio and video choice into meet policy flags. While a view is attached, a main-looper
 * handler polls the meet state every 5 seconds and tells the view when the meet has ended. The
 * auto-mute choice is stored per signed-in user in SharedPreferences. setData and setSessionCode
 * must run before attachView, because the first poll reads the binder's session key or, when there
 * is no binder, the session code.
 */
package app.meet.ui;

import app.core.ParcelableUser;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;

import app.binder.ResultCallback2;
import app.binder.MyProfileInteractorImpl;

import app.meet.MeetInfo;

import meet.call.CallStateManager;

import app.controller.CallController;

import app.events3.Callback;

import meet.config.MeetFeatureConfig;
import meet.config.MeetPolicy;

public class MeetPreviewPresenterImpl implements MeetPreviewPresenter {
    public static final String TAG = "o0";

    /**
     * Null whenever no view is attached; every callback checks it before touching the view.
     */
    private MeetPreviewView view = null;
    private UserBinder userBinder;
    /**
     * Null when no user id is known, in which case the auto-mute preference is neither saved nor
     * read.
     */
    private final SharedPreferences prefs;
    /**
     * The anonymous session code, used for polling only when userBinder is null.
     */
    private String meetId;

    private final Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message triggers one asynchronous meet-state query; the session key of
            // userBinder takes precedence over meetId.
            LiveMeetManager.getInstance().getMeetInfo(userBinder!=null?userBinder.getMeetSessionKey():meetId, new ResultCallback2<Integer>() {
                @Override
                public void onResult(Integer state) {
                    // Rescheduling happens only while a view is attached, and replaces any poll
                    // already pending so only one loop runs.
                    if (view == null) {
                        return;
                    }
                    // State 0 reports the meet as ended: the view shows the ended error and all
                    // pending polls are dropped, which ends the loop.
                    if (state == 0) {
                        view.onMeetEnded();
                        pollHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                    pollHandler.removeMessages(0);
                    pollHandler.sendEmptyMessageDelayed(0, 5000);
                }

                // A failed query keeps polling at the same 5-second interval instead of stopping.
                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view == null) {
                        return;
                    }
                    pollHandler.removeMessages(0);
                    pollHandler.sendEmptyMessageDelayed(0, 5000);
                }
            });
        }
    };

    /**
     * The preferences file is named user_cfg_ plus the user id, for example user_cfg_42 for user
     * 42, so each signed-in user keeps a separate auto-mute setting.
     */
    MeetPreviewPresenterImpl() {
        // Save auto mute state in shared prefs
        String userId = MyProfileInteractorImpl.getInstance().getPermissions().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            String prefsName = "user_cfg_" + userId;
            prefs = ApplicationDelegate.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
    }

    private void showLoading() {
        if (view != null) {
            view.ensureFloatView();
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideFloatingView();
        }
    }

    /**
     * Runs after a join succeeds and before the view is told; autoMuteOnEntry is left untouched
     * when autoMute is null.
     */
    private static void applyAudioSettings(Boolean autoMute, boolean videoOn) {
        MeetPolicy.PolicyFlags policyFlags = new MeetPolicy.PolicyFlags();

        if (autoMute == null) {
            policyFlags.autoJoinVoip = false;
        } else {
            policyFlags.autoJoinVoip = true;
            // A null autoMute turns off automatic VoIP; otherwise it becomes mute-on-entry.
            policyFlags.autoMuteOnEntry = autoMute;
        }

        // An attendee without attendee video enabled never starts video; for example, videoOn true
        // still gives autoStartVideo false.
        if (LiveMeetManager.getInstance().isAttendee() && !MeetFeatureConfig.canAttendeeVideo()) {
            policyFlags.autoStartVideo = false;
        } else {
            policyFlags.autoStartVideo = videoOn;
        }

        LiveMeetManager.getInstance().setMeetFlags2(policyFlags);
    }

    @Override
    public void joinMeetWithCredentials(String email, String userName, String password, String sessionCode, Boolean autoMute, boolean videoOn) {
        // The manager takes the arguments in the order session code, user name, email, password;
        // the waiting status is ignored.
        LiveMeetManager.getInstance().joinSessionAsAnonymous(sessionCode, userName, email, password, new LiveMeetManager.JoinCallback() {
            @Override
            public void onSuccess(String sessionKey) {
                applyAudioSettings(autoMute, videoOn);
                if(view!=null){
                    view.onMeetJoined(sessionKey);
                    view.hideFloatingView();
                }
            }
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if(view!=null){
                    view.hideFloatingView();
                    view.showJoinError(errorCode, errorMsg);
                }
            }
            @Override
            public void onWaiting(LiveMeetManager.WaitingStatus status) {}
        });
    }

    @Override
    public void joinScheduledMeet(Boolean autoMute, boolean videoOn) {
        // Returns without any view feedback when a meet is already running or the binder has no
        // session key; the loading view appears only after both checks pass.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG,"joinMeet meetId"+userBinder.getMeetSessionKey());
        if (TextUtils.isEmpty(userBinder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.ensureFloatView();
        }

        LiveMeetManager.getInstance().joinMeetAnonymously(userBinder.getMeetSessionKey(), new LiveMeetManager.JoinCallback() {
            @Override
            public void onSuccess(String sessionKey) {
                applyAudioSettings(autoMute, videoOn);
                if (view != null) {
                    view.onMeetJoined(sessionKey);
                    view.hideFloatingView();
                }
            }
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showJoinError(errorCode, errorMsg);
                }
            }
            @Override
            public void onWaiting(LiveMeetManager.WaitingStatus status) {}
        }, null);
    }

    /**
     * Written asynchronously through apply; without prefs the value is dropped.
     */
    @Override
    public void setAutoMute(boolean autoMute) {
        if (prefs != null) {
            prefs.edit().putBoolean("auto_mute", autoMute).apply();
        }
    }

    @Override
    public boolean isAutoMute() {
        // Defaults to false, meaning join unmuted, when nothing is stored or there are no prefs.
        if (prefs != null) {
            return prefs.getBoolean("auto_mute", false);
        }
        return false;
    }

    @Override
    public void setData(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    @Override
    public void setSessionCode(String sessionCode) {
        meetId = sessionCode;
    }

    @Override
    public void joinAudioCall(Boolean autoMute, boolean videoOn) {
        // During a system phone call the join is refused with the microphone error before any
        // loading view appears.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showError(ApplicationDelegate.getString2(R.string.Unable_to_access_microphone));
            }
            return;
        }

        showLoading();
        MeetInfo meetInfo = new MeetInfo(userBinder);
        LiveMeetManager.getInstance().joinAudioCall(meetInfo, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController call) {
                Log.i(TAG, "joinAudioCall: completed");

                // The connected call is registered with CallStateManager before the flags are
                // applied and the view navigates; the bundle carries the peer user from the binder
                // session under call_peer_user.
                CallStateManager.getInstance().setCall(call);
                applyAudioSettings(autoMute, videoOn);
                hideLoading();

                Bundle extras = new Bundle();
                extras.putParcelable("call_peer_user", new ParcelableUser(userBinder.getSession()));
                if (view != null) {
                    // meetInfo is handed over as the CallHost.
                    view.onAudioCallConnected(meetInfo, extras);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMessage);
                hideLoading();
                if (view != null) {
                    view.showJoinError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void attachView(MeetPreviewView view) {
        this.view = view;

        // Sends the first poll at once; later polls follow every 5 seconds from the result
        // callbacks.
        pollHandler.sendEmptyMessage(0);
    }

    @Override
    public void detachView() {
        this.view = null;

        // Also drops pending delayed polls; a request already in flight does not reschedule.
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void destroy() {

    }
}
