/*
 * Tracks two fingers by pointer id across MotionEvents and reports how far the line between them
 * turned since the previous move. onTouchEvent records the ids and positions as fingers go down.
 * On each two-finger move it computes the incremental angle with angleBetween, stores it for
 * getAngle, saves the new positions and notifies the listener. Lifting fingers shifts or clears
 * the tracked ids, so rotation resumes only once two fingers are tracked again.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

public class RotationGestureDetector {

    /**
     * Pointer ids of the two tracked fingers; -1 means that slot is empty.
     */
    private int pointerId1;
    private int pointerId2;
    private float angle; // angle that the fingers rotated during the most recent event

    // finger positions from the previous event
    private float prevX1;
    private float prevY1;
    private float prevX2;
    private float prevY2;

    private RotationListener listener;

    /**
     * Interface for listening for rotation
     */
    public interface RotationListener {
        void onRotate(RotationGestureDetector detector);

    }

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
        pointerId1 = -1;
        pointerId2 = -1;
    }

    /**
     * Each pair is the vector from the s point to the f point. The result is the previous heading
     * minus the current one, in degrees. For example, a previous vector (1,0) and a current vector
     * (0,1) give 0 - 90 = -90.
     */
    private float angleBetween(float f1x, float f1y, float s1x, float s1y, float f2x, float f2y, float s2x,
            float s2y) {
        // first calculate angle made by the two fingers of previous MotionEvent
        float a1 = f1x - s1x;
        float b1 = f1y - s1y;
        float a2 = f2x - s2x;
        float b2 = f2y - s2y;
        float p = (float) Math.atan2(b1, a1);
        float r = (float) Math.atan2(b2, a2);
        // The remainder keeps the value within (-360, 360), and the steps below fold it into
        // (-180, 180]: a raw 350 becomes -10, and -350 becomes 10.
        float result = (float) Math.toDegrees(p - r) % 360.0f;
        // normalize into the range (-180, 180]
        if (result < -180.0f) {
            result += 360.0f;
        }
        return result > 180.0f ? result - 360.0f : result;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Pass events to the rotation detector
     */
    public boolean onTouchEvent(MotionEvent in) {
        switch (in.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            pointerId1 = in.getPointerId(in.getActionIndex());            
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (in.getPointerCount() == 2) {
                pointerId2 = in.getPointerId(in.getActionIndex());
                // If the first finger's id was lost, a second finger with id 1 implies the first
                // still has id 0, so tracking can resume.
                if (pointerId1 == -1 && in.getPointerCount() == 2 && pointerId2 == 1) {
                    pointerId1 = 0;
                }
                if (pointerId1 != -1 && pointerId2 != -1) {
                    // A lookup that throws clears that id, so move events ignore the pair until
                    // both fingers are tracked again.
                    try {
                        prevX1 = in.getX(in.findPointerIndex(pointerId1));
                        prevY1 = in.getY(in.findPointerIndex(pointerId1));
                    } catch (Exception ex) {
                        pointerId1 = -1;
                    }
                    try {
                        prevX2 = in.getX(in.findPointerIndex(pointerId2));
                        prevY2 = in.getY(in.findPointerIndex(pointerId2));
                    } catch (Exception ex) {
                        pointerId2 = -1;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Positions are saved after each angle is computed, so the angle is per event rather
            // than cumulative; moves with more or fewer than two pointers are ignored.
            if (in.getPointerCount() == 2 && pointerId1 != -1 && pointerId2 != -1) {
                // calculate current position of fingers
                float x1 = in.getX(in.findPointerIndex(pointerId1));
                float y1 = in.getY(in.findPointerIndex(pointerId1));
                float x2 = in.getX(in.findPointerIndex(pointerId2));
                float y2 = in.getY(in.findPointerIndex(pointerId2));

                // calculate the angle
                angle = angleBetween(prevX2, prevY2, prevX1, prevY1, x2, y2, x1, y1);

                // update previous positions of fingers
                prevX2 = x2;
                prevY2 = y2;
                prevX1 = x1;
                prevY1 = y1;

                // now update the listener if it is set
                if (listener != null) {
                    listener.onRotate(this);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // If the first finger lifts, the second takes its slot; the second slot is cleared
            // either way, since only a new pointer-down can fill it.
            if (in.getPointerId(in.getActionIndex()) == pointerId1) {
                pointerId1 = pointerId2;
            }
            pointerId2 = -1;
            break;
        case MotionEvent.ACTION_UP:
            // Clears the remaining tracked finger; the second slot was already emptied when the
            // earlier finger lifted.
            pointerId1 = -1;
            break;
        default:
            break;
        }
        return true;
    }
}
