/*
 * Draws a straight line: a press inside the bounds starts a new SvgLineElement at the touch point,
 * and each move inside the bounds sets its far end. The release sets the end once more if it is
 * inside the bounds, then commits the drawing. Events outside the bounds mark the touch state
 * inactive and leave the line unchanged.
 */
package annotation.tools2;

import android.view.MotionEvent;

import app.annotation.SvgLineElement;

public class MarkerTool extends AbstractFieldDrawer<SvgLineElement> {

    @Override
    public TouchState onTouch(MotionEvent event) {
        // Each event starts as active and unselected; the branches below can only switch active
        // off.
        touchState.active = true;
        touchState.selected = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEventInBounds(event)) {
                    currentElement = new SvgLineElement();
                    addElement(currentElement);
                    currentElement.setX1(event.getX());
                    currentElement.setY1(event.getY());
                    touchState.selected = false;
                } else {
                    touchState.active = false;
                    touchState.selected = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentElement != null && isEventInBounds(event)) {
                    currentElement.setX2(event.getX());
                    currentElement.setY2(event.getY());
                    refreshState();
                } else {
                    touchState.active = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null) {
                    if (isEventInBounds(event)) {
                        currentElement.setX2(event.getX());
                        currentElement.setY2(event.getY());
                        refreshState();
                    }
                    // Any release after a line exists commits it; if the last point was outside
                    // the bounds, the end keeps its last in-bounds value.
                    if (drawCallback != null)
                        drawCallback.commitDrawing();
                } else {
                    touchState.active = false;
                }
                break;
            default:
                break;
        }
        return touchState;
    }
}
