/*
 * Shows one meeting participant's video as a collapsed-strip thumbnail that can switch between
 * landscape and portrait sizing. Portrait sizing applies only while the roster's video has started
 * and the last reported video width is less than its height. setRoster hands the roster to the
 * base class and then feeds the window size into onVideoSizeChanged, which re-lays out the child
 * views only when the portrait state flips. The collapsed and fullStyle flags together decide,
 * through updateIcons, whether the expand and minimise icons show.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;

import app.meet2.VideoParticipantState;
import com.belrazo.util.Log;

public class MXVideoCollapsedView extends MXVideoThumbItemView {
    /**
     * Last size passed to onVideoSizeChanged; both start at 0, so the portrait test stays false
     * until a real size arrives.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * A listener gets onOpenDetails only if it implements this sub-interface; a plain
     * OnVideoThumbItemListener is ignored by the frame click.
     */
    public interface OnOpenDetailsListener extends OnVideoThumbItemListener {
        void onOpenDetails(MXVideoThumbItemView itemView);
    }

    /** The thumb stands for the collapsed strip (it offers expand and minimise). */
    private boolean collapsed;
    /** The thumb shows the only other person while presenting: nothing to expand. */
    private boolean fullStyle;

    /**
     * The base constructor already sized the child views; at that point roster is null, so the
     * overrides below fall back to the landscape sizes.
     */
    public MXVideoCollapsedView(Context context) {
        super(context);
        setupClickListener();
    }

    private void setupClickListener() {
        videoFrameView.setOnClickListener(view -> {
            Log.d("MXVideoCollapsedView", "onClick");
            // Reads the field once, so the type check and the call use the same listener.
            OnVideoThumbItemListener currentListener = listener;
            if (currentListener instanceof OnOpenDetailsListener) {
                ((OnOpenDetailsListener) currentListener).onOpenDetails(MXVideoCollapsedView.this);
            }
        });
    }

    private boolean isCurrentVideoPortrait() {
        return isRosterVideoPortrait(roster, videoWidth, videoHeight);
    }

    @Override
    public int getItemViewHeight() {
        // For example, a started video reported as 720x1280 makes this true, so the height becomes
        // the 1:1 frame height plus borders and half the collapse icon.
        if (isCurrentVideoPortrait()) {
            return getItemViewHeight1On1();
        }
        return super.getItemViewHeight();
    }

    @Override
    public int getItemViewWidth() {
        if (isCurrentVideoPortrait()) {
            return getItemViewWidth1On1();
        }
        return super.getItemViewWidth();
    }

    @Override
    protected int getVideoFrameHeight() {
        if (isCurrentVideoPortrait()) {
            return ONE_ON_ONE_FRAME_HEIGHT;
        }
        return super.getVideoFrameHeight();
    }

    @Override
    protected int getVideoFrameWidth() {
        if (isCurrentVideoPortrait()) {
            return ONE_ON_ONE_FRAME_WIDTH;
        }
        return super.getVideoFrameWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The name is refreshed after every layout pass, so it follows the roster's current video
        // state.
        super.onLayout(changed, left, top, right, bottom);
        updateRosterName();
    }

    @Override
    public void setRoster(VideoParticipantState newRoster) {
        if (newRoster == null) {
            return;
        }
        Log.d("MXVideoCollapsedView", "setRoster(), New roster: {}, old roster: {}",
                newRoster.toString(), (roster != null) ? roster.toString() : null);

        // An unchanged state returns early, leaving lastRoster, the name and the sizes as they
        // were.
        if (newRoster.matchesState(roster)) {
            return;// Already set.
        }

        // Call base class.
        super.setRoster(newRoster);


        // The window mode gives the video size; routing it through onVideoSizeChanged compares the
        // new roster and size against the previous roster and saved size.
        if (newRoster.getWindowMode() != null) {
            onVideoSizeChanged(newRoster.getWindowMode().width, newRoster.getWindowMode().height);
        } else if (!newRoster.isVideoStarted()) {
            resizeChildViews();
        }
    }

    public boolean isRosterVideoPortrait(VideoParticipantState roster, int videoWidth, int videoHeight) {
        Log.v("MXVideoCollapsedView", "isRosterVideoPortrait(), isVideoStarted={}, videoWidth={}, videoHeight={}",
                (roster != null) ? roster.isVideoStarted() : null, videoWidth, videoHeight);

        // A size of 0x0 or 1280x720 gives false; 720x1280 with video started gives true.
        return roster != null && roster.isVideoStarted() && videoWidth < videoHeight;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        updateIcons();
    }

    /** While presenting with at most one other person: the thumb has no expand or minimise. */
    public void showFullStyle() {
        fullStyle = true;
        updateIcons();
    }

    /** The usual thumbnail of the strip. */
    public void showThumbnailStyle() {
        fullStyle = false;
        updateIcons();
    }

    private void updateIcons() {
        // The icons appear only for a collapsed thumb that is not in full style; both show calls
        // still do nothing while the 1:1 status is set.
        if (collapsed && !fullStyle) {
            showExpandIcon();
            showMinimizeIcon(true);
        } else {
            hideExpandIcon();
            showMinimizeIcon(false);
        }
    }

    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        Log.d("MXVideoCollapsedView", "onVideoSizeChanged(), width={}, height={}, old width={}, old height={}",
                videoWidth, videoHeight, this.videoWidth, this.videoHeight);

        // Compare the portrait state of the current roster with the new size against the last roster with the old size.
        boolean isLastRosterVideoPortrait = isRosterVideoPortrait(roster, videoWidth, videoHeight);
        boolean isPreviousRosterVideoPortrait = isRosterVideoPortrait(lastRoster,
                this.videoWidth, this.videoHeight);

        // Keep the new width and height as saved ones.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        // Child views are resized only when portrait turns on or off, which avoids a relayout for
        // each size report.
        if (isLastRosterVideoPortrait != isPreviousRosterVideoPortrait) {
            resizeChildViews();
        }

        // Runs even without a resize, so the name shows or hides as the video state changes.
        updateRosterName();
    }
}
