/*
 * Implements the page-detail action panel on top of PageAnnotationView. It connects the bottom
 * buttons (record, comments, crop, sign, e-sign, page arrows, pagination) to the shared
 * actionListener, and nests a clip controller that runs the clip toolbar, camera preview and
 * recording stopwatch. onFinishInflate must run first, because it looks up every view and builds
 * the controller that most public methods hand work to. The panel switches the mainToolbarView
 * flipper between child 0 and child 1 (the clip panel), and the controller checks that choice
 * through isClipPanelShown before it refreshes its buttons. Controller flags such as
 * cameraRunning, fullscreen, clipOpened and fileClip decide which clip buttons show, and pausing
 * or resuming the host view saves and restores them.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import app.config.AppConfig;

import app.collab.AclManager;
import app.collab.MepCoreManager;

import app.events.OnCountChangedListener;

import app.image.Stopwatch;

/**
 * The view fields are filled in onFinishInflate and stay null until then, which is why most
 * setters check them for null before use.
 */
public class PageDetailActionPanel extends PageAnnotationView {
    private static final String TAG = "PageDetailActionPanel";
    private LinearLayout bottomButtonsLayout;
    private AppCompatImageView recordButton;
    private AppCompatImageView cropButton;
    private ImageView signButton;
    private ImageButton nextPageButton;
    private ImageButton prevPageButton;
    private PageDetailClipController clipController;
    private ImageView commentsButton;
    private TextView commentsCountView;
    private View commentsContainer;
    private View annotationMenu;
    private PaginationView paginationView;
    /**
     * Gets the elapsed clip time in whole seconds on each stopwatch tick; when null, ticks only
     * update the duration text.
     */
    private OnCountChangedListener recordStatusListener;
    /**
     * Set only when openFullscreen first inflates the camera stub; it holds the camera view and
     * minimize button while the camera is fullscreen.
     */
    private ViewGroup fullscreenCameraContainer;
    private ImageButton minCameraButton;
    private MaterialButton eSignDeclineButton;
    private MaterialButton eSignToSignButton;
    private ConstraintLayout youTurnSignLayout;

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels the pending message 1 on autoHideHandler, the same message onAnnotationModeChanged
     * schedules after 2000 ms, and then calls showErrorDialog on the listener.
     */
    private void onRecordPressed() {
        autoHideHandler.removeMessages(1);
        if (actionListener != null) {
            PageViewListener listener = actionListener;
            listener.showErrorDialog();
        }
    }

    /**
     * Clears the thumbnails through resetThumbnails before passing the click to the listener as a
     * page-header click.
     */
    private void onCommentsClicked(View v) {
        resetThumbnails();

        if (actionListener != null) {
            PageViewListener listener = actionListener;
            listener.onPageHeaderClicked(v);
        }
    }

    private void onSignClicked(View v) {
        if (actionListener != null) {
            PageViewListener listener = actionListener;
            listener.onPageDoubleTapped(v);
        }
    }

