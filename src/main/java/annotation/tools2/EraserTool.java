/*
 * Erases by asking the select callback to erase the element at every in-bounds down, move and up;
 * active is always set, and selected is set only for in-bounds points.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.annotation.SvgElement;

/**
 * draw EraserTool
 */
public class EraserTool extends BaseDrawTool<SvgElement> {
    @Override
    public TouchState onTouch(MotionEvent event) {
        touchState.selected = false;
        touchState.active = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (isEventInBounds(event)) {
                    selectCallback.eraseElementAt(event.getX(), event.getY());
                    touchState.selected = true;
                }
                break;
        }
        return touchState;
    }

    @Override
    public void draw(Canvas canvas) {
        // nothing is drawn here
    }
}
