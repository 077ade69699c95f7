/*
 * Runs the live meeting screen as a passive view: a MeetController presenter, created here for a
 * plain meeting or assigned by a subclass, calls the MeetView methods to update the title bar,
 * control buttons, notices and panels. onClick, the share and more menus and MeetShareListener
 * pass the user's actions back to that presenter or to the LiveMeetManager singleton, whose audio,
 * video, host and sharing flags the buttons read. mPanelId records whether the meeting panel (a
 * child LiveMeetPanelFragment in meet_control_container) or the inflated call view is showing, and
 * the chat badge view also serves as the call-duration badge. A main-looper Handler delivers the
 * duration tick and the delayed close. Lifecycle order matters: onCreate builds the handler and
 * ShareFileHelper; onViewCreated binds views, picks the panel, attaches the presenter and
 * registers for EventBus; onDestroyView unregisters and drops pending messages; onDestroy cleans
 * up and releases the presenter.
 */
package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPanelFragment;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetController;
import com.belrazo.binder.ui.meet.MeetView;
import com.belrazo.binder.ui.meet.ShareFileHelper;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.google.android.material.snackbar.Snackbar;

import app.binder.PresenceInteractor;
import app.call3.CallState;
import app.common.DateUtils2;
import app.config.ElementType2;
import app.meet.pager.FilePresentingProviderImpl;
import app.image.FragmentUtil;
import app.model.Folder;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.mvp.MxFragment;
import app.peer.Peer;
import app.ui.chat.ChatFragment;
import icepick.Icepick;
import icepick.State;
import ixvalor.IxvaLorFragment;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The live meeting screen hosted by LiveMeetActivity: the meeting's title bar (topic, recording,
 * chat badge), the meeting panel (LiveMeetPanelFragment: shared page and video) or, for a
 * one-to-one call, the call view (peer, call status and duration), and the control bar (audio,
 * video, share, people, chat, more, leave). The presenter (a LiveMeetPresenter) does the meeting
 * work; this view only shows what it is told and hands on the user's taps.
 * <p>
 * A plain meeting uses this class as it is and always shows the meeting panel. The call screens
 * (app.call4.CallFragment, meet.call.MeetCallFragment) create their own presenter with the call
 * and choose between the call view and the panel.
 */
public class AbsMeetFragment extends MxFragment implements MeetView, View.OnClickListener {
    private static final String TAG = "AbsMeetFragment";

    /** uiHandler message: one second of a connected call passed (the duration ticks). */
    protected static final int MSG_CALL_TICK = 1004;
    /** uiHandler message: close the screen. */
    private static final int MSG_FINISH = 1005;

    /**
     * Panel ids for mPanelId; PANEL_NONE is 0, the int default, so a new fragment has no panel
     * until showMeetControlPanel or initCallView sets one.
     */
    protected static final int PANEL_NONE = 0;
    protected static final int PANEL_CONTROL = 1;
    protected static final int PANEL_CALL = 2;

    /** Which panel the screen shows (PANEL_*), kept across re-creation. */
    @State
    int mPanelId;
    /** The meeting's link (to copy or share), kept across re-creation. */
    @State
    String mMeetLink;

    /**
     * The presenter; null before onViewCreated unless a subclass sets it first, and null again
     * after onDestroy, which is why every click, menu and share callback checks it.
     */
    protected MeetController<MeetView> meetController;
    /**
     * Runs on the main looper, so MSG_CALL_TICK and MSG_FINISH are handled on the UI thread; set
     * to null in onDestroy, after which finishWithDelay closes at once.
     */
    protected Handler uiHandler;
    /** When the call connected (ms), 0 while not connected. */
    protected long connectedTime;
    /** The call view's duration text and status text. */
    protected TextView durationView;
    /**
     * Both are set only by initCallView and cleared in onDestroyView, so each use null-checks
     * them.
     */
    protected TextView statusView;
    /** The title bar's second badge: the duration of a call shown with the meeting panel. */
    protected TextView secondaryBadgeView;
    /** The peer the call rings (outgoing call), when known. */
    protected Peer pendingCallback;
    /** The keypad (DTMF) button of the call view: usable while the call is connected. */
    protected View keypadButton;
    /** The user joined the meeting's audio. */
    protected boolean audioJoined;

