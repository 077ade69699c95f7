/*
 * Holds the host app's listeners, callbacks and UI config for one meet session, and creates the
 * fragment that shows it. A controller built with a non-null session registers itself in
 * ActionListenerManager under a meet id and the fixed name "MeetSessionController". The setters
 * only store references and the getters return them, except that a default config is supplied when
 * none is set. cleanup resets every stored listener, callback and the config, and drops the
 * registration, but only once no meet is in progress.
 */
package com.belrazo.sdk.meet.impl;

import androidx.fragment.app.Fragment;
import android.widget.ImageButton;

import com.belrazo.binder.ui.call.audio.AudioCallFragment;
import com.belrazo.binder.ui.call.audio.CallManager;
import com.belrazo.binder.ui.meet.MeetFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

public class MeetSessionControllerImpl implements MeetSessionController {
    private static final String TAG = "MeetSessionControllerImpl";
    /**
     * Final and possibly null; when null, the constructor skips registration, checkup and cleanup
     * skip session work, and createMeetFragment returns null.
     */
    private final MeetSession meetSession;
    /**
     * Each listener and callback field stays null until its setter is called and is reset to null
     * by cleanup, so code reading them through the getters must handle null.
     */
    private ActionListener<Void> endOrLeaveMeetActionListener;
    private ActionListener<Void> inviteMemberActionListener;
    private ActionListener<User> memberProfileActionListener;
    private ActionListener<Void> switchToNormalViewActionListener;
    private ActionListener<Void> switchToFloatingViewActionListener;
    /**
     * Null means no config was set; getMeetSessionConfig then hands out a fresh default instead.
     */
    private MeetSessionConfig meetSessionConfig;
    private ActionListener<Void> addSharingFilesActionListener;
    private ActionListener<ApiCallback<Boolean>> twoFactorAuthActionListener;
    private ActionListener<Void> moreFilesActionListener;
    private ApiCallback<ImageButton> onAudioButtonCreatedCallback;
    private ApiCallback<ImageButton> onSpeakerButtonCreatedCallback;

    public MeetSessionControllerImpl(MeetSession mSession) {
        meetSession = mSession;
        // A null session is not registered here, so cleanup has nothing to remove for it either.
        if (mSession != null) {
            // The key is the meet id MeetManager reports at construction time, paired with the
            // fixed name that cleanup removes.
            ActionListenerManager.getInstance().putObject(MeetManager.getInstance().getMeetId(), "MeetSessionController", this);
        }
    }

