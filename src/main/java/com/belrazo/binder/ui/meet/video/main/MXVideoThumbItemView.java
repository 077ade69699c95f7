/*
 * Lays out a meeting participant's video thumbnail: a frame inside a padded root layout, a name
 * label, and optional expand and minimise icons. The item size comes from the frame size plus
 * padding, borders and half the collapse icon size. Subclasses change the sizes by overriding the
 * frame and item size getters, which resizeChildViews and onMeasure call. setRoster keeps the
 * previous roster in lastRoster and then updates the name, the selected state and the progress
 * bar. Icon clicks go to the registered listener, and touches on visible icons are consumed.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core2.ApplicationDelegate;
import app.meet2.VideoParticipantState;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MXVideoThumbItemView extends LinearLayout implements
        MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {

    private static final String TAG = "f";

    public interface OnVideoThumbItemListener {
        void onThumbClick();

        void onExpand();

        void onMinimize();
    }

    /**
     * 0 means not yet read; once read, the icon width is shared by every instance.
     */
    private static int cachedCollapseIconSize = 0;

    /**
     * At a density of 2.0 the default frame is 320x180 px, the 1:1 frame 192x300 px, the border 2
     * px and the padding 10 px.
     */
    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    static final int DEFAULT_FRAME_WIDTH = Math.round(160 * DENSITY);
    static final int DEFAULT_FRAME_HEIGHT = Math.round(90 * DENSITY);
    static final int ONE_ON_ONE_FRAME_WIDTH = Math.round(96 * DENSITY);
    static final int ONE_ON_ONE_FRAME_HEIGHT = Math.round(150 * DENSITY);
    static final int BORDER_WIDTH = Math.round(1 * DENSITY);
    static final int PADDING = Math.round(5 * DENSITY);
    static final int NAME_MARGIN = ApplicationDelegate.getDimensionPixelSize(R.dimen.video_text_name_margin);

    protected FrameLayout rootLayout;
    protected MXVideoFrameView videoFrameView;
    protected ImageView expandIcon;
    protected ImageView minimizeIcon;
    protected MXRosterNameView nameView;
    protected VideoParticipantState roster;
    protected VideoParticipantState lastRoster;
    protected OnVideoThumbItemListener listener;
    /**
     * While true, showExpandIcon and showMinimizeIcon do nothing, so the icons cannot reappear
     * through them.
     */
    protected boolean is1On1 = false;

    public MXVideoThumbItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setBackgroundColor(Color.TRANSPARENT);
        // The layout must be inflated into this view before the findViewById calls below can find
        // the root, frame, icons and name view.
        LayoutInflater.from(getContext()).inflate(R.layout.video_thumb_item, this);

        rootLayout = (FrameLayout) super.findViewById(R.id.root);

        videoFrameView = (MXVideoFrameView) super.findViewById(R.id.video_frame);
        videoFrameView.setOnSurfaceContainerViewListener(this);
        // Called during construction, so an overriding getter runs before subclass fields are set
        // and must cope with a null roster.
        resizeChildViews();

        // Add left/right icon
        initMinimizeIcon();
        initExpandIcon();

        // Add name view
        nameView = super.findViewById(R.id.name_view);
        FrameLayout.LayoutParams nv_params = (FrameLayout.LayoutParams) nameView.getLayoutParams();
        // The left margin adds the root padding so the name lines up inside the frame, not at the
        // root's edge.
        nv_params.setMargins(PADDING + NAME_MARGIN, 0, 0, NAME_MARGIN);
        nameView.setLayoutParams(nv_params);
        // Hidden until updateRosterName finds a started video.
        nameView.setVisibility(View.INVISIBLE);
    }

    private static int getCollapseIconSize() {
        if (cachedCollapseIconSize == 0) {
            // Assumes the drawable is a BitmapDrawable; its bitmap width is used as the icon size.
            BitmapDrawable bd = (BitmapDrawable) ApplicationDelegate.getDrawable2(R.drawable.video_thumbs_collapse);
            cachedCollapseIconSize = bd.getBitmap().getWidth();
        }
        return cachedCollapseIconSize;
    }

    public static int getDefItemViewHeight() {
        // At density 2.0 with a 48 px icon: 180 + 2 * 2 + 48 / 2 = 208 px.
        return DEFAULT_FRAME_HEIGHT + BORDER_WIDTH * 2 + getCollapseIconSize() / 2;
    }

    public static int getDefItemViewWidth() {
        // size of root FrameLayout.
        return DEFAULT_FRAME_WIDTH + PADDING * 2;
    }

    private void onExpandClicked(View view) {
        if (listener != null) {
            listener.onExpand();
        }
    }

    private void onMinimizeClicked(View view) {
        if (listener != null) {
            listener.onMinimize();
        }
    }

    /**
     * Surface container callbacks that this thumbnail does not use.
     */
    @Override
    public void onRenderViewAdded(ViewGroup container) {
    }

    @Override
    public void onRenderViewRemoved() {
    }

    public void hideExpandIcon() {
        if (expandIcon != null)
            expandIcon.setVisibility(View.INVISIBLE);
    }

    protected void initExpandIcon() {
        if (expandIcon != null) {
            return;
        }
        expandIcon = super.findViewById(R.id.iv_video_expand);
        expandIcon.setVisibility(View.INVISIBLE);
        expandIcon.setOnClickListener(v -> onExpandClicked(v));
    }

    /**
     * Get height of view item
     *
     * @return Height for View
     */
    protected int getItemViewHeight() {
        int iconSize = getCollapseIconSize();
        // Half the icon size is added because the icon overhangs the frame by half its height.
        return getVideoFrameHeight() + BORDER_WIDTH * 2 + iconSize / 2;
    }

    protected int getItemViewHeight1On1() {
        int iconSize = getCollapseIconSize();
        return ONE_ON_ONE_FRAME_HEIGHT + BORDER_WIDTH * 2 + iconSize / 2;
    }

    /**
     * Get width of view item
     *
     * @return Width for view
     */
    protected int getItemViewWidth() {
        // size of root FrameLayout.
        return getVideoFrameWidth() + PADDING * 2;
    }

    protected int getItemViewWidth1On1() {
        return ONE_ON_ONE_FRAME_WIDTH + PADDING * 2;
    }

    /*
     * Getter functions
     *
     */
    public VideoParticipantState getLastRoster() { return lastRoster; }
    public VideoParticipantState getRoster() { return roster; }
    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return videoFrameView != null ? videoFrameView.getSurfaceContainer() : null;
    }

    protected int getVideoFrameHeight() {
        return DEFAULT_FRAME_HEIGHT;
    }

    protected int getVideoFrameWidth() {
        return DEFAULT_FRAME_WIDTH;
    }

    protected void initMinimizeIcon() {
        if (minimizeIcon != null) {
            return;
        }
        minimizeIcon = super.findViewById(R.id.iv_video_minimize);
        minimizeIcon.setVisibility(View.INVISIBLE);
        minimizeIcon.setOnClickListener(v -> onMinimizeClicked(v));
    }

    public boolean isSameRosterName(VideoParticipantState roster) {
        // With no current roster any name counts as the same.
        if (this.roster == null) {
            return true;
        }
        String rosterName = "";
        // Returns true only when both the given roster is null and the current name is empty;
        // otherwise a null roster compares as an empty name, so a null roster against the name "A"
        // gives false.
        if (roster != null || !this.roster.getUserName().isEmpty()) {
            if (roster != null) {
                rosterName = roster.getUserName();
            }

            String thisName = this.roster.getUserName();
            return rosterName.equals(thisName);
        }
        return true;
    }

    public boolean hasRosterChanged() {
        // With either roster missing there is nothing to compare, so this reports no change.
        if (lastRoster == null || roster == null) {
            return false;
        }
        if (!lastRoster.equals(roster)) {
            return true;
        }
        if (lastRoster.isVideoStarted() != roster.isVideoStarted()) {
            return true;
        }
        if (lastRoster.isBlocked() != roster.isBlocked()) {
            return true;
        }
        // After equality, video start and blocked state, the window sizes decide.
        VideoTrack.Size lastRange = lastRoster.getWindowMode();
        VideoTrack.Size newRange = roster.getWindowMode();
        if (lastRange == null && newRange == null) {
            return false;
        }
        // Only one side has a window size, which counts as a change.
        if ((lastRange == null) != (newRange == null)) {
            return true;
        }
        if (lastRange.height != newRange.height || lastRange.width != newRange.width) {
            return true;
        }
        return false;
    }

    public void clearLastRoster() {
        lastRoster = null;
    }

    protected void resizeChildViews() {
        Log.d(TAG, "resizeChildViews()");
        // Resize root view.
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        lp.width = getItemViewWidth();
        lp.height = getItemViewHeight();
        rootLayout.setLayoutParams(lp);
        // Resize as frame.
        lp = videoFrameView.getLayoutParams();
        lp.width = getVideoFrameWidth();
        lp.height = getVideoFrameHeight();
        videoFrameView.setLayoutParams(lp);
    }

    public void showExpandIcon() {
        Log.d(TAG, "showLeftIconAsExpand mIvLeft=" + expandIcon);
        // In a 1:1 meeting this leaves the icon as it is.
        if (expandIcon == null || is1On1) {
            return;
        }

        expandIcon.setImageResource(R.drawable.video_thumbs_expand);
        expandIcon.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The item width is passed as an exact width spec built with
        // MeasureSpec.makeMeasureSpec.
        int w = getItemViewWidth();
        // Only the width is forced to the item width; the height spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect square = new Rect();
        // A touch inside a visible icon's bounds is consumed; any other touch returns false and is
        // not handled here.
        if (minimizeIcon.getVisibility() == VISIBLE) {
            square.set(minimizeIcon.getLeft(), minimizeIcon.getTop(), minimizeIcon.getRight(), minimizeIcon.getBottom());
            if (square.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        if (expandIcon.getVisibility() == VISIBLE) {
            square.set(expandIcon.getLeft(), expandIcon.getTop(), expandIcon.getRight(), expandIcon.getBottom());

            if (square.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return false;
    }

    public void showProgressBar(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        // Does nothing until the frame has a surface container.
        if (videoFrameView != null && videoFrameView.getSurfaceContainer() != null) {
            videoFrameView.getSurfaceContainer().showProgressBar(bShow);
        }
    }

    public void showMinimizeIcon(boolean bShow) {
        Log.d(TAG, "showLeftIcon bShow=" + bShow);
        // In a 1:1 meeting, requests to show or hide are ignored.
        if (minimizeIcon == null || is1On1) {
            return;
        }
        if (bShow) {
            minimizeIcon.setVisibility(VISIBLE);
        } else {
            minimizeIcon.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateRosterName() {
        if (roster == null) return;

        // A started video shows the name with the presenter role; otherwise the surface container
        // draws the roster and the label is cleared and hidden.
        if (roster.isVideoStarted()) {
            nameView.setNameAndRole(roster.getUserName(), roster.isPresenter());
            nameView.setVisibility(VISIBLE);
        } else {
            videoFrameView.getSurfaceContainer().showRoster(roster, false);
            nameView.setNameAndRole("", false);
            nameView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Method to update visibility of icons specific to 1v1 decisions. This includes icons of
     * expand and minimize.
     *
     * @param bOneOnOne A boolean value to indicate if it's a 1v1 meet.
     */
    public void set1On1Status(boolean bOneOnOne) {
        // Repeating the current status leaves the icons untouched.
        if (bOneOnOne == is1On1) {
            return;
        }
        is1On1 = bOneOnOne;
        // Leaving 1:1 mode makes both icons visible whatever state they had before.
        int visibility = bOneOnOne ? View.INVISIBLE : View.VISIBLE;
        if (expandIcon != null) {
            expandIcon.setVisibility(visibility);
        }
        if (minimizeIcon != null) {
            minimizeIcon.setVisibility(visibility);
        }
    }

    public void setOnVideoThumbItemListener(OnVideoThumbItemListener l) {
        this.listener = l;
    }

    public void setRoster(VideoParticipantState newRoster) {
        if (newRoster == null) {
            return;
        }

        // lastRoster is what hasRosterChanged and the collapsed subclass compare against.
        lastRoster = roster; // Save old roster for later usage.

        // Keep a copy of the new roster.
        roster = new VideoParticipantState(newRoster);

        updateRosterName();

        // Both icons visible marks the item selected; otherwise the selection follows the new
        // roster's mute state.
        if (expandIcon != null && expandIcon.getVisibility() == View.VISIBLE &&
                minimizeIcon != null && minimizeIcon.getVisibility() == View.VISIBLE) {
            setSelected(true);
        } else {
            setSelected(newRoster.isMuted());
        }
        // A blocked participant shows the progress bar on the surface container.
        showProgressBar(newRoster.isBlocked());
    }
}
