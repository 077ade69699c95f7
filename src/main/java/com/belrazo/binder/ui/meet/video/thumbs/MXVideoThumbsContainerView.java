/*
 * Hosts the video participant thumbnails in one of three layouts: a single collapsed thumbnail, an
 * expanded scrolling list, or a minimized restore button. The roster list is the shared state;
 * addRoster, updateRoster and removeRoster change it, then refresh the restore button and the
 * collapsed view and forward the change to the expanded list. Each show method removes the other
 * children, builds a fresh child for its mode and records viewMode, and onLayout rebuilds
 * whichever child the current viewMode expects if it is missing. Item clicks are routed to the
 * ThumbsChangeListener, either directly or through a pin popup menu for the host. The
 * collapsed-roster lookup dereferences activeView, so setActiveView is needed before rosters are
 * added.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import app.core2.ApplicationDelegate;
import app.meet2.VideoParticipantState;
import app.meet2.VideoWindowMode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.MXVideoCollapsedView;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItemView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MXVideoThumbsContainerView extends FrameLayout implements MXVideoThumbsListView.ItemVisibilityListener,
                                                                       AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
                                                                       MXVideoCollapsedView.OnOpenDetailsListener {
    private static final String logTag = "MXVideoThumbsContainerView";

    /**
     * Starts as COLLAPSED_MODE, so the first layout pass rebuilds the collapsed view if it is
     * absent.
     */
    private ViewMode viewMode = ViewMode.COLLAPSED_MODE;
    private MXVideoCollapsedView collapsedView;
    private VideoThumbsExpandView expandedView;
    private ImageView restoreButton;
    private ThumbsChangeListener itemChangedListener;
    private VideoWindowMode windowMode;
    /**
     * Entries are matched with equals and updated in place through copyFrom, so views holding
     * these instances see the new state.
     */
    private List<VideoParticipantState> rosters = new ArrayList<VideoParticipantState>();
    /**
     * Set by addRoster for a presenter, cleared by updateRoster when that presenter's video stops,
     * and cleared by removeRoster; getPresenterModeItem and onItemLongClick read it.
     */
    private VideoParticipantState presenterRoster;
    /**
     * Set only from outside; the pin menu compares its user id to decide between offering a global
     * pin or cancelling one.
     */
    private VideoParticipantState spotlightRoster;
    private MXVideoActiveView activeView;
    /**
     * Static cache shared by every instance; zero means the drawable width has not been read yet.
     */
    private static int restoreIconSize = 0;

    public MXVideoThumbsContainerView(Context context, AttributeSet attr) {
        super(context, attr);
        // initView runs here, so a collapsed view exists as soon as construction finishes.
        initView();
    }

    /**
     * Receives item shown and hidden events plus pin requests; setGlobalPin(null, false) is how
     * the menu cancels a global pin.
     */
    public interface ThumbsChangeListener extends MXVideoThumbsListView.ItemVisibilityListener {
        void pinRoster(VideoParticipantState roster);
        void setGlobalPin(VideoParticipantState roster, boolean pin);
    }

    public enum ViewMode {
        EXPAND_MODE(0), COLLAPSED_MODE(1), MINIMIZED_MODE(2);

        private int value;

        ViewMode(int value) {
            this.value = value;
        }
    }

    /**
     * In a one-on-one call the tapped roster is pinned at once, and the checks below may still
     * open the menu. A roster without started video gets no menu unless the active view is pinned
     * and the roster is the spotlight.
     */
    private void showItemMenu(final View anchor) {
        if (anchor == null)
            return;
        // The cast requires every anchor to be a thumbnail item view; any other view type throws
        // ClassCastException.
        MXVideoThumbItemView thumbView = (MXVideoThumbItemView) anchor;
        if (isOneOnOne()) {
            itemChangedListener.pinRoster(thumbView.getRoster());
        }
        if (!thumbView.getRoster().isVideoStarted() && !activeView.isPinned()) {
            return;
        }
        if (!thumbView.getRoster().isVideoStarted() && activeView.isPinned()) {
            if (spotlightRoster == null || !TextUtils.equals(spotlightRoster.getUserId(), thumbView.getRoster().getUserId()))
                return;
        }
        // Menu ids are 1 for pin user, 2 for pin globally and 3 for cancel global pin; the click
        // handler below dispatches on these same ids.
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);

        // Unpinned shows ids 1 and 2. Pinned shows 3 when the tapped roster is the spotlight and 2
        // otherwise, so at most one global pin is offered at a time.
        if (!activeView.isPinned()) {
            popupMenu.getMenu().add(0, 1, 0, R.string.Pin_User);
            popupMenu.getMenu().add(0, 2, 0, R.string.Pin_Globally);
        } else {
            if (spotlightRoster != null && TextUtils.equals(spotlightRoster.getUserId(), thumbView.getRoster().getUserId())) {
                popupMenu.getMenu().add(0, 3, 0, R.string.Cancel_Global_Pin);
            } else {
                popupMenu.getMenu().add(0, 2, 0, R.string.Pin_Globally);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == 1) {
                    if (itemChangedListener != null) {
                        MXVideoThumbItemView view = (MXVideoThumbItemView) anchor;
                        if (view != null) {
                            itemChangedListener.pinRoster(view.getRoster());
                        }
                    }
                } else if (menuItem.getItemId() == 2) {
                    if (itemChangedListener != null) {
                        MXVideoThumbItemView view = (MXVideoThumbItemView) anchor;
                        if (view != null) {
                            itemChangedListener.setGlobalPin(view.getRoster(), true);
                        }
                    }
                } else if (menuItem.getItemId() == 3) {
                    if (itemChangedListener != null) {
                        itemChangedListener.setGlobalPin(null, false);
                    }
                }
                // Returning false tells PopupMenu the click was not consumed; the action has
                // already run.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * A single roster outside presenting mode gets no collapsed view and the current children stay
     * as they are. Otherwise the other children are torn down and a new collapsed view is built.
     */
    private void showCollapsedView() {
        Log.w(logTag, "switchToCollapseMode");
        ViewMode thew = ViewMode.EXPAND_MODE;
        if (isSingleRoster() && windowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            return;
        }
        removeExpandedView();
        removeRestoreButton();
        addCollapsedView();
        requestLayout();
    }

    private void showExpandedView() {
        removeCollapsedView();
        removeRestoreButton();
        addExpandedView();
        requestLayout();
    }

    private void showMinimizedView() {
        removeCollapsedView();
        removeExpandedView();
        addMinimizedView();
        updateRestoreButton();
        requestLayout();
    }

    /**
     * Other window modes, including the initial null mode, leave the button's visibility
     * unchanged. For example, presenting with one roster shows it, while normal mode with one
     * roster hides it.
     */
    private void updateRestoreButton() {
        if (restoreButton == null) {
            return;
        }
        if (windowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            if (isSingleRoster()) {
                restoreButton.setVisibility(GONE);
            } else {
                restoreButton.setVisibility(VISIBLE);
            }
        } else if (windowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (getRosterCount() > 0) {
                restoreButton.setVisibility(VISIBLE);
            } else {
                restoreButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Presenting mode mirrors the active view's roster. Otherwise, outside one-on-one, the first
     * roster with isHandRaised wins. Failing both, the first roster that differs from the active
     * view's roster is used. For example, with rosters [A, B] and A active, the result is B, and
     * with only A it is null.
     */
    private VideoParticipantState getCollapsedRoster() {
        if (getRosterCount() < 1) {
            return null;
        }
        if (activeView != null && windowMode == VideoWindowMode.kAVVideoWindowModePresenting)
            return activeView.getActiveRoster();

        if (!isOneOnOne()) {
            for (VideoParticipantState roster : rosters) {
                if (roster.isHandRaised()) {
                    return roster;
                }
            }
        }

        for (VideoParticipantState roster : rosters) {
            if (!roster.equals(activeView.getActiveRoster())) {
                return roster;
            }
        }
        return null;
    }

    private static int getRestoreIconSize() {
        if (restoreIconSize == 0) {
            // The drawable is cast to BitmapDrawable and its bitmap width is used as both the icon
            // width and the icon height elsewhere.
            restoreIconSize = ((BitmapDrawable) ApplicationDelegate.getDrawable2(R.drawable.video_thumbs_restore)).getBitmap().getWidth();
        }
        return restoreIconSize;
    }

    private void removeCollapsedView() {
        if (collapsedView == null) {
            return;
        }
        removeView(collapsedView);
        // The listener is told before the reference is dropped, so it can stop feeding video into
        // this view.
        if (itemChangedListener != null)
            itemChangedListener.onItemHidden(collapsedView);
        collapsedView.setVisibility(GONE);
        collapsedView = null;
    }

    private void removeExpandedView() {
        if (expandedView == null) {
            return;
        }
        // The list is only detached from the rosters when the view is still a child; a detached
        // expanded view keeps its reference.
        if (indexOfChild(expandedView) != -1) {
            expandedView.getThumbsListView().setRosters(null);
            removeView(expandedView);
            expandedView = null;
        }
    }

    private void removeRestoreButton() {
        if (restoreButton != null) {
            removeView(restoreButton);
            // Releases the bitmap so the dropped button no longer holds it.
            restoreButton.setImageBitmap(null);
            restoreButton = null;
        }
    }

    private void initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        setBackgroundColor(Color.TRANSPARENT);

        // rosters is empty here, so isSingleRoster is false and the collapsed view is always
        // created, which the next line relies on; it stays hidden until refreshCollapsedView
        // decides otherwise.
        showCollapsedView();
        collapsedView.setVisibility(GONE);
    }

    private void addCollapsedView() {
        viewMode = ViewMode.COLLAPSED_MODE;
        collapsedView = new MXVideoCollapsedView(getContext());
        collapsedView.set1On1Status(isOneOnOne());
        collapsedView.setOnVideoThumbItemListener(this);
        // Presenting with more than two rosters uses the thumbnail style and with two or fewer the
        // full style; other modes always use the thumbnail style.
        if (windowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (rosters.size() > 2) {
                collapsedView.showThumbnailStyle();
            } else {
                collapsedView.showFullStyle();
            }
        } else {
            collapsedView.showThumbnailStyle();
        }
        collapsedView.setCollapsed(true);

        VideoParticipantState roster = getCollapsedRoster();
        collapsedView.setRoster(roster);
        // Given bounds at full container size before it is attached; onLayout later lays it out 60
        // pixels shorter.
        collapsedView.layout(0, 0, getWidth(), getHeight());
        addView(collapsedView);
        if (itemChangedListener != null)
            itemChangedListener.onItemShown(collapsedView);
    }

    /**
     * The expanded view registers this container for item visibility, click, long click and change
     * callbacks, and its list gets the live rosters list rather than a copy.
     */
    private void addExpandedView() {
        viewMode = ViewMode.EXPAND_MODE;
        expandedView = new VideoThumbsExpandView(getContext());
        expandedView.setOnItemListener(this);
        expandedView.setOnItemClickListener(this);
        expandedView.setOnItemLongClickListener(this);
        expandedView.setOnItemChangedListener(this);
        addView(expandedView);
        expandedView.layout(0, 0, getWidth(), getHeight());
        expandedView.getThumbsListView().setRosters(rosters);
    }

    private void addMinimizedView() {
        viewMode = ViewMode.MINIMIZED_MODE;
        restoreButton = new ImageView(getContext());
        restoreButton.setId(R.id.iv_video_restore);
        restoreButton.setImageResource(R.drawable.video_thumbs_restore);

        FrameLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(restoreButton);
        restoreButton.setLayoutParams(lp);
        // Clicking the restore button switches back to the collapsed mode, subject to the
        // single-roster check in showCollapsedView.
        restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCollapsedView();
            }
        });
    }

    private boolean isPresenting() {
        return windowMode == VideoWindowMode.kAVVideoWindowModePresenting;
    }

    /**
     * Hidden in normal mode with at most one roster, or in presenting mode with none; otherwise it
     * is shown with a freshly chosen roster. For example, normal with one roster hides it, while
     * presenting with one roster shows it.
     */
    public void refreshCollapsedView() {
        if (collapsedView == null)
            return;
        if (((getRosterCount() <= 1) && (windowMode == VideoWindowMode.kAVVideoWindowModeNormal)) ||
            (getRosterCount() == 0 && (windowMode == VideoWindowMode.kAVVideoWindowModePresenting))) {
            collapsedView.setVisibility(GONE);
        } else {
            collapsedView.setVisibility(VISIBLE);
            VideoParticipantState roster = getCollapsedRoster();
            collapsedView.setRoster(roster);

        }
        // Reports visibility based on whether the roster's video has started. itemChangedListener
        // is not null-checked here, so it must be set before a roster becomes visible.
        if (collapsedView.getRoster() != null &&  collapsedView.getVisibility() == VISIBLE) {
            if (collapsedView.getRoster().isVideoStarted()) {
                itemChangedListener.onItemShown(collapsedView);
            }
            else {
                itemChangedListener.onItemHidden(collapsedView);
            }
        }
    }

    /**
     * The presenter check only runs when the roster was found, and it stores the argument object
     * itself, not the list entry it was copied into.
     */
    public void updateRoster(VideoParticipantState roster) {
        if (roster == null)
            return;
        VideoParticipantState found = null;
        for (int index = 0; index < rosters.size(); index++) {
            if (rosters.get(index).equals(roster)) {
                rosters.get(index).copyFrom(roster);
                found = rosters.get(index);
                break;
            }
        }
        if (found != null && roster.isPresenter()) {
            if (roster.isVideoStarted()) {
                presenterRoster = roster;
            } else {
                presenterRoster = null;
            }
        }

        // Restore button first, then collapsed view, then the expanded list, matching addRoster.
        updateRestoreButton();
        refreshCollapsedView();
        if (expandedView != null) {
            expandedView.getThumbsListView().updateRoster(roster);
        }
    }

    @Override
    public void onExpand() {
        showExpandedView();
    }

    @Override
    public void onThumbClick() {
        showCollapsedView();
    }

    @Override
    public void onMinimize() {
        showMinimizedView();
    }

    /**
     * Only acts in one-on-one. The collapsed view is rebuilt after pinning so that
     * getCollapsedRoster picks the roster again.
     */
    @Override
    public void onOpenDetails(MXVideoThumbItemView view) {
        Log.d(logTag, "onVideoClicked videoItem=" + view.getRoster() + " is1On1=" + isOneOnOne());
        if (!isOneOnOne()) {
            return;
        }
        if (itemChangedListener != null) {
            itemChangedListener.pinRoster(view.getRoster());
            removeCollapsedView();
            showCollapsedView();
        }
    }

    /**
     * No rosters gives null and one gives that roster. Otherwise the first roster without
     * isHandRaised is chosen, falling back to the first entry when every roster has it.
     */
    public VideoParticipantState getActiveRoster() {
        if (rosters.size() == 0)
            return null;
        if (rosters.size() == 1)
            return rosters.get(0);

        for (VideoParticipantState roster : rosters) {
            if (!roster.isHandRaised())
                return roster;
        }
        return rosters.get(0);
    }

    /**
     * The height comes from whichever child is attached; the restore and collapsed cases add 90,
     * while the fallback returns the default item height unchanged. For example, an icon size of
     * 48 gives 138.
     */
    public int getExpectedHeight() {
        int height = 0;
        if (indexOfChild(restoreButton) != -1) {
            height = getRestoreIconSize();
        } else if (indexOfChild(collapsedView) != -1) {
            height = collapsedView.getItemViewHeight();
        } else {
            return MXVideoThumbItemView.getDefItemViewHeight();
        }
        return height + 90;
    }

    /**
     * A presenter is returned when there are three or more rosters, or with fewer only if it lacks
     * isHandRaised. Otherwise the first roster without isHandRaised is used, then the first entry.
     * For example, two rosters with a presenter that has isHandRaised falls through to the loop.
     */
    public VideoParticipantState getPresenterModeItem() {
        if (rosters.size() == 0)
            return null;

        if (presenterRoster != null) {
            if (rosters.size() >= 3) {
                return presenterRoster;
            } else if (!presenterRoster.isHandRaised()) {
                return presenterRoster;
            }
        }

        for (int i=0; i< rosters.size(); i++) {
            if (!rosters.get(i).isHandRaised()) {
                return rosters.get(i);
            }
        }
        return rosters.get(0);

    }

    public VideoParticipantState getSpotlight() {
        return spotlightRoster;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * No duplicate check is made; a new presenter replaces any previous presenterRoster.
     */
    public void addRoster(VideoParticipantState roster) {
        if (roster == null) {
            return;
        }

        if (roster.isPresenter()) {
            presenterRoster = roster;
        }
        rosters.add(roster);
        updateRestoreButton();
        refreshCollapsedView();
        if (expandedView != null) {
            expandedView.getThumbsListView().addRoster(roster);
        }
    }

    /**
     * When already collapsed, only the one-on-one flag is updated. From any other mode the view
     * switches to collapsed only when isOneOnOne is true.
     */
    public void refreshCollapsedStatus() {
        if (viewMode == ViewMode.COLLAPSED_MODE && collapsedView != null) {
            collapsedView.set1On1Status(isOneOnOne());
            return;
        }
        if (isOneOnOne()) {
            showCollapsedView();
        }
    }

    /**
     * In expanded mode the list is as wide as its items if they fit, else the full width. For
     * example, width 1000 and item width 200 give 600 for three rosters and 1000 for six.
     * Collapsed adds 30 to the item width, and minimized adds 60 to the icon size.
     */
    public int computeItemWidth(int width) {
        if (width == 0) {
            return 0;
        }
        if (expandedView != null) {
            int itemWidth = MXVideoThumbItemView.getDefItemViewWidth();

            if (width / itemWidth >= rosters.size())
                return rosters.size() * itemWidth;

            return width;
        } else if (collapsedView != null) {
            return collapsedView.getItemViewWidth() + 30;
        } else {
            return getRestoreIconSize() + 60;
        }
    }

    @Override
    public void onItemShown(MXVideoThumbItemView view) {
        if (itemChangedListener != null) {
            itemChangedListener.onItemShown(view);
        }
    }

    @Override
    public void onItemHidden(MXVideoThumbItemView view) {
        if (itemChangedListener != null) {
            itemChangedListener.onItemHidden(view);
        }
    }

    /**
     * Hosts get the pin menu; everyone else pins the tapped roster directly. Nothing happens while
     * no listener is set.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d(logTag, "position=" + i + " view=" + view);
        if (itemChangedListener != null) {
            MXVideoThumbItemView view1 = (MXVideoThumbItemView) view;
            if (view1 != null) {
                if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isHost())
                    showItemMenu(view);
                else
                    itemChangedListener.pinRoster(view1.getRoster());
            }
        }
    }

    /**
     * The menu opens only while the presenter roster has isHandRaised, yet the long click is
     * always reported as consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (presenterRoster != null && presenterRoster.isHandRaised()) {
            showItemMenu(view);
        }
        return true;
    }

    /**
     * For each of the three children, a missing child whose mode matches viewMode is rebuilt
     * through its show method, which requests another layout; an attached child is laid out. This
     * is how setViewMode takes effect.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        if (indexOfChild(expandedView) == -1) {
            if (viewMode == ViewMode.EXPAND_MODE) {
                showExpandedView();
            }
        } else {
            expandedView.layout(0, 0, w, h);
        }

        if (indexOfChild(collapsedView) == -1) {
            if (viewMode == ViewMode.COLLAPSED_MODE) {
                showCollapsedView();
            }
        } else {
            collapsedView.layout(0, 0, w, h - 60);
        }

        if (indexOfChild(restoreButton) == -1) {
            if (viewMode == ViewMode.MINIMIZED_MODE) {
                showMinimizedView();
            }
        } else {
            // Pinned to the right edge and centred vertically. For example, w=300, h=100 and icon
            // 40 give bounds 260, 30, 300, 70.
            restoreButton.layout(w - getRestoreIconSize(), (h - getRestoreIconSize()) / 2, w, (h + getRestoreIconSize()) / 2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The restore case measures as the icon plus 30 wide and the icon tall. The collapsed case
        // uses the item view size and ignores the incoming specs, though the child still gets
        // them.
        if (indexOfChild(restoreButton) != -1) {
            int restoreIconSize = getRestoreIconSize();
            setMeasuredDimension(restoreIconSize + 30, restoreIconSize);
        } else if (indexOfChild(collapsedView) != -1) {
            setMeasuredDimension(collapsedView.getItemViewWidth(), collapsedView.getItemViewHeight());
            collapsedView.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setActiveView(MXVideoActiveView view) {
        activeView = view;
    }

    public void setOnItemChangedListener(ThumbsChangeListener listener) {
        itemChangedListener = listener;
    }

    public void setSpotlight(VideoParticipantState roster) {
        spotlightRoster = roster;
    }

    /**
     * Setting the same mode again does nothing. Entering presenting always rebuilds the collapsed
     * view, whatever viewMode was. Other modes only refresh it when it is the current mode.
     */
    public void setVideoWindowMode(VideoWindowMode mode) {
        Log.w(logTag, "setVideoWindowMode mode=" + mode);
        if (windowMode == mode) {
            return;
        }
        windowMode = mode;

        if (isPresenting()) {
            if (collapsedView != null) {
                // remove the collapsed view so it is recreated below
                removeCollapsedView();
            }
            showCollapsedView();
        } else {
            if (ViewMode.COLLAPSED_MODE == viewMode) {
                // if is collapsed, refresh the collapsed view
                refreshCollapsedView();
            }
        }
    }

    /**
     * Only records the mode; the matching child appears on the next layout pass.
     */
    public void setViewMode(ViewMode mode) {
        viewMode = mode;
    }

    /**
     * Hiding tears down every child, while viewMode is kept. Showing rebuilds a fresh child for
     * that mode, so the view is current after each visibility change.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != VISIBLE) {
            removeCollapsedView();
            removeExpandedView();
            removeRestoreButton();
        } else {
            if (viewMode == ViewMode.COLLAPSED_MODE) {
                if (collapsedView != null) {
                    removeCollapsedView();
                }
                showCollapsedView();
            } else if (viewMode == ViewMode.EXPAND_MODE) {
                if (expandedView != null) {
                    removeExpandedView();
                }
                showExpandedView();
            } else {
                if (restoreButton != null) {
                    removeRestoreButton();
                }
                showMinimizedView();
            }
        }
        super.setVisibility(visibility);

    }

    /**
     * True only when at least one roster has isHandRaised and there are exactly two rosters. For
     * example, [A, B] with B having it gives true, while three rosters always give false.
     */
    public boolean isOneOnOne() {
        Iterator<VideoParticipantState> i = rosters.iterator();
        while (i.hasNext()) {
            VideoParticipantState roster = i.next();
            if (roster.isHandRaised()) {
                return rosters.size() == 2;
            }
        }
        return false;
    }

    public boolean isSingleRoster() {
        return rosters.size() == 1;
    }

    public void setItemPosition(VideoParticipantState roster, int x, int y) {
        // Size changes are forwarded only when the collapsed view shows a roster with the same
        // name.
        if (collapsedView != null && collapsedView.isSameRosterName(roster)) {
            collapsedView.onVideoSizeChanged(x, y);
        }
    }

    public void removeRoster(VideoParticipantState roster) {
        if (roster == null)
            return;

        VideoParticipantState found = null;
        // presenterRoster is cleared whenever the argument is a presenter, even if it is not in
        // the list.
        if (roster.isPresenter()) {
            presenterRoster = null;
        }

        for (int i = 0; i < rosters.size(); i++) {
            if (rosters.get(i).equals(roster)) {
                found = rosters.get(i);
                rosters.remove(found);
                break;
            }
        }
        // found stays null when the roster was not in the list, and that null is still passed on
        // to the expanded list.
        if (expandedView != null) {
            expandedView.getThumbsListView().removeRoster(found);
        }
        refreshCollapsedView();
        updateRestoreButton();
    }

    public int getRosterCount() {
        return rosters.size();
    }
}
