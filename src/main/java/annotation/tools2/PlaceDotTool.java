/*
 * Records a trail of dots: a press inside the bounds creates a Dot holding its first point, each
 * move inside the bounds adds one more point, and the release commits it.
 */
package annotation.tools2;

import android.view.MotionEvent;

import app.annotation.Dot;

public class PlaceDotTool extends AbstractFieldDrawer<Dot> {

    @Override
    public TouchState onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the bounds returns at once and leaves currentElement as it was.
                if (!isEventInBounds(event)) return touchState;
                currentElement = new Dot();
                addElement(currentElement);
                currentElement.addDot(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEventInBounds(event) && currentElement != null) {
                    currentElement.addDot(event.getX(), event.getY());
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
