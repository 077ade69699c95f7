/*
 * Builds one ArrowLine per gesture: an in-bounds down creates a styled element holding the start
 * point, each in-bounds move replaces the end point and refreshes the reported state, and up calls
 * commitDrawing.
 */
package annotation.tools2;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.ArrowLine;

/**
 * Draws an arrow line from the touch-down point to the current point.
 */
public class ArrowLineTool extends AbstractFieldDrawer<ArrowLine> {

    public ArrowLineTool() {
    }

    @Override
    public TouchState onTouch(MotionEvent event) {
        // Reset on every event so that active is true only when a branch below sets it.
        touchState.active = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEventInBounds(event)) {
                    currentElement = new ArrowLine();
                    applyStyle(currentElement);
                    currentElement.startPoint = new PointF(event.getX(), event.getY());
                    touchState.active = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null) {
                    touchState.active = true;

                    // A down with no in-bounds move leaves endPoint null, so the element is
                    // dropped before commitDrawing runs.
                    if (currentElement.endPoint == null) currentElement = null;
                    drawCallback.commitDrawing();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEventInBounds(event) && currentElement != null) {
                    currentElement.endPoint = new PointF(event.getX(), event.getY());
                    refreshState();
                }
                break;
            default:
                break;
        }

        return touchState;
    }
}
