/*
 * Shows a live meeting as a small square overlay window docked to one of eight screen positions,
 * holding the topic text, one participant's avatar, or the page being shared. After inflation,
 * onFinishInflate sizes the window from the screen and builds its WindowManager parameters, then
 * attaches the presenter, which calls the BriefView methods to swap what the page container holds.
 * The overridden setVisibility adds the view to the WindowManager or removes it, and it shares the
 * attached flag with attachToWindow, detachFromWindow and the window attach callbacks. A drag on
 * the mask moves the window by raw screen coordinates. On release the window snaps to a dock
 * chosen from where it was dropped, and the static orientation field keeps that dock for later
 * instances.
 */
package com.belrazo.binder.ui.meet.floating;

import meet.brief.BriefPresenter;
import meet.brief.BriefPresenterImpl;
import meet.brief.BriefView;
import meet.brief.MeetFloatingIndicator;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.FeatureFlags;

import app.core.KeyedCache;

import app.meet.MeetControls;

import app.annotation.SvgElement;

import app.image.AvatarUtils;
import app.image.BinderUtil;
import app.image.ImageLoader;
import image.ScreenSize;

import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.File2;
import app.model.SessionRoster;

import fileimport.view.FileImportView;
import fileimport.view.PageDetails;
import fileimport.view.PathSelectionListener;
import fileimport.view.StringCallback;

import app.annotation.Annotation;
import app.config.ElementType2;
import app.config.TextTagData;

import java.util.Date;
import java.util.List;

/**
 * Acts as the presenter's view and as the mask's click target. It also implements FileImportView,
 * whose methods here are empty or return fixed values.
 */
public class MeetFloatViewImpl extends FrameLayout implements BriefView, View.OnClickListener, FileImportView {
    private static final String LOG_TAG = MeetFloatViewImpl.class.getSimpleName();

    // Dock position: 0 top right, 1 top left, 2 middle left, 3 bottom left,
    // 4 bottom right, 5 middle right, 6 bottom center, 7 top center
    private static int orientation = 0;

    private TextView topicView;
    private FrameLayout pageContainer;
    private Indicator chatIndicator;
    private ImageView audioStateView;

    private ImageView avatarView;
    private View recIndicationView;

    /**
     * Square layout of the computed view width with 2 px margins, built in onFinishInflate and
     * used for every page added to the container.
     */
    private FrameLayout.LayoutParams pageLayoutParams;

    /**
     * Created in the constructor and attached to this view at the end of onFinishInflate;
     * destroyed and detached in onDetachedFromWindow.
     */
    private BriefPresenter meetController;

    /**
     * True while this view is in the WindowManager. It guards updateViewLayout calls and keeps
     * addView and removeView calls paired.
     */
    private boolean attached = false;
    /**
     * When true the window is 37dp wider than the computed square; setExpanded applies this once
     * the view is attached.
     */
    private boolean expanded = false;
    private boolean recording = false;
    /**
     * Raw screen point of the first ACTION_DOWN in a gesture. Zero means not yet recorded, and
     * ACTION_UP resets it to zero.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;

    private String orgId;

    /**
     * Parameters of the floating window itself. The drag code rewrites gravity, x and y on them.
     */
    private WindowManager.LayoutParams floatLayoutParams;
    /**
     * Full-screen, non-touchable, non-focusable window parameters built in onFinishInflate.
     */
    private WindowManager.LayoutParams maskLayoutParams;

    private WindowManager windowManager;

    /**
     * Current page view; createPageView sets it when the factory path runs, and removePageView
     * clears it.
     */
    private ViewGroup pageView;

