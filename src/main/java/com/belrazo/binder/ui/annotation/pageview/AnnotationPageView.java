/*
 * Hosts an ordered list of TouchLayer objects and turns pinch, two-finger rotation, double-tap and
 * scroll gestures into calls on those layers. Touch events reach the pinch and rotation detectors
 * through handleTouchEvent, and the tap and scroll detector through handleGestureTouch. The
 * detectors call back into this view, which walks the layers in list order; most handlers stop at
 * the first layer that returns true. A running scale is shared by pinch and double-tap handling.
 * It is replaced by a BackgroundLayer2's positive zoomScale whenever that layer takes the gesture.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.annotation.pageview.layer.TouchLayer;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationPageView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.RotationListener {

    /**
     * When true, double taps skip BackgroundLayer2 layers; pinch and scroll handling ignore this
     * flag.
     */
    protected boolean annotationDisabled = false;
    /**
     * List order is priority: each gesture is offered from first to last, and most handlers stop
     * at the first layer that returns true.
     */
    protected List<TouchLayer> layers = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    protected boolean scaleEnabled = true;
    protected boolean rotateEnabled = true;
    private GestureDetector gestureDetector;
    /**
     * Running product of pinch factors, passed to layers as the total zoom; for example, starting
     * at 1.0, factors 1.2 and then 1.5 give 1.8.
     */
    private float scale = 1.0f;

    public AnnotationPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors();
    }

    /**
     * Taps and scrolls are withheld while a pinch is in progress, so the same two-finger movement
     * is not also delivered to layers as a scroll.
     */
    protected void handleGestureTouch(MotionEvent in) {
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(in);
        }
    }

    /**
     * Called from the constructor, so the detectors exist before any touch handler runs; an
     * override that skips this leaves them null.
     */
    protected void initDetectors() {
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationGestureDetector(this);
        gestureDetector = new GestureDetector(getContext(), new TouchGestureListener());
    }

    public boolean isAnnotationDisabled() {
        return annotationDisabled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        scale *= scaleGestureDetector.getScaleFactor();
        for (TouchLayer layer : layers) {
            if (layer.onScale(scale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(),
                    scaleDetector.getScaleFactor())) {
                // A BackgroundLayer2 that takes the pinch may report its own zoomScale; a positive
                // value replaces the running scale, so later factors multiply from the layer's
                // actual zoom.
                if (layer instanceof BackgroundLayer2) {
                    float zoomScale = ((BackgroundLayer2) layer).zoomScale;
                    if (zoomScale > 0) {
                        scale = zoomScale;
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Unlike the per-event handlers, this and onScaleEnd notify every layer without stopping
        // early.
        for (TouchLayer layer : layers) {
            layer.onGestureEnd();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        for (TouchLayer layer : layers) {
            layer.onGestureStart();
        }
    }

    @Override
    public void onRotate(RotationGestureDetector rotationGestureDetector) {
        for (TouchLayer layer : layers) {
            // The angle is the change since the previous move event, in (-180, 180] degrees; the
            // int cast truncates toward zero, so steps under one degree arrive as 0.
            if (layer.onKeyDown((int) rotationGestureDetector.getAngle())) {
                break;
            }
        }
    }

    /**
     * Feeds only the pinch and rotation detectors and always reports the event as consumed; taps
     * and scrolls must arrive through handleGestureTouch.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        if (rotateEnabled) {
            rotationDetector.onTouchEvent(event);
        }
        return true;
    }

    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (TouchLayer layer : layers) {
                if (layer.isTouchable(e.getX(), e.getY())) {
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (TouchLayer layer : layers) {
                if (annotationDisabled && layer instanceof BackgroundLayer2) {
                    continue;
                }
                if (layer.onDoubleTap(e.getX(), e.getY())) {
                    if (layer instanceof BackgroundLayer2) {
                        float zoomScale = ((BackgroundLayer2) layer).zoomScale;
                        if (zoomScale > 0) {
                            scale = zoomScale;
                        }
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            for (TouchLayer layer : layers) {
                // GestureDetector reports distance as previous minus current position, so negating
                // it gives movement in the finger's direction.
                if (layer.scrollBy(-distanceX, -distanceY)) {
                    break;
                }
            }
            return true;
        }
    }
}
