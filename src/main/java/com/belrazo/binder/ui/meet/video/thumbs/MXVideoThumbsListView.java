/*
 * Shows a horizontally scrolling strip of video thumbnails, one child view per participant, kept
 * by user id and laid out side by side. Drags and flings seen by a GestureDetector only move the
 * target offset nextX. Each layout pass clamps nextX to 0..maxScrollX, shifts all children by its
 * difference from currentX and then makes currentX equal nextX. A running Scroller keeps posting
 * new layout passes. Once the Scroller has finished and no finger is down, the scroll listener
 * hears the end and each child is reported shown or hidden.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import app.meet2.VideoParticipantState;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItemView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXVideoThumbsListView extends AdapterView<ListAdapter> {

    private static final String TAG = MXVideoThumbsListView.class.getSimpleName();
    /**
     * Thumbnail views by participant user id; a user id already present here gets no second view
     * in addRoster.
     */
    private Map<String, View> rosterViews = new HashMap<>();
    /**
     * Participant list whose order decides where new thumbnails are inserted and whose size, times
     * one thumbnail width, sets the scrollable length.
     */
    private List<VideoParticipantState> rosters = new ArrayList<>();
    /**
     * Right edge seen by the previous layout pass; 0 until the first pass, so that pass is not
     * treated as a width change.
     */
    private int lastWidth = 0;
    private boolean isScrolling = false; // The scrolling state.
    private boolean isDragging = false; // Whether a finger is down on the strip.
    private int selectedPosition = INVALID_POSITION;

    protected Scroller scroller;
    /**
     * currentX is the offset the children are laid out at; nextX is the offset asked for by
     * gestures or the Scroller, applied at the next layout.
     */
    protected int currentX;
    protected int nextX;
    ItemVisibilityListener itemVisibilityListener;

    /**
     * Stays -1 in this class, so a tap's position equals the tapped child's index.
     */
    private int leftViewIndex = -1;
    private int rightViewIndex = 0;
    /**
     * Largest allowed scroll offset: total thumbnail width less this view's width, never below 0.
     */
    private int maxScrollX = 0;
    private int displayOffset = 0;
    private GestureDetector gestureDetector;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private VideoScrollListener scrollListener; // The scrolling listener.

    public MXVideoThumbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inserts the child without requesting a new layout and measures it against at most this
     * view's current size, which is 0 before the first layout; that is why onLayout measures
     * again. An index above the child count leaves the child unattached. An index of -1, from a
     * participant missing in rosters, appends it, since ViewGroup treats a negative index as the
     * end.
     */
    private void addViewAt(View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
        }

        if (index > getChildCount()) {
            return;
        }

        addViewInLayout(child, index, params, true);
        final int w = MeasureSpec.makeMeasureSpec(getWidth(),
                MeasureSpec.AT_MOST);
        final int h = MeasureSpec.makeMeasureSpec(getHeight(),
                MeasureSpec.AT_MOST);
        child.measure(w, h);
    }

    private void init() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxScrollX = 0;
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    private void refreshLayout() {
        invalidate();
        requestLayout();
    }

    /**
     * A child counts as shown when its horizontal center lies inside 0..getWidth(). For a 120-wide
     * child spanning -50..70: 70-60=10>0 and -50+60=10 is below the width, so it is shown.
     * Spanning -70..50, 50-60=-10 fails and it is hidden.
     */
    private void onScrollFinished() {
        Log.d(TAG, "onScrollEnded mLeftViewIndex=" + leftViewIndex + " mRightViewIndex="
                + rightViewIndex + " adapter=" + rosters.size()
                + " viewCnt=" + this.getChildCount());

        isScrolling = false;
        if (scrollListener != null) {
            scrollListener.onScrollEnded();
        }

        // Update the display status of views (child).
        for (int i = 0; i < getChildCount(); i++) {
            MXVideoThumbItemView child = (MXVideoThumbItemView) this.getChildAt(i);
            int centerPointX = child.getWidth() / 2;
            if ((child.getRight() - centerPointX) > 0
                    && (child.getLeft() + centerPointX) < getWidth()) {
                itemVisibilityListener.onItemShown(child);
            } else {
                itemVisibilityListener.onItemHidden(child);
            }
        }
    }

    /**
     * Moves the strip by offset, then lays every child again in a row from displayOffset, each at
     * its measured size and top-aligned, so child order is screen order. With no children the
     * offset is dropped.
     */
    private void offsetChildren(int offset) {
        if (getChildCount() > 0) {
            displayOffset += offset;
            Log.d(TAG, "TAG mDisplayOffset=" + displayOffset);

            int left = displayOffset;
            int end;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                end = left + child.getMeasuredWidth();
                child.layout(left, 0, end, child.getMeasuredHeight());
                left = end;
            }
        }
    }

    /**
     * Re-calculate the max scroll x
     */
    private void updateMaxScrollX() {

        if (rosters.size() > 0 && getChildCount() > 0) {
            View view = getChildAt(0);
            int maxWidth = rosters.size() * view.getMeasuredWidth();

            if (maxWidth > getWidth()) {
                maxScrollX = maxWidth - getWidth();
            } else {
                maxScrollX = 0;
            }
        } else {
            maxScrollX = 0;
        }
    }

    /**
     * Touches go only to the gesture detector, so child views receive none. Lifting or cancelling
     * clears isDragging and requests a layout, so onLayout can report that scrolling ended.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            isDragging = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
            requestLayout();
        }
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public ListAdapter getAdapter() {
        return null;
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    public interface ItemVisibilityListener {

        void onItemShown(MXVideoThumbItemView itemView);

        void onItemHidden(MXVideoThumbItemView itemView);

    }

    public interface VideoScrollListener {

        void onScrollStarted();

        void onScrollEnded();

    }

    /**
     * Halts any fling where it is; the follow-up layout, requested only when a scroll listener is
     * set, lets onLayout report the end.
     */
    public void stopScroll() {
        scroller.forceFinished(true);
        if (scrollListener != null) {
            requestLayout();
        }
    }

    /**
     * The index is only logged; each call builds a new item view that wraps its content.
     */
    protected View createView(int index) {
        Log.d(TAG, "newView position=" + index);
        MXVideoThumbItemView view = new MXVideoThumbItemView(getContext());
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    protected boolean onDownEvent(MotionEvent e) {
        stopScroll();
        return true;
    }

    /**
     * Starts the Scroller from the target offset with velocity negated, so a leftward swipe
     * (negative velocityX) raises the offset, bounded to 0..maxScrollX; onLayout reads its
     * positions.
     */
    protected boolean onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
        scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
        requestLayout();
        return true;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean res = super.onDoubleTap(e);
            Log.d("HoritonztailList", "TTT onDoubleTap e=" + e);
            return res;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return MXVideoThumbsListView.this.onDownEvent(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            synchronized (MXVideoThumbsListView.this) {
                // distanceX is previous minus current finger x, so dragging 30 px left adds 30 and
                // the next layout shifts children 30 px left.
                nextX += (int) distanceX;
            }
            // Reports the start once per gesture; onScrollFinished clears the flag.
            if (!isScrolling) {
                isScrolling = true;
                scrollListener.onScrollStarted();
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return MXVideoThumbsListView.this.onFlingEvent(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Rect rect = new Rect();
            int touchX = (int) e.getX();
            int touchY = (int) e.getY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();

                rect.set(left, top, right, bottom);
                if (rect.contains(touchX, touchY)) {
                    // Selection and relayout happen only when a click listener is set; otherwise
                    // the tap is just consumed.
                    if (onItemClickListener != null) {
                        // Children sit in order from leftViewIndex + 1, so the third child gives
                        // position 2, which also serves as the item id.
                        int position = leftViewIndex + 1 + i;
                        onItemClickListener.onItemClick(
                                MXVideoThumbsListView.this, child, position, position);
                        selectedPosition = position;
                        requestLayout();
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Children measured before this view had its size are measured again against it.
        if (changed) {
            final int w = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
            final int h = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(w, h);
            }
            updateMaxScrollX();
        }

        // Re-calculate the max scroll x
        if (lastWidth != 0 && lastWidth != right) {
            updateMaxScrollX();
        }
        lastWidth = right;

        // Calculates the current scroll x
        if (scroller.computeScrollOffset()) {
            // computeScrollOffset advances the fling to the current time and returns false once it
            // has finished, leaving nextX as the gestures set it.
            nextX = scroller.getCurrX();
        }
        // Clamping also stops a fling that overshoots an end: nextX 260 with maxScrollX 200
        // becomes 200.
        if (nextX < 0) {
            nextX = 0;
            stopScroll();
        }
        if (nextX > maxScrollX) {
            nextX = maxScrollX;
            stopScroll();
        }

        // Calculates the dx between the current scroll x and new scroll x
        int dx = currentX - nextX;
        Log.d(TAG, "onLayout currentX=" + currentX + " mNextX=" + nextX + " dx=" + dx);

        // Do the layout
        offsetChildren(dx);

        // Update current scroll x = new scroll x -> mCurrentX=mNextX
        currentX = nextX;

        // While a fling is still running, post another layout pass so the next Scroller position
        // gets applied. The strip counts as settled only once the Scroller has finished and no
        // finger is down.
        if (!scroller.isFinished()) {
            post(layoutRunnable);
        } else if (!isDragging) {
            Log.w(TAG, "onLayout scroll is finished");
            onScrollFinished();
        }

    }

    /**
     * Posted from onLayout so the next Scroller step is laid out in a later pass, not inside the
     * current one.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayoutCallback();
        }
    };

    private void requestLayoutCallback() {
        requestLayout();
    }

    /**
     * Reuses the view for a known user id without updating it; otherwise creates one at the
     * participant's index in rosters. maxScrollX becomes width × rosters.size() − getWidth():
     * 100-px thumbnails, 6 participants and a 360-px view give 240.
     */
    public void addRoster(VideoParticipantState rosterState) {

        int width = 0;
        View view = rosterViews.get(rosterState.getUserId());
        if (view == null) {
            int index = rosters.indexOf(rosterState);
            view = createView(index);
            rosterViews.put(rosterState.getUserId(), view);
            addViewAt(view, index);
            ((MXVideoThumbItemView) view).setRoster(rosterState);
        }
        width = view.getMeasuredWidth();

        // Uses this view's own width times the whole roster count.
        maxScrollX = width * rosters.size();
        if (maxScrollX > getWidth()) {
            maxScrollX -= getWidth();
        } else {
            maxScrollX = 0;
        }
        refreshLayout();
    }

    /**
     * Shortens the scroll range by the removed view's width, floored at 0, and reports the view
     * hidden before detaching it.
     */
    public void removeRoster(VideoParticipantState roster) {
        if (roster == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        View view = rosterViews.get(roster.getUserId());
        if (view == null) {
            return;
        }

        maxScrollX -= view.getMeasuredWidth();
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        rosterViews.remove(roster.getUserId());
        if (itemVisibilityListener != null) {
            itemVisibilityListener.onItemHidden((MXVideoThumbItemView) view);
        }
        removeViewInLayout(view);
        refreshLayout();
    }

    /**
     * Only participants that already have a thumbnail are updated; the view is reported shown
     * again when its own check says the roster changed.
     */
    public void updateRoster(VideoParticipantState roster) {
        if (roster == null) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        MXVideoThumbItemView view =
                (MXVideoThumbItemView) rosterViews.get(roster.getUserId());
        if (view == null) return;

        view.setRoster(roster);
        if (view.hasRosterChanged()) {
            itemVisibilityListener.onItemShown(view);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    }

    public void setOnItemChangedListener(ItemVisibilityListener listener) {
        this.itemVisibilityListener = listener;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {

    }

    public void setOnVideoListViewListener(VideoScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Old views are reported hidden and detached only when the previous list was non-empty. The
     * given list itself is kept, and each participant's index equals the child count when it is
     * added, so thumbnails end up in list order. Null leaves an empty list and adds nothing.
     */
    public void setRosters(List<VideoParticipantState> rosters) {
        if (this.rosters.size() > 0) {
            rosterViews.clear();
            for (int i = 0; i < getChildCount(); i++) {
                if (itemVisibilityListener != null) {
                    itemVisibilityListener.onItemHidden((MXVideoThumbItemView) getChildAt(i));
                }
            }

            removeAllViewsInLayout();
        }

        this.rosters = rosters != null ? rosters : new ArrayList<VideoParticipantState>();
        if (rosters == null) return;

        for (VideoParticipantState participant : rosters) {
            addRoster(participant);
        }
    }

    @Override
    public void setSelection(int position) {
        Log.d(TAG, "setSelection position=" + position);
        this.selectedPosition = position;
    }
}
