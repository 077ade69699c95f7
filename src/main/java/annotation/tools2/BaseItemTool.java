/*
 * Places, drags, scales and rotates one image-based item at a time on the annotation canvas.
 * insertImage reads only the file's dimensions and builds a new item with createItem, sized to fit
 * a quarter of the drawing bounds. The item is centred on the last tap point, or on the centre of
 * the bounds. onTouch then drags the item with moveByClamped when a press lands inside it. A
 * release outside the item commits the drawing, asks the selector for an element at that point,
 * and calls clearSelection when nothing is left under the finger. The dragging flag, lastTouch and
 * insertPoint carry state from one touch event to the next.
 */
package annotation.tools2;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.image.BitmapUtil;

import app.annotation.ImageElement;
import app.annotation.SvgElement;

public abstract class BaseItemTool<T extends ImageElement> extends BaseDrawTool<T> {

    /**
     * Previous touch point of a drag; it starts with x at -1, and ACTION_MOVE skips moving while x
     * is -1, until ACTION_DOWN has copied a real point.
     */
    private PointF lastTouch = new PointF(-1, -1);

    /**
     * Centre for the next inserted image; it stays (0,0) until a release inside the bounds that
     * was not a drag, and (0,0) makes insertImage use the centre of the bounds.
     */
    private PointF insertPoint = new PointF();

    /**
     * Set when a press lands on the current element, or when an item is set or inserted; it
     * decides whether a move drags and whether a release picks a new element.
     */
    private boolean dragging = false;

    @Override
    public boolean rotateBy(int angle) {
        // Rotates first and rotates back by the opposite angle if the element leaves the bounds,
        // so the element either fits after rotating or is unchanged; true is returned in both
        // cases.
        currentElement.rotateBy(angle);
        if (!currentElement.isWithinBounds()) {
            currentElement.rotateBy(-angle);
        }
        return true;
    }

    protected abstract T createItem();

    protected abstract void clearSelection();

    @Override
    public TouchState onTouch(MotionEvent event) {
        touchState.active = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only inside the element's bounds; the element is marked disabled
                // and the touch is saved as the drag origin.
                if (currentElement != null && currentElement.getBounds().contains(event.getX(), event.getY())) {
                    currentElement.setDisabled(true);
                    dragging = true;
                    touchState.needsRedraw = true;
                    refreshState();
                    copyPoint(lastTouch, event);
                } else {
                    dragging = false;
                    touchState.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-pointer moves drag, so a second finger leaves the element in place.
                if (dragging && event.getPointerCount() == 1) {
                    if (lastTouch.x != -1) {
                        // Moves by the change since the previous event, then stores this event, so
                        // the steps add up; e.g. last (100,50) and now (110,45) move the element
                        // by (10,-5).
                        currentElement.moveByClamped(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        copyPoint(lastTouch, event);
                        touchState.needsRedraw = false;
                        refreshState();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null) {
                    // A release outside the current element commits it before any new selection is
                    // made.
                    if (!currentElement.getBounds().contains(event.getX(), event.getY())) {
                        drawCallback.commitDrawing();
                    }
                }
                if (isEventInBounds(event)) {
                    // A tap that was not a drag records where the next image goes and asks the
                    // selector for an element there; the checks below use currentElement as it is
                    // after that call.
                    if (!dragging) {
                        insertPoint.x = event.getX();
                        insertPoint.y = event.getY();
                        selector.selectElementAt(event.getX(), event.getY());
                    }
                }
                // && binds tighter than ||, so the selection clears when there is no element, or
                // when the release is outside it and no drag was in progress.
                if (currentElement == null
                        || !currentElement.getBounds().contains(event.getX(), event.getY()) && !dragging) {
                    clearSelection();
                }
                if (currentElement != null) touchState.needsRedraw = true;
                break;
            default:
                break;
        }
        return touchState;
    }

    @Override
    public void draw(Canvas canvas) {
        if (currentElement != null) currentElement.draw(canvas);
    }

    @Override
    public boolean onScale(float px, float py, float factor, float dfactor) {
        // Scales by the step factor dfactor and reverts with its reciprocal if the element leaves
        // the bounds; e.g. 1.25 is undone by 0.8.
        currentElement.scaleAbout(dfactor);
        if (!currentElement.isWithinBounds()) {
            currentElement.scaleAbout(1 / dfactor);
        }
        return true;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        // Reports the scroll as handled whenever an element exists, without moving it.
        return currentElement != null;
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    @Override
    public void setCurrentSvgElement(SvgElement ele) {
        super.setCurrentSvgElement(ele);
        // An element set from outside counts as already dragged, so a release on it does not start
        // a new selection.
        dragging = true;
    }

    @Override
    public boolean isSelectable() {
        return currentElement != null;
    }

    @SuppressWarnings("unchecked")
    public void insertImage(final String filepath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the width and height are decoded into options; no pixels
        // are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int height = options.outHeight;
        int width = options.outWidth;

        // dx越大缩放图片越小(逐个参数缩放取最小)
        float dx = bounds.width() / 4;
        float dy = bounds.height() / 4;
        // The smaller ratio makes the image fit a quarter of both the width and the height of the
        // bounds, keeping its aspect; e.g. bounds 800x600 and a 1000x500 image give dx 200, dy 150
        // and factor min(0.3, 0.2) = 0.2, which is 200x100.
        float factor = Math.min(dy / height, dx / width);

        float wr = factor * width;
        float hr = factor * height;

        // The new item becomes current and starts disabled and dragging, ready to move like a
        // pressed element.
        currentElement = createItem();
        addElement(currentElement);
        if (insertPoint.x == 0 && insertPoint.y == 0) {
            insertPoint.x = (bounds.left + bounds.right) / 2;
            insertPoint.y = (bounds.top + bounds.bottom) / 2;
        }
        // Position is the top-left corner, so subtracting half the scaled size centres the item on
        // insertPoint.
        currentElement.setPosX(insertPoint.x - wr / 2);
        currentElement.setPosY(insertPoint.y - hr / 2);
        currentElement.setWidth(wr);
        currentElement.setHeight(hr);
        currentElement.setImagePath(filepath);
        currentElement.setUrl(BitmapUtil.pathToUrl(filepath));
        currentElement.setDisabled(true);
        dragging = true;
        touchState.needsRedraw = true;
    }

}
