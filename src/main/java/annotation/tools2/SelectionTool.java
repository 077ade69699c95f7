/*
 * Selects and edits existing annotation elements, either one at a time or as a group picked with a
 * dragged rectangle. onTouch sends each event to band handling while rubberBandMode is set, and to
 * selection handling otherwise. With one current element, a press on a handle resizes it and a
 * press inside it moves it; with a group, a press inside the union of their bounds moves every
 * member. The element or group is copied before each edit, and on release the before and after
 * copies are pushed to the undo manager. A press that hits nothing commits, clears the selection
 * and starts a new band.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.annotation.SvgElement;
import app.undo.UndoRedoManager;
import app.undo.UndoableAction;

public class SelectionTool extends AbstractFieldDrawer<SvgElement> {

    /**
     * Last touch position for moves; -1 means no move origin is set, which stops a single element
     * from being moved.
     */
    private float lastX = -1;

    private float lastY;

    private float currentX;

    private float currentY;

    /**
     * True from a press on a resize handle until the release.
     */
    private boolean moving = false;

    /**
     * Elements picked by the band; a non-empty list with no currentElement means group mode.
     */
    private List<SvgElement> selectedItems = new ArrayList<>();
    /**
     * Copies of the group members taken before an edit, used as the undo "before" state.
     */
    private List<SvgElement> originalPositions = new ArrayList<>();

    /**
     * Band in view coordinates; left/top is the press point and right/bottom follows the finger,
     * so it can be inverted until sorted.
     */
    private RectF dragRect = new RectF();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set once the band grows large enough to draw; cleared on release.
     */
    private boolean selecting = false;

    /**
     * Touches draw a selection band (set when a press hits nothing selected).
     */
    private boolean rubberBandMode;

    /**
     * Union of the group's bounds, used to hit-test group drags and drawn as the group highlight;
     * null when there is no group.
     */
    private RectF unionBounds;

    public SelectionTool() {
        // Blue at alpha 64 of 255 keeps the band and the group highlight see-through.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.BLUE);
        paint.setAlpha(64);
    }

    private void updateUnionBounds() {
        // Starts from the first element's bounds and adds each other member's; with an empty list
        // unionBounds keeps its previous value.
        if (selectedItems != null && selectedItems.size() > 0) {
            boolean first = true;
            for (SvgElement element : selectedItems) {
                if (first) {
                    unionBounds = element.getBounds();
                    first = false;
                } else {
                    unionBounds.union(element.getBounds());
                }
            }
        }
    }

    private void handleSelectionTouch(MotionEvent event) {
        // Both flags start false; active becomes true only when the press hits a handle, the
        // element or the group, and that decides below whether a new band starts.
        touchState.selected = false;
        touchState.active = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (currentElement != null) {
                    // Handles are tested before the body, so a press on a handle resizes rather
                    // than moves.
                    if (currentElement.selectHandle(new PointF(event.getX(), event.getY()))) {
                        moving = true;
                        touchState.active = true;
                        snapshotPositions();
                    } else if (currentElement.containsPoint(event.getX(), event.getY())) {
                        lastX = event.getX();
                        lastY = event.getY();
                        snapshotPositions();
                        touchState.active = true;
                    }
                } else if (selectedItems != null && !selectedItems.isEmpty()) {
                    if (unionBounds.contains(event.getX(), event.getY())) {
                        touchState.active = true;
                        lastX = event.getX();
                        lastY = event.getY();
                        snapshotPositions();
                    }
                }
                // The press missed: commit any current element or group, drop all selection state,
                // and start a band at this point with the same event.
                if (!touchState.active) {
                    lastX = -1;
                    if (currentElement == null) {
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            drawCallback.commitDrawing();
                        }
                    } else drawCallback.commitDrawing();
                    currentElement = null;
                    parentElement = null;
                    if (selectedItems != null) selectedItems.clear();
                    originalPositions.clear();
                    dragRect = new RectF();
                    unionBounds = null;
                    handleRubberBand(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Move and release share this code; only the release records history and marks the
                // state active.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    touchState.needsRedraw = false;
                if (currentElement != null) {
                    if (moving && isEventInBounds(event)) {
                        currentElement.resizeByHandle(
                                event.getX(), event.getY());
                        refreshState();
                    } else {
                        // lastX of -1 means the press was not inside the element, so the finger
                        // does not move it.
                        if (isEventInBounds(event) && lastX != -1) {
                            currentX = event.getX();
                            currentY = event.getY();
                            // Moves by the change since the last event; e.g. last (200,300) and
                            // now (205,290) move it by (5,-10).
                            currentElement.moveByClamped(currentX - lastX, currentY - lastY);
                            lastX = currentX;
                            lastY = currentY;
                            refreshState();
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState.needsRedraw = true;
                        moving = false;
                        touchState.active = true;
                        recordHistory();
                    }
                } else if (selectedItems != null && selectedItems.size() > 0) {
                    if (isEventInBounds(event)) {
                        currentX = event.getX();
                        currentY = event.getY();
                        // Every group member moves by the same change, each through its own
                        // moveByClamped.
                        for (SvgElement element : selectedItems) {
                            element.moveByClamped(currentX - lastX, currentY - lastY);
                        }
                        lastX = currentX;
                        lastY = currentY;
                        refreshState();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState.needsRedraw = true;
                        touchState.active = true;
                        recordHistory();
                    }
                }
            default:
                break;
        }
    }

    /**
     * Copies the current element into parentElement and each group member into originalPositions;
     * these form the undo "before" state.
     */
    private void snapshotPositions() {
        if (currentElement != null) parentElement = currentElement.copyElement();
        if (selectedItems != null && selectedItems.size() > 0) {
            originalPositions.clear();
            for (SvgElement element : selectedItems) {
                originalPositions.add(element.copyElement());
            }
        }
    }

    private void handleRubberBand(MotionEvent event) {
        touchState.selected = false;
        touchState.needsRedraw = false;
        parentElement = null;
        if (currentElement != null) parentElement = currentElement.copyElement();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The band starts as a zero-size rectangle at the press point.
                rubberBandMode = true;
                dragRect.left = event.getX();
                dragRect.top = event.getY();
                dragRect.right = event.getX();
                dragRect.bottom = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragRect.right = event.getX();
                dragRect.bottom = event.getY();
                if (isRectLarge()) {
                    selecting = true;
                    refreshState();
                }
                break;
            case MotionEvent.ACTION_UP:
                selecting = false;
                // A release within 20 px in both directions counts as a tap, which selects the
                // element under the finger instead of using the rectangle.
                if (!isRectLarge()) {
                    selector.selectElementAt(event.getX(), event.getY());
                    if (currentElement != null) {
                        touchState.active = true;
                    }
                    touchState.needsRedraw = true;
                    // A tapped element becomes the single selection: group state is cleared, band
                    // mode ends, and the next touches edit this element.
                    if (currentElement != null) {
                        selectedItems.clear();
                        originalPositions.clear();
                        dragRect = new RectF();
                        unionBounds = null;
                        touchState.active = true;
                        currentElement.setDisabled(true);
                        rubberBandMode = false;
                        refreshState();
                    }
                } else {
                    // sort swaps edges so that left <= right and top <= bottom, because the finger
                    // may have dragged up or left.
                    dragRect.sort();
                    selector.selectElementsInRect(dragRect);
                    // If the rectangle caught nothing, band mode stays on and the next press
                    // starts a new band.
                    if (selectedItems != null && selectedItems.size() > 0) {
                        parentElement = null;
                        currentElement = null;
                        updateUnionBounds();
                        touchState.needsRedraw = true;
                        for (SvgElement element : selectedItems) {
                            element.setDisabled(true);
                        }
                        rubberBandMode = false;
                        refreshState();
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isRectLarge() {
        // Large means more than 20 px in either direction; abs covers an unsorted band whose width
        // or height is negative.
        return Math.abs(dragRect.width()) > 20 || Math.abs(dragRect.height()) > 20;
    }

    private void recordHistory() {
        // Skipped while the undo manager's performing flag is set; a single edit stores copies of
        // parentElement and the current element, and a group edit stores fresh copies of both
        // lists.
        if (!UndoRedoManager.getInstance().performing) {
            if (currentElement != null) {
                UndoRedoManager.getInstance().pushUndo2(new UndoableAction(undoLayer, 2,
                        parentElement.copyElement(), currentElement.copyElement()));
            } else if (selectedItems != null && selectedItems.size() > 0) {

                //这里是不会影响真正的selectedItems中的引用的
                List<SvgElement> before = new ArrayList<>(originalPositions.size());
                for (SvgElement element : originalPositions) {
                    before.add(element.copyElement());
                }
                List<SvgElement> after = new ArrayList<>(selectedItems.size());
                for (SvgElement element : selectedItems) {
                    after.add(element.copyElement());
                }
                UndoRedoManager.getInstance().pushUndo2(new UndoableAction(
                        undoLayer, 2, before, after));
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        // On top of the base reset, this drops the group and band rectangle state.
        unionBounds = null;
        selectedItems.clear();
        originalPositions.clear();
        dragRect = new RectF();
    }

    @Override
    public TouchState onTouch(MotionEvent event) {
        if (rubberBandMode) {
            handleRubberBand(event);
        } else {
            handleSelectionTouch(event);
        }
        return touchState;
    }

    @Override
    public void draw(Canvas canvas) {
        // The band is drawn only after a move has made it large, so a tap shows no band.
        if (selecting && isRectLarge()) {
            canvas.drawRect(dragRect, paint);
        }
        if (currentElement != null) {
            currentElement.draw(canvas);
        }
        if (selectedItems != null && selectedItems.size() > 0) {
            // The union is rebuilt on every draw so the highlight follows group moves.
            updateUnionBounds();
            for (SvgElement ele : selectedItems) {
                ele.draw(canvas);
            }
            canvas.drawRect(unionBounds, paint);
        }
    }

    @Override
    public boolean onScale(float px, float py, float sx, float sy) {
        // Claims the scale gesture only while something is selected; nothing is scaled here.
        return !(currentElement == null && (selectedItems == null || selectedItems.size() <= 0));
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return true;
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    public RectF getUnionBounds() {
        return unionBounds;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public List<SvgElement> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(List<SvgElement> selectedItems) {
        // Stores the given list itself, so the caller and this tool share one list that reset and
        // band handling later clear.
        this.selectedItems = selectedItems;
    }
}
