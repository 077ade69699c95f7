/*
 * Shows the ringing page for an incoming meet or call and turns the user's answer into a join,
 * accept or decline. Both onCreate and onNewIntent rebuild the meet field from the intent extras,
 * then bind a fresh CallPresenter to it before the base class runs. Every override here reads that
 * one field and returns a false or null fallback while it is null. Accepting goes through
 * acceptCall, which first asks to leave any meet already in progress. It then reaches
 * onJoinClicked, which tries a cached ring controller, then a cached join listener, then a
 * connection check, and only then joins or accepts by itself.
 */
package com.belrazo.binder.ui.meet.ring;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.call2.AbstractRingingActivity;
import app.call2.CallPresenter;
import app.call2.RingCallManager;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.common.AppInfo;
import app.common.MeetUtil;
import app.core2.ApplicationDelegate;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.core.KeyedCache;
import app.image.BinderLauncher;
import app.meet.MeetInfo;
import app.meet.RingController;
import app.meet.client.MEPClientInternal;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.events3.EventCallback;
import parcel.ParcelUtils;
import app.update.TracerManager;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import meet.config.MeetFeatureConfig;

import java.util.List;

/**
 * meet ring call page
 */
public class MeetRingActivity extends AbstractRingingActivity {

    /**
     * The user's binder for the ringing meet, set by createMeet. It stays null when no intent so
     * far carried a usable value object, and in that case initBoard finishes the page.
     */
    private UserBinder meet;