    public void setBottomButtonsVisible(boolean visible) {
        if (bottomButtonsLayout != null) {
            // GONE rather than INVISIBLE, so the layout also gives up the row's space.
            bottomButtonsLayout.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Hides comments and flips the toolbar to child 1 before telling the controller. The order
     * matters: onClipPrepared calls updateClipButtons, which returns early unless child 1 is
     * displayed.
     */
    public void showClipActionPanel(boolean prepared) {
        Log.d(TAG, "showClipActionPanel...");
        if (commentsContainer != null) {
            commentsContainer.setVisibility(GONE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(1);
            mainToolbarView.setVisibility(VISIBLE);
        }
        clipController.onClipPrepared(prepared);
    }

    /**
     * Visibility follows show, but the button is always left disabled, so shouldShowMainToolbar
     * doesn't count crop after this call. expandToMain runs only when showing.
     */
    public void showCropButton(boolean show) {
        if (cropButton != null) {
            cropButton.setVisibility(show ? VISIBLE : GONE);
            cropButton.setEnabled(false);
        }
        if (show) {
            super.expandToMain();
        }
    }

    /**
     * Always makes the comments container visible, even when enabled is false; only the button's
     * enabled state follows the argument.
     */
    public void setCommentsButtonEnabled(boolean enabled) {
        if (commentsContainer != null) {
            commentsContainer.setVisibility(VISIBLE);
            commentsButton.setEnabled(enabled);
        }
    }

    /**
     * Returns false in view-only mode or while a tool is active. Otherwise it returns true as soon
     * as one button exists and is enabled, checked in the order comments, crop, tool icon, sign,
     * record, and false if none is.
     */
    @Override
    protected boolean shouldShowMainToolbar() {
        if (isViewOnly()) {
            return false;
        }

        if (isToolsActive()) {
            return false;
        }

        // Show the main toolbar if any button is enabled.
        if (commentsButton != null && commentsButton.isEnabled()) {
            return true;
        }
        if (cropButton != null && cropButton.isEnabled()) {
            return true;
        }

        if (toolIconView != null && toolIconView.isEnabled()) {
            return true;
        }

        if (signButton != null && signButton.isEnabled()) {
            return true;
        }

        if (recordButton != null && recordButton.isEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * A null board manager counts as notes allowed, so then only enabled decides. For example
     * enabled=true with canUseNotes=false still gives a disabled button.
     */
    public void setRecordEnabled(boolean enabled) {
        AclManager aclManager = MepCoreManager.getInstance().getBoardManager();
        boolean canUseNotes = aclManager != null ? MepCoreManager.getInstance().getBoardManager()
                .canUseNotes() : true;
        if (recordButton != null) {
            recordButton.setEnabled(enabled && canUseNotes);
        }
    }

    public void showPaginationView(boolean show) {
        // With toolbar mode 0 and secondaryPanel1 not visible, the call is logged and ignored
        // whichever way show points; in any other toolbar mode the request goes straight through.
        if (secondaryPanel1.getVisibility() != VISIBLE && (AppConfig.getInstance().getToolbarMode() == 0)) {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
            return;
        }
        if (paginationView != null) {
            paginationView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setSignVisible(boolean visible) {
        // Same permission rule as setRecordEnabled, but for comments: the sign button shows only
        // if visible is true and comments are allowed, and a null board manager counts as allowed.
        boolean canUseComments =
                MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager
                        .getInstance().getBoardManager().canUseComments() : true;
        if (signButton != null) {
            signButton.setVisibility(visible && canUseComments ? VISIBLE : GONE);
        }
    }

    /**
     * Takes the page action buttons (record, crop, sign, your-turn banner) back to off; callers
     * then turn on the ones the shown page allows.
     */
    public void resetButtons() {
        setRecordEnabled(false);
        // Passing false skips expandToMain, so a reset never expands the panel.
        showCropButton(false);
        setSignVisible(false);
        setYouTurnSignVisible(false);
    }

    public void setYouTurnSignVisible(boolean show) {
        if (youTurnSignLayout != null) {
            youTurnSignLayout.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * facing goes unchanged to openFullscreen, which hands it to CameraView.setFacing.
     */
    public void startFullscreenCamera(int facing) {
        clipController.openFullscreen(facing);
    }

    public void stopFullscreenCamera() {
        clipController.closeFullscreen();
    }

    @Override
    protected void onPanelVisibilityChanged() {
        super.onPanelVisibilityChanged();

        // After the base class updates its panels, pagination follows them only in multi-select
        // mode: it is forced visible when an annotation menu exists, and otherwise copies
        // secondaryPanel1's visibility.
        if (paginationView != null && actionListener != null && actionListener.isMultiSelectMode()) {
            int visibility =
                    annotationMenu != null ? VISIBLE : secondaryPanel1.getVisibility();
            paginationView.setVisibility(visibility);
        }
    }

    /**
     * Unlike setSignVisible, this ignores the comments permission.
     */
    public void setSignButtonHidden(boolean hidden) {
        signButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Toggles the action panel between displayed and hidden.
     */
    public void toggleActionPanel() {
        // Whether the main panel is currently visible decides between hiding and showing here.
        if (isMainPanelVisible()) {
            hideActionPanel();
        } else {
            showSecondaryPanel();
        }
    }

    @Override
    public void enableLaserPointer() {
        super.enableLaserPointer();
        // Pausing the clip saves the elapsed offset and stops the stopwatch; disableLaserPointer
        // resumes from that offset.
        clipController.onClipPaused();
    }

    @Override
    public void updateToolIcon(boolean show, boolean laserPointer) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", show, laserPointer);
        super.updateToolIcon(show, laserPointer);
        // The annotation button is offered only when show is true and the listener reports the
        // page as not editable; the controller applies it only while editing with the laser
        // pointer off.
        boolean editable = show && !actionListener.isEditable();
        clipController.setAnnotationButtons(editable, laserPointer);
    }

    @Override
    public void onAnnotationModeChanged(boolean isAnnoModeOn) {
        super.onAnnotationModeChanged(isAnnoModeOn);

        // Leaving annotation mode cancels message 1; entering it schedules message 1 for 2000 ms
        // later.
        if (!isAnnoModeOn) {
            if (autoHideHandler != null) {
                autoHideHandler.removeMessages(1);
            }
        } else {
            if (autoHideHandler != null) {
                autoHideHandler.sendEmptyMessageDelayed(1, 2000L);
            }
        }
    }

    public boolean hasAnnotationMenu() {
        return annotationMenu != null;
    }

    public void updatePagination(String pagination, boolean plural, int marginBottom) {
        if (paginationView != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) paginationView.getLayoutParams();
            // Only the bottom margin takes marginBottom; left, top and right are set to zero.
            lp.setMargins(0, 0, 0, marginBottom);
            paginationView.setText(pagination);
            // plural decides whether the pages part of the pagination view is shown.
            paginationView.setPagesVisible(plural);
        }
    }

    /**
     * currentPage is zero-based. With pageCount 3, page 0 shows only next, page 2 shows only prev
     * and page 1 shows both; with pageCount 1 neither shows.
     */
    public void updatePageNavigation(int currentPage, int pageCount) {
        if (prevPageButton != null) {
            prevPageButton.setVisibility(currentPage > 0 ? VISIBLE : GONE);
        }
        if (nextPageButton != null) {
            nextPageButton.setVisibility(currentPage < pageCount - 1 ? VISIBLE : GONE);
        }
    }

    public void hideActionPanel() {
        // Hides only when the main panel is showing, so calling this on a hidden panel does
        // nothing.
        if (isMainPanelVisible()) {
            hidePanels(false);
        }
    }

    public void hideClipView() {
        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
        }
    }

    public CameraView getCameraView() {
        return clipController.cameraView;
    }

    public boolean isClipPanelShown() {
        // The clip panel is the second child of the toolbar flipper.
        return ((ViewFlipper) mainToolbarView).getDisplayedChild() == 1;
    }

    @Override
    public void disableLaserPointer() {
        super.disableLaserPointer();
        // Restarts the stopwatch from the offset saved in enableLaserPointer, so the shown
        // duration continues instead of jumping.
        clipController.onClipResumed();
    }

    public void openClipFile() {
        clipController.onClipFileOpened();
    }

    /**
     * Makes the same toolbar switch as showClipActionPanel; onClipStarted then starts timing from
     * now and shows the duration text.
     */
    @Override
    public void enterAnnotation() {
        super.enterAnnotation();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(GONE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(1);
            mainToolbarView.setVisibility(VISIBLE);
        }
        clipController.onClipStarted();
    }

    @Override
    public void exitAnnotation() {
        // Switches the flipper back to child 0; onClipStopped hides close and duration, restarts
        // the stopwatch and zeroes pausedOffset.
        super.exitAnnotation();
        if (commentsContainer != null) {
            commentsContainer.setVisibility(VISIBLE);
        }
        if (mainToolbarView != null) {
            ((ViewFlipper) mainToolbarView).setDisplayedChild(0);
        }
        clipController.onClipStopped();
    }

    public void startCameraPreview() {
        // Non-fullscreen preview start; the controller marks the camera running with fullscreen
        // false and refreshes the clip buttons.
        clipController.onCameraStarted(false);
    }

    /**
     * Handles the panel's own ids and passes every other id, including page_crop, to the base
     * class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.page_comments) {
            onCommentsClicked(v);
        } else if (id == R.id.page_record) {
            onRecordPressed();
        } else if (id == R.id.page_sign) {
            onSignClicked(v);
        } else if (id == R.id.iv_prev_page) {
            if (actionListener != null) {
                actionListener.showSavedHint();
            }
        } else if (id == R.id.iv_next_page) {
            if (actionListener != null) {
                actionListener.onRefresh();
            }
        } else if (id == R.id.pagination_view) {
            if (actionListener != null) {
                actionListener.showNoPages();
            }
        } else if (id == R.id.button_e_sign_decline) {
            if (actionListener != null) {
                actionListener.hideProgress();
            }
        } else if (id == R.id.button_e_sign_to_sign) {
            if (actionListener != null) {
                actionListener.refreshPages();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setAnnotationMenuFitSystemWindows(false);

        bottomButtonsLayout = super.findViewById(R.id.bottom_buttons_layout);
        recordButton = super.findViewById(R.id.page_record);
        recordButton.setOnClickListener(this);
        boolean canUseNotes =
                MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager
                        .getInstance().getBoardManager().canUseNotes() : true;
        // Record starts enabled only when a front camera exists (id not -1) and notes are allowed;
        // later setRecordEnabled calls replace this value.
        recordButton.setEnabled(MXCamerasUtil.getFrontCameraId() != -1
                && canUseNotes);

        // The controller's constructor searches this panel for the clip views, so it can only be
        // built once inflation has finished.
        clipController = new PageDetailClipController(this);

        commentsButton = super.findViewById(R.id.page_comments);
        if (commentsButton != null) {
            commentsButton.setOnClickListener(this);
        }
        commentsCountView = super.findViewById(R.id.tv_comments_count);
        commentsContainer = super.findViewById(R.id.comments_container);

        cropButton = super.findViewById(R.id.page_crop);
        cropButton.setOnClickListener(this);

        signButton = super.findViewById(R.id.page_sign);
        signButton.setOnClickListener(this);
        eSignDeclineButton = super.findViewById(R.id.button_e_sign_decline);
        eSignDeclineButton.setOnClickListener(this);
        eSignToSignButton = super.findViewById(R.id.button_e_sign_to_sign);
        eSignToSignButton.setOnClickListener(this);
        youTurnSignLayout = super.findViewById(R.id.you_turn_sign_layout);
        // The your-turn banner and pagination start hidden until setYouTurnSignVisible or
        // showPaginationView shows them.
        youTurnSignLayout.setVisibility(View.GONE);

        prevPageButton = findViewById(R.id.iv_prev_page);
        prevPageButton.setOnClickListener(this);
        nextPageButton = findViewById(R.id.iv_next_page);
        nextPageButton.setOnClickListener(this);

        paginationView = findViewById(R.id.pagination_view);
        paginationView.setVisibility(View.GONE);
        paginationView.setOnClickListener(this);
    }

    public void stopCameraPreview() {
        clipController.onCameraStopped(false);
    }

    public void pauseClipView() {
        // Acts only while the clip panel is displayed; resumeClipView makes the same check, so
        // pause and resume happen in the same state.
        if (isClipPanelShown()) {
            clipController.onViewPaused();
        }
    }

    public void setCommentsCount(int count) {
        if (commentsCountView != null) {
            // 0 hides the badge and clears its text, 1 to 99 show the number, and above 99 (for
            // example 150) shows "...". A negative count takes the numeric branch, so -1 shows
            // "-1".
            if (count == 0) {
                commentsCountView.setText("");
                commentsCountView.setVisibility(GONE);
            } else {
                commentsCountView.setVisibility(VISIBLE);
                if (count > 99) {
                    commentsCountView.setText("...");
                } else {
                    commentsCountView.setText(String.valueOf(count));
                }
            }
        }
    }

    /**
     * Read when a non-fullscreen camera starts or resumes, to choose between onItemAdded and
     * onAnnotationRemoved.
     */
    public void setFloatingCameraEnabled(boolean enabled) {
        clipController.setFloatingCameraEnabled(enabled);
    }

    public void setOnRecordStatusListener(OnCountChangedListener listener) {
        recordStatusListener = listener;
    }

    public void setVideoClipEnabled(boolean enabled) {
        // Stored, then applied at once through updateClipButtons, which changes nothing unless the
        // clip panel is shown.
        clipController.setVideoClipEnabled(enabled);
    }

    public void resumeClipView() {
        if (isClipPanelShown()) {
            clipController.onViewResumed();
        }
    }

    /**
     * Runs the clip toolbar inside the panel. It finds its views under the root it is given, keeps
     * camera and clip state flags, and rebuilds every clip button from those flags in
     * updateClipButtons. The outer panel's public methods call its hooks, and its button actions
     * go to the outer actionListener.
     */
    private class PageDetailClipController implements View.OnClickListener {
        private final View.OnClickListener toggleClickListener = view -> onToggleClicked(view);
        private final View.OnClickListener editClickListener = view -> onEditClicked(view);
        private final View.OnClickListener startPreviewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the preferred facing's camera id. If that id is -1, it flips the preference
                // and tries the other, and gives up if both are -1. For example, with front
                // preferred but missing and back at id 0, useFrontCamera becomes false and 0 is
                // used.
                int cameraId =
                        useFrontCamera ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil
                                .getBackCameraId();
                if (cameraId == -1) {
                    useFrontCamera = !useFrontCamera;
                    cameraId =
                            useFrontCamera ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil
                                    .getBackCameraId();
                }
                if (cameraId == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                    return;
                }

                // An attached camera view just changes facing. Otherwise the id is used as an
                // index into CameraFacing.values() and goes to onItemAdded when a clip is open and
                // floating camera is allowed, or to onAnnotationRemoved in every other case.
                if (isCameraAttached()) {
                    cameraView.setFacing(cameraId);
                } else if (clipOpened && floatingCameraEnabled) {
                    actionListener.onItemAdded(CameraInfo.CameraFacing.values()[cameraId]);
                } else {
                    actionListener.onAnnotationRemoved(CameraInfo.CameraFacing.values()[cameraId]);
                }
            }
        };
        private final View.OnClickListener stopPreviewListener =
                view -> {
                    onStopPreviewClicked(view);
                };
        private final View.OnClickListener switchCameraListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the camera opposite the current facing. The preference flips only after
                // that id is found, so a failed switch leaves useFrontCamera unchanged.
                int cameraId =
                        useFrontCamera ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil
                                .getFrontCameraId();
                if (cameraId == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                    return;
                }

                useFrontCamera = !useFrontCamera;

                // Only an attached fullscreen view is switched in place; otherwise the listener
                // gets the new facing through onItemAction.
                if (fullscreen && isCameraAttached()) {
                    cameraView.setFacing(cameraId);
                } else {
                    actionListener.onItemAction(CameraInfo.CameraFacing.values()[cameraId]);
                }
            }
        };
        private final Stopwatch.OnTickListener timerListener = new Stopwatch.OnTickListener() {
            @Override
            public void onTick(long tHours, long tMinutes, long tSeconds) {
                if (durationText != null) {
                    String s = AndroidUtils.formatTime(tHours, tMinutes, tSeconds);
                    durationText.setText(s);
                }

                if (recordStatusListener != null) {
                    // Total seconds, for example 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723,
                    // narrowed to int for the listener.
                    long secs = tHours * 3600 + tMinutes * 60 + tSeconds;
                    recordStatusListener.onCountChanged((int) secs);
                }
            }
        };
        /**
         * Two fades between half and full alpha; blinkListener chains them so the toggle image
         * blinks.
         */
        private final Animation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
        private final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
        private final Animation.AnimationListener blinkListener =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Chains the opposite fade only while in annotation mode with the laser
                        // pointer on; outside that state the blink stops once the current fade
                        // ends.
                        if (isAnnotationMode() && isLaserPointerOn()) {
                            toggleInnerImage.startAnimation(animation == fadeInAnimation ?
                                    fadeOutAnimation : fadeInAnimation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };

        private ViewStub cameraStub;
        private CameraView cameraView;
        private ImageButton closeButton;
        private ImageButton cameraSwitcherButton;
        private ImageButton annotationButton;
        private TextView durationText;
        private View toggleView;
        private ImageView toggleInnerImage;
        private ImageButton videoToggleButton;
        private ImageButton fileSelectorButton;
        private Button doneButton;
        private Stopwatch stopwatch;
        /**
         * Start time minus the pause moment, so zero or negative. Started at 10000 ms and paused
         * at 15000 gives -5000; resuming at 20000 sets the start to 15000, so the duration still
         * reads 5 s.
         */
        private long pausedOffset;
        private boolean videoEnabled = false;
        private boolean floatingCameraEnabled = true;
        /**
         * onClipPrepared sets fileClip and clipOpened as opposites; onClipFileOpened later sets
         * clipOpened to true.
         */
        private boolean fileClip = false;
        private boolean clipOpened = false;
        private boolean cameraRunning = false;
        // Default camera
        private boolean useFrontCamera = true;
        private boolean fullscreen = false;
        private boolean annotationEnabled = false;
        private boolean laserPointerEnabled = false;
        // Flags to store states when view paused
        private boolean resumeCameraOnView = false;
        private boolean resumeClipOnView = false;

        PageDetailClipController(View root) {
            closeButton = root.findViewById(R.id.btn_close_clip);
            closeButton.setOnClickListener(view -> onCloseClicked(view));

            cameraSwitcherButton = root.findViewById(R.id.clip_camera_switcher);
            cameraSwitcherButton.setOnClickListener(switchCameraListener);

            annotationButton = root.findViewById(R.id.clip_annotation);
            // Starts hidden until setAnnotationButtons or updateClipButtons shows it.
            annotationButton.setVisibility(View.GONE);
            annotationButton.setOnClickListener(view -> onAnnotationClicked(view));

            toggleView = root.findViewById(R.id.clip_toggle);
            toggleInnerImage = root.findViewById(R.id.clip_toggle_inner_image);
            // Both animations are set up once here and share blinkListener, so the end of either
            // one can start the other.
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(blinkListener);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(blinkListener);

            videoToggleButton = root.findViewById(R.id.clip_video_toggle);
            fileSelectorButton = root.findViewById(R.id.clip_file_selector);
            fileSelectorButton.setOnClickListener(view -> onFileSelectorClicked(view));

            doneButton = root.findViewById(R.id.clip_done);
            doneButton.setOnClickListener(view -> onDoneClicked(view));

            // The stub is inflated lazily in openFullscreen, not here.
            cameraStub = root.findViewById(R.id.stub_camera_view);
            durationText = root.findViewById(R.id.tv_clip_duration);
            stopwatch = Stopwatch.newInstance();
            stopwatch.setListener(timerListener);
        }

        private void onDoneClicked(View view) {
            actionListener.onClipDone(view);
        }

        private void updateClipButtons() {
            if (!isClipPanelShown()) {
                return;
            }

            // Two layouts. Editing (annotation mode, laser off) shows a pause toggle that calls
            // onEditClicked and hides done and close. Every other case shows a start toggle that
            // calls onToggleClicked, and blinks it in annotation mode.
            if (isAnnotationMode() && !isLaserPointerOn()) {
                // The annotation and laser controls hide while a fullscreen camera is running.
                annotationButton.setVisibility(
                        annotationEnabled && (!cameraRunning || !fullscreen) ? View.VISIBLE :
                                View.GONE);
                laserPointCheckBox
                        .setVisibility(laserPointerEnabled && (!cameraRunning || !fullscreen) ?
                                View.VISIBLE : View.GONE);
                laserPointCheckBox.setChecked(false);

                cameraSwitcherButton
                        .setVisibility(cameraRunning && fullscreen && hasMultipleCameras() ?
                                View.VISIBLE : View.GONE);

                toggleView.setOnClickListener(editClickListener);
                toggleView.setVisibility(View.VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_pause);

                fileSelectorButton.setVisibility(fileClip ? View.VISIBLE : View.GONE);
                videoToggleButton
                        .setVisibility(videoEnabled && !fileClip ? View.VISIBLE : View.GONE);
                videoToggleButton.setImageResource(
                        cameraRunning ? R.drawable.page_clip_video_on
                                : R.drawable.page_clip_video_off);
                // The video toggle starts the preview while the camera is off and stops it while
                // the camera is on.
                videoToggleButton.setOnClickListener(cameraRunning ? stopPreviewListener
                        : startPreviewListener);

                doneButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            } else {
                annotationButton.setVisibility(View.GONE);
                laserPointCheckBox.setVisibility(View.GONE);
                laserPointCheckBox.setChecked(false);

                cameraSwitcherButton
                        .setVisibility(!isAnnotationMode() && cameraRunning && fullscreen
                                && hasMultipleCameras()
                                ? View.VISIBLE : View.GONE);

                toggleView.setOnClickListener(toggleClickListener);
                toggleView.setVisibility(View.VISIBLE);
                toggleInnerImage.clearAnimation();
                toggleInnerImage.setImageResource(R.drawable.clip_toggle_inner_start);
                if (isAnnotationMode()) {
                    toggleInnerImage.startAnimation(fadeOutAnimation);
                }

                fileSelectorButton
                        .setVisibility(!isAnnotationMode() && fileClip ? View.VISIBLE : View.GONE);
                videoToggleButton.setVisibility(
                        !isAnnotationMode() && videoEnabled && !fileClip ? View.VISIBLE
                                : View.GONE);
                videoToggleButton.setImageResource(
                        (isAnnotationMode() || !cameraRunning) ? R.drawable.page_clip_video_off
                                : R.drawable.page_clip_video_on);
                // In annotation mode the toggle always gets the start listener and the off icon,
                // even if the camera is running.
                videoToggleButton
                        .setOnClickListener(!isAnnotationMode() && cameraRunning ?
                                stopPreviewListener : startPreviewListener);

                doneButton.setVisibility(isAnnotationMode() ? View.VISIBLE : View.GONE);
                // This branch only ever shows close; the editing branch and onClipStopped are what
                // hide it.
                if (clipOpened || (cameraRunning && fullscreen)) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        }

        private boolean isCameraAttached() {
            // A view removed from its container has no parent, so after closeFullscreen's
            // removeView this returns false.
            return cameraView != null && cameraView.getParent() != null;
        }

        private boolean hasMultipleCameras() {
            return MXCamerasUtil.getCameraCount() > 1;
        }

        private void onToggleClicked(View view) {
            // Does nothing unless the listener reports pending changes; then the call depends on
            // annotation mode.
            if (actionListener.hasPendingChanges()) {
                if (isAnnotationMode()) {
                    actionListener.hideEmptyState();
                } else {
                    actionListener.onPageMoved(view);
                }
            }
        }

        private void onEditClicked(View view) {
            actionListener.onPageEdit();
        }

        private void onStopPreviewClicked(View view) {
            actionListener.showEmptyState();
        }

        private void onCloseClicked(View view) {
            // File clips and recorded clips close through different listener calls.
            if (fileClip) {
                actionListener.onPageSwiped(view);
            } else {
                actionListener.onPageSelected();
            }
        }

        private void onAnnotationClicked(View view) {
            PageDetailActionPanel.super.openDefaultTool();
        }

        private void onFileSelectorClicked(View view) {
            actionListener.clearSelection();
        }

        void onCameraStarted(boolean fullScreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", fullScreen);
            cameraRunning = true;
            // fullscreen is stored as passed in; onCameraStopped leaves it unchanged.
            fullscreen = fullScreen;
            updateClipButtons();
        }

        void onCameraStopped(boolean isFullscreen) {
            Log.d(TAG, "onCameraStopped, isFullscreen={}", isFullscreen);
            cameraRunning = false;
            updateClipButtons();
        }

        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            clipOpened = true;
            // Opening a file clip always ends fullscreen mode before the buttons are refreshed.
            if (fullscreen) {
                fullscreen = false;
            }
            updateClipButtons();
        }

        void onClipPaused() {
            Log.d(TAG, "onClipPaused");
            updateClipButtons();

            // Saves the elapsed time as a negative offset before stopping, for onClipResumed to
            // use.
            pausedOffset = stopwatch.getStartTime() - SystemClock.elapsedRealtime();
            stopwatch.stop();
            durationText.setText(R.string.Paused);
        }

        void onClipPrepared(boolean prepared) {
            Log.d(TAG, "onClipPrepared");
            // prepared=true marks a file clip; false marks the clip as opened instead.
            fileClip = prepared;
            clipOpened = !prepared;

            updateClipButtons();

            if (videoEnabled) {
                // Runs after updateClipButtons has set the toggle's listener, so with video
                // enabled this starts the preview if the camera is off or stops it if it is on.
                videoToggleButton.performClick();
            }

            updateToolbarVisibility(true, false);
            durationText.setVisibility(View.VISIBLE);
            // The duration shows zero until onClipStarted starts the stopwatch.
            durationText.setText(AndroidUtils.formatTime(0, 0, 0));
            showSecondaryPanel();
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            updateClipButtons();

            stopwatch.setStartTime(SystemClock.elapsedRealtime() + pausedOffset);
            stopwatch.start();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            updateClipButtons();

            // Starts timing from now and ignores any saved pausedOffset.
            stopwatch.setStartTime(SystemClock.elapsedRealtime());
            stopwatch.start();
            durationText.setVisibility(View.VISIBLE);
        }

        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            closeButton.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            // Restarting the stopwatch and zeroing pausedOffset means no time carries over into
            // the next clip.
            stopwatch.restart();
            pausedOffset = 0;

            updateToolbarVisibility(false, true);
        }

        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");
            // A running camera is stopped through showEmptyState, and the flag records that it
            // should restart on resume.
            if (cameraRunning) {
                actionListener.showEmptyState();
                resumeCameraOnView = true;
            } else {
                resumeCameraOnView = false;
            }

            // Editing is ended through onPageEdit, and the flag records that the clip should
            // resume.
            if (isAnnotationMode() && !isLaserPointerOn()) {
                actionListener.onPageEdit();
                resumeClipOnView = true;
            } else {
                resumeClipOnView = false;
            }
        }

        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");
            updateClipButtons();

            if (resumeCameraOnView) {
                // Restarts the camera only if it was running at pause and hasn't been restarted
                // since. Fullscreen or a disabled floating camera goes through
                // onAnnotationRemoved; otherwise onItemAdded.
                if (!cameraRunning) {
                    int cameraId =
                            useFrontCamera ? MXCamerasUtil.getFrontCameraId()
                                    : MXCamerasUtil.getBackCameraId();
                    if (fullscreen || !floatingCameraEnabled) {
                        actionListener.onAnnotationRemoved(CameraInfo.CameraFacing.values()[cameraId]);
                    } else {
                        actionListener.onItemAdded(CameraInfo.CameraFacing.values()[cameraId]);
                    }
                }
                resumeCameraOnView = false;
            }

            if (resumeClipOnView) {
                // Resumes only if there are still pending changes and annotation mode is still on.
                if (actionListener.hasPendingChanges() && isAnnotationMode()) {
                    actionListener.hideEmptyState();
                }
                resumeClipOnView = false;
            }
        }

        void setFloatingCameraEnabled(boolean enabled) {
            floatingCameraEnabled = enabled;
        }

        void setVideoClipEnabled(boolean enabled) {
            videoEnabled = enabled;
            updateClipButtons();
        }

        /**
         * The first call inflates the stub and keeps the container, camera view and minimize
         * button; later calls reuse them.
         */
        void openFullscreen(int cameraId) {
            Log.i(TAG, "startFullscreenCamera: facing={}", cameraId);
            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                fullscreenCameraContainer = (ViewGroup) cameraStub.inflate();
                cameraView = fullscreenCameraContainer.findViewById(R.id.camera);

                minCameraButton = fullscreenCameraContainer.findViewById(R.id.btn_min_camera);
                minCameraButton.setOnClickListener(this);
            }

            // After closeFullscreen has detached them, the views are added back and the container
            // is shown again.
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                fullscreenCameraContainer.addView(cameraView);
                fullscreenCameraContainer.addView(minCameraButton);
                fullscreenCameraContainer.setVisibility(VISIBLE);
            }

            // Minimize shows only when a clip is open, matching the check in onClick.
            minCameraButton.setVisibility(clipOpened ? View.VISIBLE : View.GONE);
            cameraView.setFacing(cameraId);
            // Starts the camera only if it isn't already open, then records the running fullscreen
            // state.
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }
            onCameraStarted(true);
        }

        void closeFullscreen() {
            // Stops and detaches only a camera view that exists, but always records the stopped
            // state, even if openFullscreen never ran.
            if (cameraView != null) {
                cameraView.stop();
                if (isCameraAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    fullscreenCameraContainer.removeView(cameraView);
                    fullscreenCameraContainer.removeView(minCameraButton);
                    fullscreenCameraContainer.setVisibility(GONE);
                }
            }
            onCameraStopped(true);
        }

        /**
         * Stores the flags for later updateClipButtons runs and applies them at once only while
         * editing with the laser pointer off; in other states the buttons stay as they are.
         */
        void setAnnotationButtons(boolean enabled, boolean laserPointer) {
            annotationEnabled = enabled;
            laserPointerEnabled = laserPointer;

            if (isAnnotationMode() && !isLaserPointerOn()) {
                annotationButton.setVisibility(annotationEnabled
                        && (!cameraRunning || !fullscreen) ? View.VISIBLE : View.GONE);
                laserPointCheckBox
                        .setVisibility(laserPointerEnabled && (!cameraRunning || !fullscreen) ?
                                View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Only the minimize button uses this listener, and it acts only while a clip is open,
            // passing the camera view's current facing.
            if (v.getId() == R.id.btn_min_camera && clipOpened) {
                actionListener.onPageItemClick(v, cameraView.getFacing());
            }
        }
    }
}
