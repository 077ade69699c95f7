/*
 * Builds a highlight stroke from touch points: a press inside the bounds starts a
 * HighlightElement, each move inside the bounds adds a point, and the release commits it.
 */
package annotation.tools2;

import android.view.MotionEvent;

import app.annotation.HighlightElement;

public class PlaceTool extends AbstractFieldDrawer<HighlightElement> {

    @Override
    public TouchState onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first means a press outside the bounds leaves no element, so the
                // following moves and release change nothing and commit nothing.
                currentElement = null;
                if (!isEventInBounds(event)) return touchState;
                currentElement = new HighlightElement();
                addElement(currentElement);
                currentElement.addPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEventInBounds(event) && currentElement != null) {
                    currentElement.addPoint(event.getX(), event.getY());
                    refreshState();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null) {
                    drawCallback.commitDrawing();
                }
                break;
        }
        return touchState;
    }
}
