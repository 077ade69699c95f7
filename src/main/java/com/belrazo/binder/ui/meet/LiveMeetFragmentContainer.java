package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame that holds the shared page in the meeting panel (LiveShareViewFragment). It tells its
 * listener about single taps on the page (to show or hide the toolbars) without taking the touch
 * events from the page itself.
 */
public class LiveMeetFragmentContainer extends FrameLayout {

    /** Told on each single tap inside the container. */
    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private OnSingleTapListener listener;
    private final GestureDetector gestureDetector;

    public LiveMeetFragmentContainer(Context context) {
        this(context, null);
    }

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTap();
                }
                return false;
            }
        });
    }

    public void setMotionEventListener(OnSingleTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only watched: the page under it still gets every event.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }
}