    /**
     * Only creates the presenter here. The child views and the window manager do not exist until
     * onFinishInflate, which is also where the presenter gets this view.
     */
    public MeetFloatViewImpl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPresenter();
    }

    /**
     * Must run after inflation because every lookup uses findViewById. The chat indicator is
     * hidden when the meeting's controls report chat as disabled.
     */
    private void initViews() {
        topicView = (TextView) findViewById(R.id.tv_meet_topic);
        pageContainer = (FrameLayout) findViewById(R.id.fl_page_container);
        View meetBubble = findViewById(R.id.fl_meet_bubble);
        meetBubble.setOnClickListener(this);
        chatIndicator = (Indicator) findViewById(R.id.iv_chat_state);
        chatIndicator.setIndicatorIcon(R.drawable.liveshare_float_chat_indicator);
        audioStateView = (ImageView) findViewById(R.id.iv_audio_state);
        if (!isChatAvailable()) {
            chatIndicator.setVisibility(View.GONE);
        }
        recIndicationView = super.findViewById(R.id.iv_rec_indication);
        View mask = findViewById(R.id.layout_mask);
        // The touch listener and the click listener on the mask work together. Returning false on
        // ACTION_DOWN, and on ACTION_UP for a tap, lets the mask's own touch handling see the
        // gesture and fire onClick. A drag returns true on ACTION_UP, so no click follows.
        mask.setOnTouchListener((view, motionEvent) -> {
            return onMaskTouch(view, motionEvent);
        });
        mask.setOnClickListener(this);
    }

    /**
     * Uses raw screen coordinates rather than view-relative ones, because the window moves under
     * the finger during a drag.
     */
    private boolean onMaskTouch(View view, MotionEvent motionEvent) {
        return handleTouchEvent(motionEvent.getAction(), motionEvent.getRawX(),
                motionEvent.getRawY());
    }

    /**
     * Returns the top-left corner, in screen pixels, that the window occupies at the current dock.
     * Example: a 1080x2340 screen, a 360 px view and dock 5 give x = 1080 - 360 = 720 and y = 1170
     * - 180 = 990.
     */
    private Point computeDockPoint() {
        int myViewWidth = getWidth();
        int myViewHeight = getHeight();
        ScreenSize screenSize = getScreenSize();
        Point dockPt = new Point(0, 0);
        // An index outside 0 to 7 matches no case and leaves (0, 0), the same as top left.
        switch (orientation) {
            case 1: // top left
                break;
            case 7: // top center
                dockPt.x = (int) screenSize.width / 2 - myViewWidth / 2;
                break;
            case 0: // top right
                dockPt.x = (int) screenSize.width - myViewWidth;
                break;
            case 2: // middle left
                dockPt.y = (int) screenSize.height / 2 - myViewHeight / 2;
                break;
            case 5: // middle right
                dockPt.y = (int) screenSize.height / 2 - myViewHeight / 2;
                dockPt.x = (int) screenSize.width - myViewWidth;
                break;
            case 3: // bottom left
                dockPt.y = (int) screenSize.height - myViewHeight;
                break;
            case 6: // bottom center
                dockPt.y = (int) screenSize.height - myViewHeight;
                dockPt.x = (int) screenSize.width / 2 - myViewWidth / 2;
                break;
            case 4: // bottom right
                dockPt.y = (int) screenSize.height - myViewHeight;
                dockPt.x = (int) screenSize.width - myViewWidth;
                break;
        }
        return dockPt;
    }

    /**
     * Maps a dock index to WindowManager gravity, so that with x and y at zero the window sits at
     * that dock without explicit coordinates. Unknown values fall back to top left.
     */
    private int gravityForPosition(int orientation) {
        switch (orientation) {
            case 1:
                return Gravity.TOP | Gravity.LEFT;
            case 7:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 0:
                return Gravity.TOP | Gravity.RIGHT;
            case 2:
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            case 5:
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            case 3:
                return Gravity.BOTTOM | Gravity.LEFT;
            case 6:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 4:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return Gravity.TOP | Gravity.LEFT;
        }
    }

    /**
     * Picks a dock from the window's dropped top-left point. In landscape the top or bottom half
     * is chosen by y. Then x falls left of, right of, or inside a center band of one and a half
     * view widths. In portrait the roles of x and y swap. Example: a landscape 2340x1080 screen
     * with a 360 px view has a band from 1170 - 180 - 90 = 900 to 1440. A drop at (1000, 700) is
     * in the bottom half and inside the band, so it returns 6.
     */
    private int dockPositionFor(int finalX, int finalY) {
        ScreenSize screenSize = getScreenSize();
        boolean landscape = screenSize.width > screenSize.height;
        long myViewWidth = getWidth();
        long myViewHeight = getHeight();
        if (landscape) { // landscape
            if (finalY >= screenSize.height / 2) {
                if (finalX < screenSize.width / 2 - myViewWidth / 2 - myViewWidth / 4) {
                    return 3;
                } else if (finalX > screenSize.width / 2 + myViewWidth / 2 + myViewWidth / 4) {
                    return 4;
                } else {
                    return 6;
                }
            } else if (finalX < screenSize.width / 2 - myViewWidth / 2 - myViewWidth / 4) {
                return 1;
            } else if (finalX > screenSize.width / 2 + myViewWidth / 2 + myViewWidth / 4) {
                return 0;
            } else {
                return 7;
            }
        } else { // portrait
            if (finalX >= screenSize.width / 2) {
                if (finalY < screenSize.height / 2 - myViewHeight / 2 - myViewHeight / 4) {
                    return 0;
                } else if (finalY > screenSize.height / 2 + myViewHeight / 2 + myViewHeight / 4) {
                    return 4;
                } else {
                    return 5;
                }
            } else {
                if (finalY < screenSize.height / 2 - myViewHeight / 2 - myViewHeight / 4) {
                    return 1;
                } else if (finalY > screenSize.height / 2 + myViewHeight / 2 + myViewHeight / 4) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }
    }

    /**
     * The window's side is the shorter screen dimension divided by 4 on a tablet or by 3
     * otherwise. Example: a 1080x2340 phone gives 1080 / 3 = 360. onFinishInflate uses it as both
     * width and height.
     */
    private int calcViewWidth() {
        ScreenSize screenSize = getScreenSize();
        Log.d(LOG_TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        int div = AndroidUtils.isTablet(getContext()) ? 4 : 3;
        return screenSize.width > screenSize.height
                ? (int) screenSize.height / div
                : (int) screenSize.width / div;
    }

    /**
     * Distance from the finger to the window's top-left corner at touch down. ACTION_MOVE
     * subtracts it so the window does not jump to put its corner under the finger.
     */
    int touchOffsetX = 0;
    int touchOffsetY = 0;

    /**
     * Measures from the dock point rather than from the layout params, because x and y stay zero
     * while the window is placed by gravity. Example: finger at x 800 and dock x 720 give an
     * offset of 80.
     */
    private void saveTouchOffset(int rawX, int rawY) {
        Point dockPt = computeDockPoint();
        touchOffsetX = rawX - dockPt.x;
        touchOffsetY = rawY - dockPt.y;
    }

    /**
     * For type 80, while a meeting is running and screen sharing is on, the provider's view is
     * returned directly, or null without a provider. That view gets no page control or tag. In
     * every other case, including type 80 without sharing, the page factory builds the view.
     */
    private ViewGroup createPageView(final Context context, final BinderPage page) {
        final int type = page.getPageType();
        // screen share page
        if (type == 80) {
            if (LiveMeetManager.getInstance().isMeetInProgress()
                    && LiveMeetManager.getInstance().isScreenSharing()) {
                ScreenShareProvider screenShareProvider =
                        LiveMeetManager.getInstance().getScreenShareProvider();
                return screenShareProvider != null ? screenShareProvider.createView(getContext())
                        : null;
            }
        }
        // The factory result is cast to PageView, so any view it returns must implement that
        // interface. The tag carries the BinderPage for later lookups.
        pageView = PageViewFactoryHolder.getFactory().createPageView(getContext(), type);
        if (pageView != null) {
            ((PageView) pageView).setPageControl(MeetFloatViewImpl.this);
            pageView.setTag(page);
        }
        return pageView;
    }

    /**
     * Runs the drag for the floating window. Example: with an offset of 80, a raw x of 900 puts
     * the window's left edge at 820.
     */
    private boolean handleTouchEvent(int actionMasked, float rawX, float rawY) {

        int x = (int) rawX - touchOffsetX;
        int y = (int) rawY - touchOffsetY;
        switch (actionMasked) {
            case MotionEvent.ACTION_MOVE:
                floatLayoutParams.x = x;
                floatLayoutParams.y = y;
                // updateViewLayout fails for a view that is not in the WindowManager, so the new
                // position is only applied while the view is attached and visible.
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, floatLayoutParams);
                }

                return true;
            case MotionEvent.ACTION_UP:
                final ViewConfiguration vc = ViewConfiguration.get(getContext());
                final int touchSlop = vc.getScaledTouchSlop();
                // Measured from the first down point, not from the last move, so a slow drag that
                // ends near its start still counts as a tap.
                int deltaX = Math.abs(((int) rawX - touchDownX));
                int deltaY = Math.abs(((int) rawY - touchDownY));
                // A release within touch slop of the down point counts as a tap, not a drag, so
                // the view goes back to its dock without re-docking.
                boolean tap = deltaX < touchSlop && deltaY < touchSlop;
                // A drag snaps to the nearest dock by gravity and clears x/y. Positioning then comes
                // only from gravity, which also keeps it correct after screen size changes. The
                // static orientation keeps this choice for later instances.
                if (!tap) {
                    MeetFloatViewImpl.orientation = dockPositionFor(floatLayoutParams.x, floatLayoutParams.y);
                }
                // Needed for taps as well, because ACTION_DOWN replaced the gravity with TOP|LEFT.
                // Restoring the dock gravity with x and y at zero puts the window back in its
                // place.
                floatLayoutParams.gravity = gravityForPosition(MeetFloatViewImpl.orientation);
                floatLayoutParams.y = 0;
                floatLayoutParams.x = 0;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, floatLayoutParams);
                }
                // Cleared so the next gesture's ACTION_DOWN records its own start point.
                touchDownX = 0;
                touchDownY = 0;
                // A tap returns false so the mask's click handler opens full screen; a drag
                // returns true to suppress that click.
                return !tap;
            case MotionEvent.ACTION_DOWN:
                int rawX1 = (int) rawX;
                int rawY1 = (int) rawY;
                saveTouchOffset(rawX1, rawY1);
                Log.d(LOG_TAG, "myLps=" + getLayoutParams());
                // Switches to absolute screen coordinates for the coming moves. The offset saved
                // just above keeps the first move consistent with the window's docked position.
                floatLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // Records only when unset, so a repeated ACTION_DOWN before ACTION_UP keeps the
                // gesture's first point.
                if (touchDownX == 0) {
                    touchDownX = rawX1;
                }
                if (touchDownY == 0) {
                    touchDownY = rawY1;
                }
                // Not consumed, so the mask's own touch handling sees the down and can still turn
                // the gesture into a click.
                return false;
        }
        return false;
    }

    /**
     * Looks up the meeting's controls in the keyed cache by meeting id. Without them, or without
     * an overlay, chat counts as available.
     */
    private boolean isChatAvailable() {
        MeetControls ctrler = (MeetControls)
                KeyedCache.getInstance()
                        .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (ctrler != null && ctrler.getOverlay() != null) {
            return ctrler.getOverlay().isChatEnabled();
        }
        return true;
    }

    /**
     * The presenter receives null data here and only gets this view later, in onFinishInflate or
     * bindPresenter.
     */
    private void initPresenter() {
        meetController = new BriefPresenterImpl();
        meetController.setData(null);
    }

    /**
     * getRealMetrics reports the full display in its current rotation, system bars included, so
     * the dock math covers the whole screen. windowManager is set in onFinishInflate, so this
     * method and everything that sizes or docks the view needs inflation to have finished.
     */
    private ScreenSize getScreenSize() {
        ScreenSize screenSize = new ScreenSize();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        screenSize.height = dm.heightPixels;
        screenSize.width = dm.widthPixels;
        return screenSize;
    }

    @Override
    public void updateAudioState(SessionRoster user) {
        if (user == null) {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else if (user.isInVoipChannel()) {
            if (user.isAudioMuted()) {
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
            } else {
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
            }
        } else if (user.isInTelephonySession()) {
            if (user.isTelephoneMuted()) {
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
            } else {
                audioStateView.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
            }
        } else {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        }
    }

    @Override
    public void setSessionTitle(String title) {
        removePageView();
        removeAvatarView();
        if (topicView != null && !TextUtils.isEmpty(title)) {
            title = BinderUtil.formatPhoneNumber(title);
            topicView.setText(title);
            topicView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** This view is the floating window: it makes sure it is on the window. */
    @Override
    public void ensureFloatView() {
        attachToWindow();
    }

    @Override
    public void hideFloatingView() {
        // Delegates to the indicator singleton, which owns the floating view's lifecycle.
        MeetFloatingIndicator.getInstance().hideFloatingView();
    }

    @Override
    public void showMessage(int resId) {
        removePageView();
        removeAvatarView();
        if (topicView != null) {
            topicView.setText(resId);
            topicView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSingleParticipant(SessionRoster peer) {
        if (peer == null) {
            Log.w(LOG_TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }
        removePageView();
        removeAvatarView();
        topicView.setVisibility(View.GONE);

        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String url = AvatarUtils.getAvatarThumbUrl(peer);
        ImageLoader.loadDefaultAvatarSecondary(avatarView, url);

        if (pageContainer != null) {
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(2, 2, 2, 2);
            pageContainer.addView(avatarView, lp);
        }
    }

    public void removeAvatarView() {
        if (pageContainer != null) {
            pageContainer.removeView(avatarView);
        }
        avatarView = null;
    }

    @Override
    public void showCurrentPage(BinderPage binderPage) {
        Log.d(LOG_TAG, "showSharingPage()");
        if (binderPage != null && pageContainer != null) {
            topicView.setVisibility(View.GONE);
            removeAvatarView();
            pageView = null;
            pageView = createPageView(getContext(), binderPage);
            pageContainer.removeAllViews();
            if (pageView != null) {
                pageContainer.addView(pageView, pageLayoutParams);
            }
        }
    }

    public void removePageView() {
        if (pageContainer != null) {
            pageContainer.removeView(pageView);
        }
        pageView = null;
    }

    @Override
    public void showDocument(SvgElement svgElement) {

    }

    /**
     * The flag is stored even when the view is not attached, so onAttachedToWindow can apply it
     * later. Width grows only while it is at or below the base and shrinks only while above, so
     * repeated calls do not stack. Example: with a 360 px base and 37dp equal to 111 px, expanding
     * gives 471, and expanding again stays at 471.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!attached) {
            return;
        }
        int myViewWidth = calcViewWidth();
        if (this.expanded) {
            if (floatLayoutParams.width <= myViewWidth) {
                floatLayoutParams.width = floatLayoutParams.width + UIDeviceHelper.dpToPx(getContext(), 37.0f);
            }
        } else {
            if (floatLayoutParams.width > myViewWidth) {
                floatLayoutParams.width = floatLayoutParams.width - UIDeviceHelper.dpToPx(getContext(), 37.0f);
            }
        }
        windowManager.updateViewLayout(this, floatLayoutParams);
    }

    /**
     * Reattaches this view to the presenter, which onDetachedFromWindow detached.
     */
    public void bindPresenter() {
        if (meetController != null) {
            meetController.attachView(MeetFloatViewImpl.this);
        }
    }

    /**
     * Does nothing; the floating window has no loading state. The stubs that follow likewise leave
     * FileImportView calls without effect.
     */
    @Override
    public void showLoading(boolean show) {

    }

    @Override
    public void showProgress(String content, long progress, long total) {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void showSaving() {

    }

    @Override
    public void showSaveDialog() {

    }

    @Override
    public void showSignatureDialog(File2 targetFile) {

    }

    @Override
    public void selectAnnotation(Annotation annotation) {

    }

    @Override
    public void moveAnnotation(TextTagData textTagData, float x, float y) {

    }

    @Override
    public void setChangeListener(Annotation annotation) {

    }

    @Override
    public void refreshToolbar() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void clearSignature() {

    }

    @Override
    public void setSignatureBounds(RectF rectF, ElementType2 elementType2, boolean show, int position, boolean editable, boolean required) {

    }

    @Override
    public void showEmptyState() {

    }

    @Override
    public void showFileDetails(String fileId, String token, String name, long size, String type, String status) {

    }

    @Override
    public void showPageDetails(PageDetails pageDetails) {

    }

    @Override
    public void setShapeDrawTool(ElementType2 elementType2) {

    }

    /**
     * Fixed answers for FileImportView queries: editing reports true, and the remaining getters
     * return false, zero, null or empty strings.
     */
    @Override
    public boolean isEditing() {
        return true;
    }

    @Override
    public boolean isSignatureRequired() {
        return false;
    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void finishEditing() {

    }

    @Override
    public void setRedoEnabled(boolean enabled) {

    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    @Override
    public void setToolbarVisible(boolean enabled, boolean visible) {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void setSelfSharing(boolean selfSharing) {
    }

    /**
     * Removes the indicator's views only while it is floating, and always clears the recording
     * flag.
     */
    @Override
    public void refreshSelfView() {
        if (MeetFloatingIndicator.getInstance().isFloating()) {
            MeetFloatingIndicator.getInstance().removeViewsNow();
        }
        recording = false;
    }

    @Override
    public boolean isPathValid(String path) {
        return false;
    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    /**
     * Returns the static dock index from 0 to 7, not the screen's rotation.
     */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getUserDisplayId() {
        return "";
    }

    @Override
    public String getUserTitle() {
        return "";
    }

    @Override
    public String getPhoneNumber() {
        return "";
    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void setScrollPosition(float v, float v1) {

    }

    @Override
    public void setPageZoom(Integer integer, float v) {

    }

    @Override
    public void refreshPages() {

    }

    @Override
    public void showEntries(List<BinderElement> list) {

    }

    @Override
    public void addEntry(BinderElement binderElement) {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void showFolder(BinderPositionComment binderPositionComment) {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void setBusy(boolean busy) {

    }

    @Override
    public void showShareDialog(PathSelectionListener pathSelectionListener, String type, String id, String selected) {

    }

    @Override
    public void showDialog(StringCallback stringCallback, String s, String fileName) {

    }

    public void updateText(String text) {

    }

    /**
     * attached is set before setExpanded, which returns early while detached, so a width change
     * requested before attachment is applied now.
     */
    @Override
    public void onAttachedToWindow() {
        attached = true;
        if (getVisibility() == VISIBLE) {
            setExpanded(expanded);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_mask) {
            MeetFloatingIndicator.getInstance().switchToFullScreen();
        }
    }

    /**
     * Adds the view to the window manager once; a later setVisibility(VISIBLE) finds it attached.
     */
    public void attachToWindow() {
        if (!attached) {
            windowManager.addView(this, floatLayoutParams);
            attached = true;
        }
    }

    /**
     * Removes the view from the window manager if it is still there (setVisibility(GONE) only
     * removes a view that was visible).
     */
    public void detachFromWindow() {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }

    /**
     * Drops the presenter's hold on this view; the indicator creates a new view next time.
     */
    public void release() {
        if (meetController != null) {
            meetController.destroy();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(LOG_TAG, "onDetachedFromWindow()");
        attached = false;
        if (meetController != null) {
            meetController.destroy();
            meetController.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Calls the superclass directly to skip this class's setVisibility, so the view starts
        // hidden without any WindowManager calls.
        super.setVisibility(View.GONE);

        // Both sizes given here are replaced below once the view width is known.
        floatLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);

        // From Android O onward, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            floatLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            floatLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        floatLayoutParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the small window to the windows below.
        floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // When the screenshot flag is off, FLAG_SECURE keeps the window's content out of
        // screenshots and screen recordings.
        if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_screenshot)) {
            floatLayoutParams.flags =
                    floatLayoutParams.flags | WindowManager.LayoutParams.FLAG_SECURE;
        }

        int myViewWidth = calcViewWidth();
        floatLayoutParams.width = myViewWidth;
        if (expanded) {
            floatLayoutParams.width = myViewWidth + UIDeviceHelper.dpToPx(getContext(), 37.0f);
        }
        floatLayoutParams.height = myViewWidth;
        floatLayoutParams.x = 0;
        floatLayoutParams.y = 0;
        // Placement comes only from the static dock's gravity, with zero offsets, matching the
        // state handleTouchEvent leaves after a drag.
        floatLayoutParams.gravity = gravityForPosition(orientation);

        pageLayoutParams =
                new FrameLayout.LayoutParams(myViewWidth, myViewWidth);
        pageLayoutParams.setMargins(2, 2, 2, 2);

        maskLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            maskLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            maskLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        maskLayoutParams.format = PixelFormat.RGBA_8888;
        maskLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        maskLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        maskLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The view is not attached yet, so this only records the collapsed state.
        setExpanded(false);
        if (meetController != null) {
            meetController.attachView(MeetFloatViewImpl.this);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(LOG_TAG, "onSizeChanged height={}", MeetFloatViewImpl.this.getHeight());
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void setVisibility(int vis) {
        if (vis == View.VISIBLE) {
            if (!attached) {
                windowManager.addView(this, floatLayoutParams);
                attached = true;
            }
        } else {
            if (getVisibility() == View.VISIBLE) {
                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                setSelfSharing(false);
            }
        }
        super.setVisibility(vis);
    }

    @Override
    public void setChatBadge(int newMessageCount) {
        if (chatIndicator != null) {
            chatIndicator.setNumber(newMessageCount);
        }
    }

    @Override
    public void setOrgId(String organizationId) {
        orgId = organizationId;
    }

    @Override
    public void setRecordingState(MeetRecordingEvents.RecordingStatusEnum state) {
        Log.i(LOG_TAG, "setRecordingState(), state={}", state);
        if (recIndicationView != null) {
            recIndicationView.setVisibility(View.GONE);
            if (state == MeetRecordingEvents.RecordingStatusEnum.Started) {
                recording = true;
                recIndicationView.setVisibility(View.VISIBLE);
            } else if (state == MeetRecordingEvents.RecordingStatusEnum.Paused) {
                recIndicationView.setVisibility(View.GONE);
            }
        }
    }
}
