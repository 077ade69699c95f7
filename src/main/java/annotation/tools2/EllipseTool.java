/*
 * Draws an axis-aligned ellipse filling the box between the touch-down point and the latest
 * in-bounds point, and commits it on up.
 */
package annotation.tools2;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.SvgEllipse;

/**
 * draw EllipseTool
 */
public class EllipseTool extends AbstractFieldDrawer<SvgEllipse> {

    private PointF downPoint = new PointF();
    private PointF dragPoint = new PointF();

    @Override
    public TouchState onTouch(MotionEvent event) {
        touchState.active = false;
        touchState.selected = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEventInBounds(event)) {
                    copyPoint(downPoint, event);
                    currentElement = new SvgEllipse();
                    applyStyle(currentElement);
                    touchState.active = true;
                } else {
                    // A down outside the bounds drops any element, so the later moves and the up
                    // are ignored.
                    currentElement = null;
                    touchState.active = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Up shares the move path, so the release point updates the geometry before the
            // commit.
            case MotionEvent.ACTION_MOVE:
                if (isEventInBounds(event) && currentElement != null) {
                    copyPoint(dragPoint, event);
                    // Down at (100, 50) and drag to (40, 150) give centre (70, 100) with radii 30
                    // and 50; abs keeps the radii positive in any drag direction.
                    currentElement.setCx((downPoint.x + dragPoint.x) / 2);
                    currentElement.setCy((downPoint.y + dragPoint.y) / 2);
                    currentElement.setRx(Math.abs(downPoint.x - dragPoint.x) / 2);
                    currentElement.setRy(Math.abs(downPoint.y - dragPoint.y) / 2);
                    refreshState();
                }
                if (event.getAction() == MotionEvent.ACTION_UP && currentElement != null) {
                    drawCallback.commitDrawing();
                }
                break;
        }
        return touchState;
    }
}
