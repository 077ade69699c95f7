package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.SvgElement;
import app.ui.callback.PresenterView;
import app.ui.callback.TouchListener;
import app.ui.callback.ViewGestureHandler;
import app.undo.UndoLayer;
import fileimport.view.FileImportView;
import app.config.TextTagData;

import com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter;

/**
 * base interface for drawing tools
 */
public interface DrawTool extends AnnotationStyleSetter {

    /**
     * Callback for drawers to act on the page view
     *
     * @param callback incoming callback
     */
    void setDrawCallback(PresenterView callback);
    /**
     * Page view that receives page-level updates, such as new text settings.
     */
    void setPageControl(FileImportView pageControl);
    void setSelectCallback(ViewGestureHandler callback);
    /**
     * touch handler callback
     */
    void setMovableCallback(TouchListener callback);

    void setTextTagData(TextTagData tagData);

    /**
     * Draw changes
     */
    void draw(Canvas canvas);
    boolean hasCurrentElement();
    /**
     * True if a touch at this point should scroll instead of draw.
     */
    boolean canScroll(float x, float y);
    boolean rotateBy(int deltaAngle);
    void updateViewport(float x, float y, float width, float height, int rotation, float zoom);
    /**
     * Returns true when the tool used the gesture.
     */
    boolean onScale(float scale, float focusX, float focusY, float span);
    boolean scrollBy(float x, float y);
    /**
     * Lets a tool decline an event before onTouch.
     */
    boolean acceptsEvent(MotionEvent event);
    /**
     * Drops the current element and readies the tool again.
     */
    void reset();

    /**
     * Handles a touch event and returns the resulting state
     *
     * @param event event to be processed
     */
    TouchState onTouch(MotionEvent event);

    /**
     * Drops the current element only.
     */
    void clear();

    boolean isEditing();

    SvgElement getCurrentSvgElement();
    void setCurrentSvgElement(SvgElement element);

    /**
     * Pointer the tool follows in multitouch input.
     */
    void setPointerId(int id);

    void setUndoLayer(UndoLayer undoRedo);

    /**
     * Sets the area in which touches are handled
     */
    void setBounds(RectF rectF);

    /**
     * True if the current element can be dragged after it is placed.
     */
    boolean isMovable();

    /**
     * Whether the tool takes gestures (double tap, scale, rotation, scroll) now.
     */
    boolean isEnabled();

    /**
     * Whether the tool holds a selection that the selection UI follows.
     */
    boolean isSelectable();

    /**
     * Sets the kind (value kind) of the sign field the next addSignField places.
     */
    void setSignatureId(int kind);

    /**
     * Places a new sign field of the kind set by setSignatureId.
     */
    void addSignField(float x, float y, float width, float height, int fontSize, float scale);

    /*
     * The names the draw layer calls them by.
     */

    default TouchState handleTouchEvent(MotionEvent event) {
        return onTouch(event);
    }

    default boolean processTouch(MotionEvent event) {
        return acceptsEvent(event);
    }

    default boolean handleScale(float scale, float focusX, float focusY, float span) {
        return onScale(scale, focusX, focusY, span);
    }

    default boolean handleKeyDown(int deltaAngle) {
        return rotateBy(deltaAngle);
    }

    default boolean handleDoubleTap(float x, float y) {
        return canScroll(x, y);
    }

    default boolean isActive() {
        return isEnabled();
    }

    default boolean isModified() {
        return isSelectable();
    }

    /**
     * The tool draws with the stroke colour and width (they are shown in the page's tool bar).
     */
    default boolean isStrokeTool() {
        return !isSelectable();
    }

    default void setPageBounds(RectF bounds) {
        setBounds(bounds);
    }

    default void setHostLayer(UndoLayer layer) {
        setUndoLayer(layer);
    }

    default void placeSignature(float x, float y, float width, float height, int fontSize, float scale) {
        addSignField(x, y, width, height, fontSize, scale);
    }
}
