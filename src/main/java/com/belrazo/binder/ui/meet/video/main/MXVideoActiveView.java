/*
 * Shows the active speaker's video in an MXVideoFrameView, scaled to keep the video's aspect ratio
 * and centered, with a name overlay and pin and lock controls. setActiveRoster swaps the shown
 * participant and feeds its window size into onVideoSizeChanged, which recolors the name and asks
 * for a new layout. Two flags drive the controls: pinned, set by pin and unpin, and locked, set by
 * lockActiveVideo and unlockActiveVideo. Lock text taps go to onLockTapped, which reports back
 * through SwitchBackListener, and whether the local user is host picks text or button for a pin.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.meet2.VideoParticipantState;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MXVideoActiveView extends ConstraintLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener{

    private static final String TAG = MXVideoActiveView.class.getSimpleName();

    private MXRosterNameView rosterView;
    private boolean pinned;
    private TextView lockText;
    private ImageButton lockButton;
    private MXVideoFrameView frameView;
    private VideoParticipantState activeRoster;
    /**
     * The last size reported by a roster's window mode. Both are 0 until the first report, and
     * onLayout then fills the whole view.
     */
    private int videoWidth, videoHeight;
    private boolean locked = false;
    private MXVideoActiveView.SwitchBackListener switchBackListener = null;
    private boolean oneOnOneMode;

    public interface SwitchBackListener {
        void onUnlocked();
        void onSwitchBackRequested();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinned = false;
        initView(context);
    }

    /**
     * A lock takes precedence: tapping unlocks and calls onUnlocked. Without a lock, only a pinned
     * view tapped by the host asks the listener to switch back.
     */
    private void onLockTapped() {
        if (locked) {
            unlockActiveVideo();
            if(switchBackListener != null)
            {
                switchBackListener.onUnlocked();
            }
        } else if(pinned && LiveMeetManager.getInstance().getMyRoster().isHost()) {
            switchBackListener.onSwitchBackRequested();
        }
    }

    private void updateVideoSize(VideoParticipantState oldRoster, VideoParticipantState newRoster) {
        // No window mode on the new roster means no size is known, so the stored size and the
        // layout stay as they are.
        if (newRoster.getWindowMode() == null) {
            return;
        }
        if (oldRoster != null && oldRoster.getWindowMode() != null) {
            // Only a change in width or height, or a first known size, triggers
            // onVideoSizeChanged, so rosters of the same size cause no relayout.
            if (oldRoster.getWindowMode().width != newRoster.getWindowMode().width || oldRoster.getWindowMode().height != newRoster.getWindowMode().height) {
                // size changed
                onVideoSizeChanged(newRoster.getWindowMode().width, newRoster.getWindowMode().height);
            }
        } else {
            onVideoSizeChanged(newRoster.getWindowMode().width, newRoster.getWindowMode().height);
        }
    }

    public void refreshPinControls()
    {
        if(pinned)
        {
            if(LiveMeetManager.getInstance().getMyRoster().isHost()) {
                lockText.setText(R.string.Cancel_Global_Pin);
                lockText.setVisibility(VISIBLE);
                lockButton.setVisibility(GONE);
            } else {
                lockButton.setVisibility(VISIBLE);
                lockText.setVisibility(GONE);
            }
        }
    }

    protected void initView(Context context)
    {
        // Turning off force dark on Q and later stops the system's dark theme from recoloring this
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.setForceDarkAllowed(false);
        }
        LayoutInflater.from(context).inflate(R.layout.partial_active_video_view, this);
        frameView = (MXVideoFrameView) super.findViewById(R.id.video_frame_view);
        frameView.setOnSurfaceContainerViewListener(this);

        frameView.setSurfaceFrameColor(Color.DKGRAY);

        rosterView = (MXRosterNameView) super.findViewById(R.id.roster_view);
        // The name overlay and lock controls start hidden until setActiveRoster, pin or
        // lockActiveVideo shows them.
        rosterView.setVisibility(GONE);

        lockText = (TextView)super.findViewById(R.id.tv_lock_video);
        lockText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLockTapped();
            }
        });
        lockText.setVisibility(GONE);

        lockButton = (ImageButton) super.findViewById(R.id.btn_lock);
        lockButton.setVisibility(GONE);
    }

    public boolean isActiveRoster(VideoParticipantState roster)
    {
        // Two nulls count as a match; otherwise the active roster's equals decides.
        if(activeRoster == null && roster == null)
        {
            return true;
        }
        if(activeRoster == null)
        {
            return false;
        }
        return activeRoster.equals(roster);
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void pin()
    {
        // Pinning twice is a no-op, so the controls are set once per pin.
        if(pinned) {
            return;
        }
        pinned = true;
        if(LiveMeetManager.getInstance().getMyRoster().isHost()) {
            lockText.setText(R.string.Cancel_Global_Pin);
            lockText.setVisibility(VISIBLE);
            lockButton.setVisibility(GONE);
        } else {
            lockButton.setVisibility(VISIBLE);
            lockText.setVisibility(GONE);
        }
    }

    public void lockActiveVideo()
    {
        Log.d(TAG, "lockActiveVideo");
        locked = true;
        // In one-on-one mode the cancel text stays hidden while locked is still recorded, and
        // set1On1Mode(false) shows it later.
        if(!oneOnOneMode) {
            lockText.setText(R.string.Cancel_Pin);
            lockText.setVisibility(VISIBLE);
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        Log.w(TAG, "onVideoSizeChanged width=" + width + " height="+height);
        if(rosterView != null) {
            // 2: large, 1: medium, 0: small
            int videoSize;
            // Either dimension alone can raise the class. 640x360 is large (2). 480x270 is medium
            // (1) because the width reaches 320. 300x200 is small (0).
            if(videoWidth >= 640 || videoHeight >= 600) {
                videoSize = 2;
            } else if(videoWidth >= 320 || videoHeight >= 300) {
                videoSize = 1;
            } else {
                videoSize = 0;
            }
            rosterView.updateNameColor(videoSize);
        }
        // The new size changes the fitted frame rectangle, so a layout pass is needed for onLayout
        // to use it.
        requestLayout();
    }

    public void setSurfaceMirrored(boolean isMirror)
    {
        if(frameView != null && frameView.getSurfaceContainer() != null)
        {
            frameView.getSurfaceContainer().showProgressBar(isMirror);
        }
    }

    public void unpin()
    {
        // unpin hides both controls, including a lock text that lockActiveVideo showed.
        if(!pinned) {
            return;
        }
        pinned = false;
        lockText.setVisibility(GONE);
        lockButton.setVisibility(GONE);
    }

    public void unlockActiveVideo()
    {
        Log.d(TAG, "unlockActiveVideo");
        locked = false;
        lockText.setVisibility(GONE);
    }

    @Override
    public void onRenderViewAdded(ViewGroup v) {
        Log.d(TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    @Override
    public void onRenderViewRemoved() {
        Log.d(TAG, "onRenderViewDeattched");
    }

    public VideoParticipantState getActiveRoster(){
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer()
    {
        return frameView.getSurfaceContainer();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int videoW = videoWidth;
        int videoH = videoHeight;
        int width = getWidth();
        int height = getHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            videoW = width;
            videoH = height;
        }

        // Takes the smaller scale so the whole video fits. A 1000x1000 view with 640x360 video
        // gets scale 1.5625, a 1000x562 frame, and 219 px of margin above and below.
        float scaleWidth = 1.0f*width/videoW;
        float scaleHeigh = 1.0f*height/videoH;
        float scale = scaleWidth>scaleHeigh?scaleHeigh:scaleWidth;

        int viewWidth = (int)(videoW*scale);
        int viewHeight = (int)(videoH*scale);
        int viewLeft = (width - viewWidth)/2;
        int viewTop = (height - viewHeight)/2;
        int viewRight = viewLeft + viewWidth;
        int viewBottom = viewTop + viewHeight;

        frameView.layout(viewLeft, viewTop, viewRight, viewBottom);

        // The lock text and button both sit at the top-left corner at their measured sizes, over
        // the frame.
        lockText.layout(0, 0, lockText.getMeasuredWidth(), lockText.getMeasuredHeight());
        lockButton.layout(0, 0, lockButton.getMeasuredWidth(), lockButton.getMeasuredHeight());
    }

    public void set1On1Mode(boolean isOneOnOne) {
        oneOnOneMode = isOneOnOne;
        // Leaving one-on-one mode shows the cancel text again only while a lock is held.
        if (isOneOnOne) {
            lockText.setVisibility(GONE);
        } else {
            if(locked)
            {
                lockText.setVisibility(VISIBLE);
            }
        }
    }

    public void setActiveRoster(VideoParticipantState roster) {
        // The previous roster is unmuted and the new one muted. updateVideoSize runs before
        // activeRoster is replaced, because it compares the old window size with the new one.
        if(activeRoster != null)
        {
            activeRoster.setMuted(false);
        }
        updateVideoSize(activeRoster, roster);
        activeRoster = roster;
        activeRoster.setMuted(true);

        if(frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);
            frameView.getSurfaceContainer().showRoster(roster, true);
        }

        if (rosterView != null) {
            // The name overlay appears only once the roster's video has started.
            if (roster.isVideoStarted()) {
                rosterView.setVisibility(VISIBLE);
                rosterView.setNameAndRole(roster.getUserName(), roster.isPresenter());
            } else {
                rosterView.setVisibility(GONE);
            }
        }
    }

    public void setSwitchBackToActiveSpeakerListener(MXVideoActiveView.SwitchBackListener listener)
    {
        switchBackListener = listener;
    }
}