    @Override
    protected void checkOneOneChat(ResultCallback2<Boolean> callback) {
        if (meet != null && meet.isCallFlagSet()) {
            List<BoardUserGroup> members = meet.getSessions();
            BoardUserGroup peerMember = null;
            // With three sessions the loop never runs, so peerMember stays null and the answer is
            // false even for a call.
            if (members != null && members.size() == 2) {
                for (BoardUserGroup member : members) {
                    if (!member.isMyself2()) {
                        peerMember = member;
                        break;
                    }
                }
            }
            if (peerMember != null) {
                MepCoreManager.getInstance().getActivityManager().fetchMemberInfo(peerMember.getUserId(), ConversationManager.getPermissionMask(peerMember), new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder userBinder) {
                        if (userBinder != null) {
                            if (callback != null)
                                callback.onResult(true);
                        } else {
                            if (callback != null)
                                callback.onResult(false);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null)
                            callback.onResult(false);
                    }
                });
            } else {
                if (callback != null)
                    callback.onResult(false);
            }
        } else {
            if (callback != null)
                callback.onResult(false);
        }
    }

    @Override
    protected boolean isMeetStarted() {
        return false;
    }

    @Override
    protected boolean isIncomingCall() {
        // A plain meet always counts as incoming, but a call counts only with more than two
        // members: a call-flagged meet with 2 members gives false, and with 3 gives true.
        return meet != null && (!meet.isCallFlagSet() || meet.getTotalMembers() > 2);
    }

    @Override
    protected void sendQuickReply(String text, boolean isVoiceMemo) {
        // The quick reply doubles as the decline: the presenter declines the meet and carries the
        // text or voice memo flag with it.
        presenter.declineWithMessage(text, isVoiceMemo);
    }

    @Override
    protected boolean canLeaveMessage() {
        if (meet == null)
            return false;
        // When the meet is not a call, or isAllowed() is false, this returns true without looking
        // at members. Otherwise a message is allowed only in a two-session call whose other member
        // has a relation in the session info.
        if (!meet.isCallFlagSet() || !MyProfileInteractorImpl.getInstance().getPermissions().isAllowed())
            return true;

        List<BoardUserGroup> members = meet.getSessions();
        if (members != null && members.size() == 2) {
            for (BoardUserGroup member : members) {
                if (!member.isMyself2() && MepCoreManager.getInstance().getSessionInfo().getRelationByUserId(member.getUserId()) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void acceptCall(final View view) {
        if (meet == null)
            return;

        // While another meet runs, the switch dialog decides: onSafeSwitchConfirmed leaves that
        // meet and then calls onJoinClicked, or it finishes the page on any other button.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i("MeetRingActivity", "safeSwitchAccount: meet existing");
            AppInfo.showSwitchMeetDialog(this, (dialog, which) -> onSafeSwitchConfirmed(view, dialog, which));
        } else {
            onJoinClicked(view);
        }
    }

    @Override
    protected void declineCall(View view) {
        // Declining only tells the presenter, and this override does not close the page.
        if (presenter != null) {
            presenter.decline(true);
        }
    }

    /**
     * Tries join handlers in a fixed order and stops at the first that applies: a cached
     * "MeetRingController", then a cached "MeetJoinListener", then a session check, then
     * BinderLauncher. Only after all of them does it accept the call or join the meet directly.
     * The two cached handlers get a MeetInfo wrapping meet, and the page closes after them.
     */
    final void onJoinClicked(View view) {
        RingController ringController = (RingController) KeyedCache.getInstance().get(null, "MeetRingController");
        if (ringController != null) {
            // A cached controller without a meet state still ends the method here, so nothing
            // joins and the page stays open.
            if (ringController.getMeetState() != null) {
                ringController.getMeetState().onItemClick(view, new MeetInfo(meet));
                MeetRingActivity.super.finish();
            }
            return;
        }
        EventCallback callback = (EventCallback) KeyedCache.getInstance().get(null, "MeetJoinListener");
        if (callback != null) {
            Log.i("MeetRingActivity", "Click join button: notify callback");
            callback.onItemClick(null, new MeetInfo(meet));
            MeetRingActivity.super.finish();
            return;
        }

        // check session
        if (ApplicationDelegate.getInstance().getConnectionChecker() != null && !ApplicationDelegate.getInstance().getConnectionChecker().isConnected()) {
            // Reached when a connection checker exists and reports no connection. The dialog gets
            // the intent's "user_id" extra, or the tracer's user id when that extra is null or
            // empty.
            Log.d("MeetRingActivity", "onAllPermissionsGranted: session timeout");
            String loginId = getIntent().getStringExtra("user_id");
            showSessionExpiredDialog(this, TextUtils.isEmpty(loginId) ? TracerManager.getTracer().getUserId() : loginId);
            return;
        }

        MeetUtil.showCalendarEventDialog(meet);

        // When the launcher handles the meet, neither the call accept nor the meet join below
        // runs.
        if (BinderLauncher.launchUserBinder(meet, this))
            return;

        if (meet.isCallFlagSet()) {    // started by call
            // A system phone call holds the microphone, so the call is not accepted, and the alert
            // closes the page once dismissed.
            if (AndroidUtils.isPhoneInUse(this)) {
                Log.w("MeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showSimpleAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Unable_to_access_microphone), new MXAlertDialog.Callback() {
                    @Override
                    public void onDismiss() {
                        MeetRingActivity.this.finish();
                    }
                });
                return;
            }
            LiveMeetManager.acceptCall(this, meet, null);
            finish();
        } else {
            // A plain meet joins with the camera on and audio as MeetFeatureConfig allows. This
            // branch leaves the page open, and a join error is only logged.
            boolean isCamOn = true;
            boolean isAudioOn = MeetFeatureConfig.canJoinAudio();
            LiveMeetManager.getInstance().setMeetFlagsFrom(isCamOn, isAudioOn);
            MEPClientInternal.joinMeet(this, meet.getMeetSessionKey(), null, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String errorDesp) {
                    Log.e("MeetRingActivity", "joinMeet onError, errorCode={}, message={}", errorCode, errorDesp);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // meet and presenter are set before super.onCreate, and the view is attached to the
        // presenter only after it.
        createMeet();
        initBoard();
        super.onCreate(savedInstanceState);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first because createMeet reads getIntent(), which would otherwise still
        // return the intent that started the activity.
        super.setIntent(intent);
        createMeet();
        initBoard();
        super.onNewIntent(intent);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected String getMeetId() {
        return (meet != null) ? meet.getMeetSessionKey() : null;
    }

    @Override
    protected String getCallerName() {
        return (meet != null) ? meet.getDisplayName() : null;
    }

    @Override
    protected BoardUserGroup getRingCaller() {
        return meet != null ? meet.getSession() : null;
    }

    /**
     * If the intent has neither a UserBinderVO nor a MeetBinderObjectVO this returns early, keeping the previous meet and skipping
     * the last-ring-call update. With a null intent, the previous meet, possibly null, is still
     * recorded.
     */
    private void createMeet() {
        if (getIntent() != null) {
            // When both extras are present the UserBinderVO wins; the board value object is used
            // only when it is the sole one.
            UserBinderVO meetVO = ParcelUtils.fromParcelable(getIntent().getParcelableExtra("UserBinderVO"));
            MeetBinderObjectVO boardVO = ParcelUtils.fromParcelable(getIntent().getParcelableExtra(MeetBinderObjectVO.KEY));
            if (meetVO == null && boardVO != null) {
                // A ring by account (Navigator.navigateToRingWithAccount) names the meet's board:
                // this user's board of that meet.
                this.meet = boardVO.toMeetBinderObject().getUserBoard();
            } else if (meetVO == null) {
                Log.e("MeetRingActivity", "createMeetObj: UserBinderVO is null!");
                return;
            } else {
                this.meet = meetVO.toUserBinder();
            }
        } else {
            Log.e("MeetRingActivity", "createMeetObj: invalid intent!");
        }
        // Records meet in RingCallManager, including when the intent was null and meet still holds
        // the earlier value.
        RingCallManager.getInstance().setLastRingCall(meet);
    }

    private void initBoard() {
        // Each call replaces presenter with a new CallPresenter bound to meet, so an onNewIntent
        // without usable extras rebinds the previous meet. With no meet at all the page finishes.
        if (meet != null) {
            presenter = new CallPresenter();
            presenter.bindMeet(meet);
        } else {
            Log.d("MeetRingActivity", "meet userBoard is null");
            finish();
        }
    }

    /**
     * safe switch to new call
     */
    private void onSafeSwitchConfirmed(View view, DialogInterface dialog, int which) {
        // Any button other than positive closes the page. On confirm, a spinner shows while the
        // current meet is left. Join then proceeds after the spinner is dismissed, whether leaving
        // succeeds or fails.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHudManager.showSpinner(MeetRingActivity.this);
            LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    ProgressHudManager.dismiss2();
                    onJoinClicked(view);
                }

                @Override
                public void onError(MeetError error) {
                    ProgressHudManager.dismiss2();
                    onJoinClicked(view);
                }
            });
        } else {
            finish();
        }
    }

}