    /**
     * True only when onViewCreated created the presenter itself; only then does this class call
     * attachView.
     */
    private boolean ownsPresenter;
    private TextView titleView;
    private TextView recordingView;
    private TextView chatBadgeView;
    private TextView noticeView;
    private TextView audioButton;
    private TextView videoButton;
    private TextView shareButton;
    private View loadingView;
    private View callView;
    private TextView peerNameView;
    private MXAvatarImageView peerAvatarView;
    /**
     * The looping ring-back player; non-null only between startRingback and stopRingback.
     */
    private MediaPlayer ringback;
    /**
     * At most one snackbar is shown: each new one first dismisses the previous through
     * dismissSnackbar.
     */
    private Snackbar snackbar;
    /**
     * Last known mute state of oneself, set from the roster, the presenter or a host mute;
     * updateAudioButton reads it for the Mute/Unmute label.
     */
    private boolean audioMuted;
    /**
     * Remembered so onHostChanged toasts only when the user becomes host, not on every repeated
     * true.
     */
    private boolean hostOfMeet;
    /** Shares content other than the screen (the meet's add-file entries: workspace files, whiteboard, note...). */
    private ShareFileHelper shareFileHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Icepick must restore the @State fields before onViewCreated reads mPanelId.
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper(), this::handleUiMessage);
        // Created once per fragment instance and paired with shareFileHelper.destroy in onDestroy;
        // its picks come back through MeetShareListener.
        shareFileHelper = new ShareFileHelper(this, permissionHelper, new MeetShareListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_meet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tv_meet_title);
        recordingView = view.findViewById(R.id.tv_recording);
        chatBadgeView = view.findViewById(R.id.tv_badge);
        noticeView = view.findViewById(R.id.tv_meet_notice);
        loadingView = view.findViewById(R.id.progress_loading);
        audioButton = view.findViewById(R.id.btn_meet_audio);
        videoButton = view.findViewById(R.id.btn_meet_video);
        shareButton = view.findViewById(R.id.btn_meet_share);
        // The same TextView carries the chat count and a call's duration; setChatBadge and onTick
        // check mPanelId and connectedTime so that one does not overwrite the other.
        secondaryBadgeView = chatBadgeView;
        int[] buttons = {R.id.btn_meet_audio, R.id.btn_meet_video, R.id.btn_meet_share, R.id.btn_meet_people,
                R.id.btn_meet_chat, R.id.btn_meet_more, R.id.btn_meet_leave};
        // Every listed control goes to onClick, which tells them apart by view id.
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
        if (!TextUtils.isEmpty(LiveMeetManager.getInstance().getMeetTopic())) {
            titleView.setText(LiveMeetManager.getInstance().getMeetTopic());
        }

        // A subclass that assigns meetController before calling super.onViewCreated keeps its own
        // presenter; here ownsPresenter stays false and attachView below is skipped.
        if (meetController == null) {
            // A plain meeting: no call screen created a presenter.
            meetController = new LiveMeetPresenter();
            meetController.onPresenterCreated(null);
            ownsPresenter = true;
        }
        // Only the exact base class always opens the meeting panel; a subclass gets its call view
        // back here only when re-created with mPanelId saved as PANEL_CALL, otherwise it chooses
        // the panel itself.
        if (getClass() == AbsMeetFragment.class) {
            showMeetControlPanel();
        } else if (mPanelId == PANEL_CALL && savedInstanceState != null) {
            initCallView();
        }
        if (ownsPresenter) {
            meetController.attachView(this);
        }
        // Registration comes after the views are bound so onAudioChoice can show the loading view;
        // it is undone first in onDestroyView.
        EventBusHelper.register(this);
        // The meet was started or joined with its audio to be joined (LiveMeetManager.isAutoJoinAudio): no tap.
        if (savedInstanceState == null && LiveMeetManager.getInstance().isAutoJoinAudio()
                && !LiveMeetManager.getInstance().isAudioSharing()) {
            showAudioLoading();
            meetController.joinAudioConf(false);
        }
        // ... and with my video on (LiveMeetManager.shouldStartVideo): it starts as the Video button starts it.
        if (savedInstanceState == null && LiveMeetManager.getInstance().shouldStartVideo()
                && !LiveMeetManager.getInstance().isVideoOn()) {
            // The flag is set before resumeVideo, matching the Video button's order, and
            // onVideoToggled then switches the button label to stop video.
            LiveMeetManager.getInstance().setVideoOn(true);
            meetController.resumeVideo();
            onVideoToggled();
        }
    }

    /** The participant menu's audio choice for oneself: internet audio (4097) or dial in by phone (4098). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioChoice(EventBusHelper.PlainEvent event) {
        // Choice 4097 joins internet audio unless already joined; 4098 opens IxvaLorFragment in a
        // stack activity, but only while the fragment is added, since requireContext would throw
        // otherwise.
        if (event.getType() == 4097 && meetController != null && !LiveMeetManager.getInstance().isAudioSharing()) {
            showAudioLoading();
            meetController.joinAudioConf(false);
        } else if (event.getType() == 4098 && isAdded()) {
            UIDeviceHelper.startStackActivity(requireContext(), MXStackActivity.class, IxvaLorFragment.class.getName(), null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves mPanelId and mMeetLink so that onCreate can restore them.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops EventBus events from reaching views that are about to go away.
        EventBusHelper.unregister(this);
        stopRingback();
        dismissSnackbar();
        if (uiHandler != null) {
            // Drops every pending tick and close; a close scheduled by finishWithDelay is lost if
            // the view is destroyed before it fires.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (meetController != null) {
            meetController.onViewDestroy();
        }
        // Nulling the call view means initCallView inflates a fresh one into the next view
        // hierarchy instead of reusing one attached to the old layout.
        callView = null;
        durationView = null;
        statusView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (meetController != null) {
            // cleanup runs before the reference is dropped; later callbacks see null and do
            // nothing.
            meetController.cleanup();
            meetController = null;
        }
        uiHandler = null;
        shareFileHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareFileHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning true marks every message as handled, including unknown ones.
     */
    private boolean handleUiMessage(Message msg) {
        if (msg.what == MSG_CALL_TICK) {
            // Runs once per MSG_CALL_TICK; this method does not post the next tick itself.
            updateCallDuration();
        } else if (msg.what == MSG_FINISH) {
            closeMeet();
        }
        return true;
    }

    // what the call screens build on

    /** The meeting was released (ended or left): the screen closes. */
    protected void onMeetReleased() {
        closeMeet();
    }

    /** Closes the meeting screen (its activity). */
    protected void closeMeet() {
        // getAttachedActivity is null when the fragment is not added; the isFinishing check keeps
        // a second close from finishing the activity twice.
        Activity activity = getAttachedActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** One tick of a connected call: the call screens show the duration. */
    protected void updateCallDuration() {
        if (secondaryBadgeView != null && connectedTime > 0) {
            // Elapsed seconds since connection, formatted as MM:SS or H:MM:SS; for example,
            // connected 90,500 ms ago gives 90 seconds, shown as 01:30.
            secondaryBadgeView.setText(android.text.format.DateUtils.formatElapsedTime(
                    (System.currentTimeMillis() - connectedTime) / 1000));
            secondaryBadgeView.setVisibility(View.VISIBLE);
        }
    }

    /** The states a call screen does not show itself. */
    protected void handleCallState(CallState state) {
        if (state == null) {
            return;
        }
        switch (state) {
            case CONNECTED:
                stopRingback();
                // A repeated CONNECTED keeps the first connection time, so the duration does not
                // restart.
                if (connectedTime == 0) {
                    connectedTime = System.currentTimeMillis();
                }
                if (statusView != null) {
                    statusView.setText(R.string.Connected);
                }
                if (uiHandler != null) {
                    // The pending tick is removed before a new one is sent, so two CONNECTED
                    // events do not leave two ticks queued.
                    uiHandler.removeMessages(MSG_CALL_TICK);
                    uiHandler.sendEmptyMessage(MSG_CALL_TICK);
                }
                break;
            case ENDED:
            case FAILED:
            case CANCELED:
            case DECLINED:
            case NO_ANSWER:
                // Every terminal state stops ringing, resets the duration to "not connected" and
                // closes the screen 2000 ms later so the final status stays visible briefly.
                stopRingback();
                connectedTime = 0;
                finishWithDelay(0, 2000);
                break;
            default:
                break;
        }
    }

    /** The meeting's information (topic, link, host) changed. */
    @Override
    public void onMeetInfoUpdated() {
        String topic = LiveMeetManager.getInstance().getMeetTopic();
        if (titleView != null && !TextUtils.isEmpty(topic)) {
            titleView.setText(topic);
        }
    }

    /** Shows the meeting panel (shared page and video) in place of the call view. */
    public void showMeetControlPanel() {
        // A detached fragment cannot use its child FragmentManager, so nothing happens then.
        if (!isAdded()) {
            return;
        }
        mPanelId = PANEL_CONTROL;
        if (callView != null) {
            callView.setVisibility(View.GONE);
        }
        // The panel is added only when the container is empty, so repeated calls from
        // onShareStarted, switchToGroupMode or showSharedPage keep the existing panel and its
        // shared content.
        if (FragmentUtil.findFragmentById(getChildFragmentManagerOrCreate(), R.id.meet_control_container) == null) {
            LiveMeetPanelFragment panel = new LiveMeetPanelFragment();
            panel.setShowVideoOnStart(true);
            // commitNow runs the transaction at once, so getPanel right after this call (as in
            // onShareStarted) already finds the panel; AllowingStateLoss lets it run after the
            // state is saved.
            getChildFragmentManagerOrCreate().beginTransaction()
                    .replace(R.id.meet_control_container, panel)
                    .commitNowAllowingStateLoss();
        }
    }

    /** Shows the one-to-one call view: the peer, the call's status and its duration. */
    protected void initCallView() {
        // Without a view hierarchy there is nowhere to put the call view, so mPanelId is left as
        // it was.
        View root = getView();
        if (root == null) {
            return;
        }
        mPanelId = PANEL_CALL;
        ViewGroup container = root.findViewById(R.id.layout_video);
        // Inflated and added once per view hierarchy; later calls only make it visible again.
        if (callView == null) {
            callView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_meet_call_view, container, false);
            container.addView(callView);
            peerAvatarView = callView.findViewById(R.id.iv_avatar);
            peerNameView = callView.findViewById(R.id.tv_peer_name);
            statusView = callView.findViewById(R.id.tv_call_status);
            durationView = callView.findViewById(R.id.tv_call_duration);
            // The audio button doubles as the keypad button in the call view.
            keypadButton = audioButton;
            statusView.setText(R.string.Calling_);
        }
        callView.setVisibility(View.VISIBLE);
    }

    protected boolean isCallViewAttached() {
        // True only when the call view exists and still sits in a parent layout.
        return callView != null && callView.getParent() != null;
    }

    protected Activity getAttachedActivity() {
        return isAdded() ? getActivity() : null;
    }

    /** Closes the screen after delayMs (0: now). */
    protected void finishWithDelay(int what, long delayMs) {
        // Once onDestroy has nulled the handler, nothing could deliver the message, so the screen
        // closes immediately.
        if (uiHandler == null) {
            closeMeet();
            return;
        }
        // Only the latest request counts: an earlier pending close is cancelled and a negative
        // delay is clamped to 0.
        uiHandler.removeMessages(MSG_FINISH);
        uiHandler.sendEmptyMessageDelayed(MSG_FINISH, Math.max(0, delayMs));
    }

    /** The ring-back tone the caller hears while the peer is rung. */
    protected void startRingback() {
        // A player that already exists keeps ringing; without a context no player can be created.
        if (ringback != null || getContext() == null) {
            return;
        }
        // MediaPlayer.create returns null when the tone cannot be prepared, in which case the call
        // simply has no ring-back.
        ringback = MediaPlayer.create(getContext(), R.raw.meetcalling);
        if (ringback != null) {
            ringback.setLooping(true);
            ringback.start();
        }
    }

    protected void stopRingback() {
        if (ringback != null) {
            // stop throws IllegalStateException in some player states; it is logged so that
            // release below still runs and the player is not left held.
            try {
                ringback.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stopRingback: {}", e.getMessage());
            }
            ringback.release();
            ringback = null;
        }
    }

    protected void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /** Sends keypad digits into the call. */
    public void sendDtmf(String digits) {
        // Digits sent before the presenter exists or after it is released are dropped.
        if (meetController != null) {
            meetController.sendDtmf(digits);
        }
    }

    /** How many people joined the call (and how many are in it). */
    public void onSpeakerCountChanged(int joined, int participant) {
    }

    // the control bar

    @Override
    public void onClick(View v) {
        if (meetController == null) {
            return;
        }
        int id = v.getId();
        // Not joined: join audio with a loading view. Joined: toggle between mute and unmute using
        // the presenter's current state.
        if (id == R.id.btn_meet_audio) {
            if (!LiveMeetManager.getInstance().isAudioSharing()) {
                showAudioLoading();
                meetController.joinAudioConf(false);
            } else if (meetController.isAudioMuted()) {
                meetController.unmuteMyself();
            } else {
                meetController.muteMyself();
            }
        } else if (id == R.id.btn_meet_video) {
            // Video on: stopVideo turns it off. Off: it is to be on, and resumeVideo joins it.
            if (LiveMeetManager.getInstance().isVideoOn()) {
                meetController.stopVideo();
                LiveMeetManager.getInstance().setVideoOn(false);
            } else {
                LiveMeetManager.getInstance().setVideoOn(true);
                meetController.resumeVideo();
            }
            onVideoToggled();
        } else if (id == R.id.btn_meet_share) {
            // An active screen presentation is stopped first (stopSharing(false)), otherwise an
            // active file share (stopSharing(true)); only when nothing is shared does the share
            // menu open.
            if (LiveMeetManager.getInstance().isPresentingScreen()) {
                meetController.stopSharing(false);
            } else if (meetController.isFileSharing()) {
                meetController.stopSharing(true);
            } else {
                showShareMenu();
            }
        } else if (id == R.id.btn_meet_people) {
            UIDeviceHelper.startStackActivity(requireContext(), MXStackActivity.class,
                    ParticipantFragment.class.getName(), null);
        } else if (id == R.id.btn_meet_chat) {
            // The badge is cleared before the chat opens, and the chat gets the meeting's binder
            // through the "binder_id" argument.
            meetController.clearChatBadge();
            Bundle args = new Bundle();
            args.putString("binder_id", meetController.getBinderId());
            UIDeviceHelper.startStackActivity(requireContext(), MXStackActivity.class,
                    ChatFragment.class.getName(), args);
        } else if (id == R.id.btn_meet_more) {
            showMoreMenu(v);
        } else if (id == R.id.btn_meet_leave) {
            confirmLeave();
        }
    }

    /** Share: the screen, or content from the meet's add-file entries (ShareFileHelper). */
    private void showShareMenu() {
        new AlertDialog.Builder(requireContext())
                .setItems(new CharSequence[]{getString(R.string.meet_share_screen), getString(R.string.meet_share_content)},
                        (dialog, which) -> {
                            if (meetController == null) {
                                return;
                            }
                            if (which == 0) {
                                meetController.startScreenShare();
                            } else {
                                // The import fragment is created before the selector is shown,
                                // which this call order requires.
                                shareFileHelper.createFileImportFragment(getChildFragmentManager());
                                shareFileHelper.showFileSelector(getChildFragmentManager());
                            }
                        })
                .show();
    }

    /** What ShareFileHelper picked, handed to the meeting presenter to share. */
    private class MeetShareListener implements ShareFileHelper.ShareFileListener {
        /**
         * Every callback except onShareWebPage and onShowAddButton goes to the presenter, and each
         * one first checks it because a pick can arrive after onDestroy.
         */
        @Override
        public void onShareUri(android.net.Uri uri) {
            if (meetController != null) meetController.shareFileFromUri(uri);
        }

        @Override
        public void onShareVideo(app.media3.ImageProcessor.VideoInfo videoInfo) {
            if (meetController != null) meetController.shareContentFile(videoInfo);
        }

        @Override
        public void onImportFiles(String binderId, java.util.List<app.model.File2> files) {
            if (meetController != null) meetController.sendFilesToMeet(binderId, files);
        }

        @Override
        public void onShareFile(String outputPath) {
            if (meetController != null) meetController.shareFile(outputPath);
        }

        @Override
        public void onCreateWhiteboard() {
            if (meetController != null) meetController.startWhiteboard(getString(R.string.Whiteboard));
        }

        @Override
        public void onInvitePeople() {
            if (meetController != null) ParticipantListFragment.inviteMembers(requireContext(), meetController.getTeams());
        }

        @Override
        public void onShareLocation(app.media3.ImageProcessor.ImageInfo imageInfo, String location) {
            if (meetController != null) meetController.shareLocalFile(imageInfo, location);
        }

        @Override
        public void onShareEntity(app.model.EntityNode agent, app.model.TreeEntity files) {
            if (meetController != null) meetController.shareAgentFiles(agent, files);
        }

        @Override
        public void onShareWebPage(String url, String title) {
            // Web pages are shared through LiveMeetManager directly, so this path works even
            // without a presenter.
            LiveMeetManager.getInstance().startShareUrl(url, title, null);
        }

        @Override
        public void onShareNote(String outputPath, String noteName) {
            if (meetController != null) meetController.shareLocalFileWithName(outputPath, noteName);
        }

        @Override
        public void onShowAddButton(String from, boolean showButton) {
        }
    }

    private void showMoreMenu(View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        // Local menu ids; the order values 0, 1 and 2 keep Invite first, then lock, then record.
        final int invite = 1;
        final int lock = 2;
        final int record = 3;
        menu.getMenu().add(0, invite, 0, R.string.Invite);
        // Lock and record are offered only to the host; the lock label reflects the locked state
        // at the moment the menu opens.
        if (LiveMeetManager.getInstance().isHost()) {
            menu.getMenu().add(0, lock, 1, meetController.isMeetLocked() ? R.string.Meet_unlock : R.string.Meet_lock);
            if (meetController.isRecordingAvailable()) {
                menu.getMenu().add(0, record, 2, R.string.Meet_record);
            }
        }
        menu.setOnMenuItemClickListener(item -> {
            if (meetController == null) {
                return false;
            }
            switch (item.getItemId()) {
                case invite:
                    ParticipantListFragment.inviteMembers(anchor.getContext(), meetController.getTeams());
                    return true;
                case lock:
                    // The locked state is read again at tap time, so the action matches the
                    // meeting's current state rather than the label shown.
                    if (meetController.isMeetLocked()) {
                        meetController.unlockMeet();
                    } else {
                        meetController.lockMeet();
                    }
                    return true;
                case record:
                    meetController.toggleRecording();
                    return true;
                default:
                    return false;
            }
        });
        menu.show();
    }

    /** Leave; the host may also end the meeting for everyone. */
    private void confirmLeave() {
        // A non-host leaves immediately with no dialog; only the host is asked whether to end the
        // meeting for everyone.
        if (!LiveMeetManager.getInstance().isHost()) {
            meetController.leaveMeet();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setItems(new CharSequence[]{getString(R.string.Meet_end_for_all), getString(R.string.Meet_leave_meeting)},
                        (dialog, which) -> {
                            // Item 0 ends the meeting for everyone and item 1 only leaves; Cancel
                            // closes the dialog without doing either.
                            if (which == 0) {
                                endMeetForAll();
                            } else if (meetController != null) {
                                meetController.leaveMeet();
                            }
                        })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private void endMeetForAll() {
        // true asks LiveMeetManager to end the meeting rather than just leave it; success closes
        // the screen through onMeetReleased, and failure reports the code and message.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onMeetReleased();
            }

            @Override
            public void onError(MeetError error) {
                showEndError(error.getErrorCode(), error.getMessage());
            }
        });
    }

    private void showNotice(CharSequence text) {
        if (noticeView == null) {
            return;
        }
        noticeView.setText(text);
        // Null or empty text hides the notice, which is how setMeetJoined, onConnectionRestored
        // and onMeetRestarted clear it.
        noticeView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void showErrorText(int errorCode, String message) {
        if (isAdded()) {
            // A null message becomes an empty string so the formatted text does not read "null";
            // nothing is shown while the fragment is detached.
            showToast(getString(R.string.Meet_error_code, errorCode, message == null ? "" : message));
        }
    }

    private void updateAudioButton() {
        if (audioButton == null || meetController == null) {
            return;
        }
        // Before audio is joined the button offers to join; after that it offers Unmute when muted
        // and Mute otherwise.
        if (!LiveMeetManager.getInstance().isAudioSharing()) {
            audioButton.setText(R.string.Meet_join_audio);
        } else {
            audioButton.setText(audioMuted ? R.string.Unmute : R.string.Mute);
        }
    }

    private void updateShareButton() {
        if (shareButton != null && meetController != null) {
            // Either a screen presentation or a file share counts as sharing, matching the two
            // stop paths in onClick.
            boolean sharing = LiveMeetManager.getInstance().isPresentingScreen() || meetController.isFileSharing();
            shareButton.setText(sharing ? R.string.Meet_stop_share : R.string.Share);
        }
    }

    private Fragment getPanel() {
        // Null while detached; otherwise the child fragment in meet_control_container, which is
        // usually the LiveMeetPanelFragment.
        return isAdded() ? getChildFragmentManagerOrCreate().findFragmentById(R.id.meet_control_container) : null;
    }

    // MeetView: the meeting

    @Override
    public void setMeetTitle(String title) {
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public void setMeetUrl(String url) {
        // Only stored; it survives re-creation through @State.
        mMeetLink = url;
    }

    @Override
    public void setOrgId(String orgId) {
    }

    @Override
    public void setMeetJoined(boolean joined) {
        if (joined) {
            // Joining clears a "not in meet" notice; false leaves the notice as it is.
            showNotice(null);
        }
    }

    @Override
    public void onMeetEnded() {
        onMeetReleased();
    }

    @Override
    public void onMeetRestarted(int reason) {
        showNotice(null);
        onMeetInfoUpdated();
    }

    @Override
    public void showNotInMeet() {
        showNotice(getString(R.string.Meet_not_in_meet));
    }

    @Override
    public void showJoinMeetPrompt() {
        View root = getView();
        // The prompt appears only for someone who is not in the meeting; the indefinite snackbar
        // stays until Join, a new snackbar or the view's destruction.
        if (root != null && meetController != null && !meetController.isInMeet()) {
            // A screen share runs: the attendee joins it to watch it.
            dismissSnackbar();
            snackbar = Snackbar.make(root, R.string.screen_is_sharing, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.Join, v -> LiveMeetManager.getInstance().joinScreenShare(null));
            snackbar.show();
        }
    }

    @Override
    public void showLockedState() {
        showToast(getString(R.string.Meet_locked));
    }

    @Override
    public void showUnlockedState() {
        showToast(getString(R.string.Meet_unlocked));
    }

    @Override
    public void onHostChanged(boolean isHost) {
        // Toasts only on the false-to-true change; if setSelfParticipant already set hostOfMeet,
        // no toast follows.
        if (isHost && !hostOfMeet && isAdded()) {
            showToast(getString(R.string.Meet_you_are_host));
        }
        hostOfMeet = isHost;
    }

    @Override
    public void onPrivilegeGranted() {
        updateShareButton();
    }

    @Override
    public void onPrivilegeRevoked() {
        updateShareButton();
    }

    @Override
    public void onConnectionLost() {
        showNotice(getString(R.string.Reconnecting));
    }

    @Override
    public void onConnectionRestored() {
        showNotice(null);
    }

    @Override
    public void switchToGroupMode() {
        showMeetControlPanel();
    }

    // MeetView: participants and the call

    @Override
    public void setSelfParticipant(SessionRoster participant) {
        if (participant != null) {
            // The roster entry is the source for both the mute label and the host flag; with a
            // null participant the button is still refreshed from the current values.
            audioMuted = participant.isAudioMuted();
            hostOfMeet = participant.isHost();
        }
        updateAudioButton();
    }

    @Override
    public void setCurrentRoster(SessionRoster roster) {
    }

    @Override
    public void onActiveSpeakerChanged(String participantId, String displayName) {
        // Speaker notices appear only over the meeting panel, never on the call view.
        if (!TextUtils.isEmpty(displayName) && isAdded() && mPanelId == PANEL_CONTROL) {
            showNotice(getString(R.string.Meet_is_speaking, displayName));
        }
    }

    @Override
    public void onPeerJoined() {
        // The peer's arrival ends the ring-back and removes any join or presence snackbar.
        stopRingback();
        dismissSnackbar();
    }

    @Override
    public void setCallState(CallState state) {
        handleCallState(state);
    }

    @Override
    public void showPeerName(String displayName) {
        if (peerNameView != null) {
            // A null name clears the text instead of showing "null".
            peerNameView.setText(displayName == null ? "" : displayName);
        }
    }

    @Override
    public void showPeerInfo(String displayName, String initials) {
        if (!TextUtils.isEmpty(displayName)) {
            showPeerName(displayName);
        }
        if (peerAvatarView != null) {
            // The avatar shows the display name when present and falls back to the initials
            // otherwise.
            peerAvatarView.setAvatar(null, !TextUtils.isEmpty(displayName) ? displayName : initials);
        }
    }

    @Override
    public void showPeerPresence(String displayName, PresenceInteractor.PresenceData presence) {
        View root = getView();
        if (root == null || presence == null) {
            return;
        }
        String status = DateUtils2.getStatusText(presence.status, presence.type);
        // With no display name only the status is shown; otherwise, for example, "Ann: Away".
        String text = TextUtils.isEmpty(displayName) ? status : displayName + ": " + status;
        dismissSnackbar();
        snackbar = Snackbar.make(root, text, Snackbar.LENGTH_INDEFINITE);
        // Anchored to the control bar so the snackbar sits above the buttons rather than over
        // them.
        snackbar.setAnchorView(R.id.layout_meet_controls);
        snackbar.show();
    }

    @Override
    public void onInviteSent() {
        showToast(getString(R.string.Meet_invite_sent));
    }

    // MeetView: audio and video

    @Override
    public void setAudioState(boolean active) {
        updateAudioButton();
    }

    @Override
    public void setAudioMuteIcon(boolean joined) {
        // The mute state comes from the presenter so the label matches the audio that was actually
        // joined.
        audioJoined = joined;
        if (meetController != null) {
            audioMuted = meetController.isAudioMuted();
        }
        updateAudioButton();
    }

    @Override
    public void setHostMuted(boolean muted) {
        audioMuted = muted;
        updateAudioButton();
        // A host mute always updates the label, but the toast appears only when the user was
        // muted, not unmuted.
        if (muted && isAdded()) {
            showToast(getString(R.string.Meet_host_muted_you));
        }
    }

    @Override
    public void setMuteAllState(boolean mutedAll) {
    }

    @Override
    public void showAudioLoading() {
        // One loading view serves audio, video and saving, so any of them can show or hide it.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAudioLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAudioError(MeetError error) {
        hideAudioLoading();
        if (error != null) {
            showErrorText(error.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public void showJoinAudioError(MeetError error) {
        showAudioError(error);
    }

    @Override
    public void onSpeakerChanged(boolean active, boolean bluetoothOff, boolean wiredOff) {
    }

    @Override
    public void setVideoOrAudioEnabled(boolean enabled) {
        if (videoButton != null && meetController != null) {
            // enabled is not used: it needs a voice channel or the joined screen share and comes only when
            // the view attaches or a call connects, so a host who joins the audio later would keep the
            // button off. Video's own conditions are the presenter's isVideoSupported (a host's, or with
            // screen-share permission).
            videoButton.setEnabled(meetController.isVideoSupported());
        }
    }

    @Override
    public void showVideoLoading() {
        // Video reuses the audio loading view.
        showAudioLoading();
    }

    @Override
    public void hideVideoLoading() {
        hideAudioLoading();
    }

    @Override
    public void showVideoError(int errorCode, String message) {
        hideVideoLoading();
        showErrorText(errorCode, message);
    }

    @Override
    public void showVideoStartError(MeetError error) {
        if (error != null) {
            showVideoError(error.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public void onVideoToggled() {
        if (videoButton != null) {
            videoButton.setText(LiveMeetManager.getInstance().isVideoOn() ? R.string.Meet_stop_video : R.string.Meet_video);
        }
    }

    @Override
    public void onVideoRotated() {
    }

    @Override
    public void onVideoViewChanged(RectF rect, ElementType2 elementType, Boolean visible) {
    }

    // MeetView: sharing

    @Override
    public void onShareStarted() {
        // The panel must exist before shared content can be placed in its pager frame.
        showMeetControlPanel();
        updateShareButton();
        // An attendee who joined the screen share watches it where the shared pages go.
        ScreenShareProviderImpl screen = LiveMeetManager.getInstance().getScreenShareProvider();
        // Only attendees get the screen-share viewer; the presenter's own screen is the share
        // itself, so nothing is added for them.
        if (screen != null && !LiveMeetManager.getInstance().isPresenter()) {
            showSharedContent(screen.createScreenShareFragment());
        }
    }

    @Override
    public void onFileShareStarted() {
        onShareStarted();
        // onShareStarted runs first so the panel is in place; replace then lets the file-sharing
        // fragment take the frame even if a screen-share viewer was put there, and a null provider
        // adds nothing.
        FilePresentingProviderImpl share = LiveMeetManager.getInstance().getFilePresentingProvider();
        showSharedContent(share != null ? share.createSharingFragment() : null);
    }

    /** The panel's pager frame (fl_pager_holder) shows the shared content: the share's fragment. */
    private void showSharedContent(Fragment content) {
        Fragment panel = getPanel();
        if (panel != null && content != null) {
            // Replacing the fragment keeps at most one shared-content fragment in fl_pager_holder;
            // a null panel or null content leaves the frame as it is.
            panel.getChildFragmentManager().beginTransaction().replace(R.id.fl_pager_holder, content).commitNowAllowingStateLoss();
        }
    }

    /** The share is over: its fragment leaves the panel's pager frame. */
    private void removeSharedContent() {
        Fragment panel = getPanel();
        // Without a panel there is nothing to remove; an empty frame is also left alone.
        Fragment content = panel == null ? null : panel.getChildFragmentManager().findFragmentById(R.id.fl_pager_holder);
        if (content != null) {
            panel.getChildFragmentManager().beginTransaction().remove(content).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onShareEnded() {
        updateShareButton();
        removeSharedContent();
    }

    @Override
    public void onSharingStopped() {
        updateShareButton();
        removeSharedContent();
    }

    @Override
    public void onShareRestarted() {
        updateShareButton();
    }

    @Override
    public void onShareViewChanged() {
        Fragment panel = getPanel();
        // Only a LiveMeetPanelFragment can take the video view; any other fragment in the
        // container is ignored.
        if (panel instanceof LiveMeetPanelFragment) {
            ((LiveMeetPanelFragment) panel).attachVideoView();
        }
    }

    @Override
    public void onPresenterChanged() {
        updateShareButton();
        if (isAdded()) {
            showToast(getString(R.string.Meet_presenter_changed));
        }
    }

    @Override
    public void showSharedPage() {
        showMeetControlPanel();
    }

    @Override
    public void onAnnotationChanged(Boolean annotating, RectF rect) {
    }

    @Override
    public void showFileShareError() {
        if (isAdded()) {
            showToast(getString(R.string.Meet_share_failed));
        }
    }

    @Override
    public void showFileError(int errorCode, String message) {
        showErrorText(errorCode, message);
    }

    @Override
    public void showFileLimitError() {
        showFileShareError();
    }

    // MeetView: recording and saving

    @Override
    public void setRecordingState(MeetRecordingEvents.RecordingStatusEnum recordingStatus) {
        if (recordingView != null) {
            // Only Started shows the recording mark; every other status hides it.
            boolean recording = recordingStatus == MeetRecordingEvents.RecordingStatusEnum.Started;
            recordingView.setVisibility(recording ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRecordingStarted() {
        // Both recording callbacks go through setRecordingState so the mark has one rule.
        setRecordingState(MeetRecordingEvents.RecordingStatusEnum.Started);
    }

    @Override
    public void onRecordingUnavailable() {
        setRecordingState(MeetRecordingEvents.RecordingStatusEnum.None);
    }

    @Override
    public void onSaveStarted() {
        showAudioLoading();
    }

    @Override
    public void onSaveSuccess() {
        // Every save outcome hides the shared loading view that onSaveStarted showed.
        hideAudioLoading();
        if (isAdded()) {
            showToast(getString(R.string.Meet_saved));
        }
    }

    @Override
    public void onSaveFailed() {
        hideAudioLoading();
        showFileShareError();
    }

    @Override
    public void onSavedToBinder(UserBinder binder, Folder folder) {
        // Saving into a binder counts as an ordinary successful save.
        onSaveSuccess();
    }

    @Override
    public void showBinderError() {
        showFileShareError();
    }

    // MeetView: chat and messages

    @Override
    public void setChatBadge(int count) throws MeetViewException {
        // Called before onViewCreated or after the view is destroyed the badge view is missing,
        // and the caller gets a MeetViewException rather than a silent drop.
        if (chatBadgeView == null) {
            throw new MeetViewException("The meeting screen has no view");
        }
        // While a call shown with the meeting panel is connected, the badge holds the duration, so
        // the chat count is not written.
        if (mPanelId == PANEL_CONTROL && connectedTime > 0) {
            // The badge shows the call's duration.
            return;
        }
        // A count of 3 shows "3" and makes the badge visible; 0 or less hides it.
        chatBadgeView.setText(String.valueOf(count));
        chatBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessage(int messageRes) {
        if (isAdded()) {
            showToast(getString(messageRes));
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        showErrorText(errorCode, message);
    }

    @Override
    public void showEndError(int errorCode, String message) {
        showErrorText(errorCode, message);
    }

    @Override
    public void showInviteError(int errorCode, String message) {
        showErrorText(errorCode, message);
    }

    @Override
    public void onTick(long hours, long minutes, long seconds) {
        // Written only over the meeting panel of a connected call; Locale.US keeps the digits
        // ASCII, for example 0 h 5 min 7 s gives "05:07" and 1 h 5 min 7 s gives "1:05:07".
        if (secondaryBadgeView != null && mPanelId == PANEL_CONTROL && connectedTime > 0) {
            secondaryBadgeView.setText(hours > 0
                    ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                    : String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds));
        }
    }
}
