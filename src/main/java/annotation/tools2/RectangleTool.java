/*
 * Drags out a box with rounded corners between the press point and the finger. A press inside the
 * bounds creates a Box with corner radii 4. Moves, and a release inside the bounds, rebuild it
 * from start and end. Any release while a box exists commits the drawing.
 */
package annotation.tools2;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.Box;

public class RectangleTool extends BaseDrawTool<Box> {

    /**
     * Corner where the press landed; end holds the opposite, latest corner.
     */
    private PointF start = new PointF();

    private PointF end = new PointF();

    @Override
    public TouchState onTouch(MotionEvent event) {
        touchState.selected = false;
        touchState.active = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEventInBounds(event)) {
                    currentElement = new Box();
                    addElement(currentElement);
                    currentElement.setRadiusX(4);
                    currentElement.setRadiusY(4);
                    start.x = event.getX();
                    start.y = event.getY();
                } else {
                    currentElement = null;
                    touchState.active = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentElement != null && isEventInBounds(event)) {
                    end.x = event.getX();
                    end.y = event.getY();
                    updateRect();
                    refreshState();
                } else {
                    touchState.active = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isEventInBounds(event)) {
                    if (currentElement != null) {
                        end.x = event.getX();
                        end.y = event.getY();
                        updateRect();
                        refreshState();
                    }
                }
                // Commits even when the release is outside the bounds; the box then keeps its last
                // in-bounds size.
                if (currentElement != null) {
                    drawCallback.commitDrawing();
                }
                break;
        }
        return touchState;
    }

    /**
     * Orders the two corners so width and height are never negative; e.g. start (50,80) and end
     * (20,100) give x 20, y 80, width 30 and height 20.
     */
    private void updateRect() {
        currentElement.setX(Math.min(start.x, end.x));
        currentElement.setY(Math.min(start.y, end.y));
        currentElement.setWidth(Math.abs(start.x - end.x));
        currentElement.setHeight(Math.abs(start.y - end.y));
    }
}