    /**
     * The cast requires the session to be a MeetSessionImpl, or a ClassCastException is thrown;
     * with a null session nothing happens.
     */
    public void checkup() {
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).checkup();
        }
    }

    /**
     * 清理MeetSession相关的资源<br/>
     * Cleanup relative resources of the MeetSession
     */
    @Override
    public void cleanup() {
        // During a meet, cleanup returns without clearing anything, so listeners, config and
        // registration all survive; a later call after the meet ends is needed to release them.
        if (MeetManager.isInMeet()) {
            return;
        }
        // Clearing goes through the setters and covers all eleven stored fields.
        setEndOrLeaveMeetActionListener(null);
        setInviteMemberActionListener(null);
        setMemberProfileActionListener(null);
        setSwitchToNormalViewActionListener(null);
        setSwitchToFloatingViewActionListener(null);
        setMeetSessionConfig(null);
        setAddSharingFilesActionListener(null);
        set2FAActionListener(null);
        setOnAudioButtonCreatedCallback(null);
        setOnSpeakerButtonCreatedCallback(null);
        setMoreFilesActionListener(null);
        if (meetSession != null) {
            // The registration is removed by the id of the session's own meet, read at cleanup
            // time, together with the same fixed name.
            ActionListenerManager.getInstance().removeObject(meetSession.getMeet().getID(), "MeetSessionController");
        }
    }

    /**
     * 创建MeetFragment<br/>
     * Create MeetFragment, or an audio call fragment when the current call is an audio call
     *
     * @return the created fragment, or null when there is no MeetSession
     */
    @Override
    public Fragment createMeetFragment() {
        Log.i(TAG, "createMeetFragment() called");
        // Without a session no fragment is built, so callers must check the result for null before
        // showing it.
        if (meetSession == null) {
            Log.e(TAG, "meetSession can not be null, maybe you create MeetSessionController with null!!!");
            return null;
        }
        // A call known to CallManager takes precedence over the meet view; the check runs only
        // when the fragment is created, and a new fragment is returned each time.
        if (CallManager.getInstance().getCurrentCall() != null) {
            Log.i(TAG, "createMeetFragment: it is audio call");
            return new AudioCallFragment();
        } else {
            return new MeetFragment();
        }
    }

    /**
     * Like the other listener getters, this returns the stored reference or null, with no default,
     * unlike getMeetSessionConfig.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFactorAuthActionListener;
    }

    public ActionListener<Void> getAddSharingFilesActionListener() {
        return addSharingFilesActionListener;
    }

    public ActionListener<Void> getEndOrLeaveMeetActionListener() {
        return endOrLeaveMeetActionListener;
    }

    public ActionListener<Void> getInviteMemberActionListener() {
        return inviteMemberActionListener;
    }

    /**
     * 获取MeetSession会话<br/>
     * Get the MeetSession object
     *
     * @return MeetSession对象 - MeetSession
     */
    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    /**
     * The method will return MeetSessionConfig object.<br/>
     * 获取MeetSessionConfig对象<br/>
     * It will return a new default MeetSessionConfig object if none has been set.
     */
    public MeetSessionConfig getMeetSessionConfig() {
        // The default is built anew on each call and never stored, so changes made to it are lost
        // unless it is passed to setMeetSessionConfig.
        if (meetSessionConfig == null) {
            return new MeetSessionConfig();
        } else {
            return meetSessionConfig;
        }
    }

    public ActionListener<User> getMemberProfileActionListener() {
        return memberProfileActionListener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    public ApiCallback<ImageButton> getOnAudioButtonCreatedCallback() {
        return onAudioButtonCreatedCallback;
    }

    public ApiCallback<ImageButton> getOnSpeakerButtonCreatedCallback() {
        return onSpeakerButtonCreatedCallback;
    }

    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return switchToFloatingViewActionListener;
    }

    public ActionListener<Void> getSwitchToNormalViewActionListener() {
        return switchToNormalViewActionListener;
    }

    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> actionListener) {
        this.twoFactorAuthActionListener = actionListener;
    }

    @Override
    public void setAddSharingFilesActionListener(ActionListener<Void> actionListener) {
        this.addSharingFilesActionListener = actionListener;
    }

    /**
     * 设置结束meet或退出meet时候的回调监听<br/>
     * The given ActionListener is released when cleanup is called.
     *
     * @param listener the action listener
     */
    @Override
    public void setEndOrLeaveMeetActionListener(ActionListener<Void> listener) {
        this.endOrLeaveMeetActionListener = listener;
    }

    /**
     * 设置邀请Meet成员对应action的回调监听<br/>
     *
     * @param listener the action listener
     */
    @Override
    public void setInviteMemberActionListener(ActionListener<Void> listener) {
        this.inviteMemberActionListener = listener;
    }

    /**
     * 设置Meet sdk ui界面配置<br/>
     *
     * @param config the MeetSessionConfig
     * @see MeetSessionConfig
     */
    @Override
    public void setMeetSessionConfig(MeetSessionConfig config) {
        this.meetSessionConfig = config;
    }

    /**
     * 设置会议成员点击时的回调监听<br/>
     *
     * @param listener the action listener
     */
    @Override
    public void setMemberProfileActionListener(ActionListener<User> listener) {
        this.memberProfileActionListener = listener;
    }

    @Override
    public void setMoreFilesActionListener(ActionListener<Void> actionListener) {
        this.moreFilesActionListener = actionListener;
    }

    @Override
    public void setOnAudioButtonCreatedCallback(ApiCallback<ImageButton> callback) {
        this.onAudioButtonCreatedCallback = callback;
    }

    @Override
    public void setOnSpeakerButtonCreatedCallback(ApiCallback<ImageButton> callback) {
        this.onSpeakerButtonCreatedCallback = callback;
    }

    @Override
    public void setSwitchToFloatingViewActionListener(ActionListener<Void> listener) {
        this.switchToFloatingViewActionListener = listener;
    }

    @Override
    public void setSwitchToNormalViewActionListener(ActionListener<Void> listener) {
        this.switchToNormalViewActionListener = listener;
    }
}
