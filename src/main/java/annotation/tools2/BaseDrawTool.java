/*
 * Shared base for drawing tools. It holds the style copied onto new elements, the callbacks and
 * page control the host injects, the touch bounds, and the element being drawn. For gestures a
 * tool does not handle, it answers false or does nothing. Subclasses build currentElement in
 * onTouch and call refreshState to report hit bounds through the shared TouchState; draw updates
 * the element's path and paints it. Several setters also store their argument under a second field
 * name (signHost, touchHelper, selector, signActions), so each pair is set together.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.AudioBubble;
import app.annotation.SvgElement;
import app.annotation.SvgTextArea;
import app.ui.callback.PresenterView;
import app.ui.callback.TouchListener;
import app.ui.callback.ViewGestureHandler;
import app.undo.UndoLayer;
import fileimport.view.FileImportView;
import app.config.TextTagData;

public abstract class BaseDrawTool<T extends SvgElement> implements DrawTool {
    /**
     * Defaults are a blue stroke, width 3 and a null fill until the setters run; applyStyle copies
     * them onto each new element.
     */
    protected Integer strokeColor = Color.BLUE;
    protected Integer fillColor = null;
    protected float strokeWidth = 3;
    /**
     * Stays 0 until setFontSize is called; applyStyle passes it to text areas and audio bubbles.
     */
    protected float fontSize;
    /**
     * One instance is reused and returned by every onTouch, so callers see its fields change on
     * later events.
     */
    protected TouchState touchState = new TouchState();
    protected ViewGestureHandler selectCallback;
    protected PresenterView drawCallback;
    protected TouchListener movableCallback;
    protected UndoLayer undoLayer;
    protected T currentElement;
    /**
     * When set, refreshState widens the reported bounds to include this element's hit bounds.
     */
    protected SvgElement parentElement;
    protected TextTagData textTagData;
    protected FileImportView pageControl;
    protected boolean ready = true;
    /**
     * Null until setBounds is called; isEventInBounds and isPointInBounds read it directly, so
     * setBounds must come first.
     */
    protected RectF bounds;
    protected int pointerId = -1;
    /**
     * The page control and callbacks under the names the sign-field tools use.
     */
    protected FileImportView signHost;
    protected ViewGestureHandler touchHelper;
    protected ViewGestureHandler selector;
    protected TouchListener signActions;
    /**
     * Value kind of the sign field to place next.
     */
    protected int tvIndex;

    @Override
    public void setTextTagData(TextTagData tagData) {
        this.textTagData = tagData;
    }

    @Override
    public void setUndoLayer(UndoLayer layer) {
        undoLayer = layer;
    }

    /**
     * Presenter callback
     */
    @Override
    public void setDrawCallback(PresenterView callback) {
        this.drawCallback = callback;
    }

    @Override
    public void setPageControl(FileImportView pageControl) {
        this.pageControl = pageControl;
        this.signHost = pageControl;
    }


    /**
     * Selection listener callback
     */
    @Override
    public void setSelectCallback(ViewGestureHandler callback) {
        // A single callback fills selectCallback, touchHelper and selector, which are set together
        // here.
        this.selectCallback = callback;
        this.touchHelper = callback;
        this.selector = callback;
    }


    /**
     * touch handler callback
     */
    @Override
    public void setMovableCallback(TouchListener callback) {
        this.movableCallback = callback;
        this.signActions = callback;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void clear() {
        currentElement = null;
    }

    @Override
    public void setPointerId(int id) {
        this.pointerId = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        if (currentElement != null) {
            currentElement.updatePath();
            currentElement.drawShape(canvas);
        }
    }

    protected void refreshState() {
        // Marks the state selected and active and reports the current element's hit bounds, united
        // with the parent's when there is one.
        touchState.selected = true;
        touchState.active = true;
        if (currentElement != null) {
            touchState.bounds = currentElement.getHitBounds();
            if (parentElement != null) {
                touchState.bounds.union(parentElement.getHitBounds());
            }
        }
    }

    protected void copyPoint(PointF point, MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
    }

    protected void applyStyle(SvgElement element) {
        element.setStrokeColor(strokeColor);
        element.setStrokeWidth(strokeWidth);
        element.setFillColor(fillColor);
        if (element instanceof SvgTextArea) {
            ((SvgTextArea) element).setFontSizeValue(fontSize);
        }

        if (element instanceof AudioBubble) {
            ((AudioBubble) element).setSize(fontSize);
        }
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return currentElement;
    }

    @Override
    public void setCurrentSvgElement(SvgElement element) {
        // Updates the incoming element's path, then commits any element already held before
        // replacing it; the cast to T is unchecked.
        element.updatePath();
        if (currentElement != null && drawCallback != null) {
            drawCallback.commitDrawing();
        }
        currentElement = (T) element;
    }

    @Override
    public void setStrokeColor(Integer color) {
        strokeColor = color;
    }

    @Override
    public void setFillColor(Integer color) {
        fillColor = color;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean hasCurrentElement() {
        // Returns false whatever currentElement holds; tools that report their element override
        // this.
        return false;
    }

    @Override
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }


    @Override
    public boolean canScroll(float x1, float y1) {
        return false;
    }

    @Override
    public boolean onScale(float x1, float y1, float x2, float y2) {
        return false;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return false;
    }

    @Override
    public void setFontSize(float value) {
        fontSize = value;
    }

    protected boolean isEventInBounds(MotionEvent event) {
        return bounds.contains(event.getX(), event.getY());
    }

    protected boolean isPointInBounds(float px, float py) {
        return bounds.contains(px, py);

    }

    @Override
    public boolean rotateBy(int deltaAngle) {
        return false;
    }

    @Override
    public void updateViewport(float x, float cy, float width, float height, int rotation, float zoom) {
        
    }

    @Override
    public boolean acceptsEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void reset() {
        // Unlike clear, this also sets ready back to true.
        currentElement = null;
        ready = true;
    }

    @Override
    public void setBounds(RectF rectF) {
        bounds = rectF;
    }

    /**
     * A new element takes the tool's stroke, fill and font.
     */
    protected void addElement(SvgElement element) {
        applyStyle(element);
    }

    protected void initElement(SvgElement element) {
        // Does the same as addElement: only the style is applied.
        applyStyle(element);
    }

    protected boolean containsPoint(float x, float y) {
        return isPointInBounds(x, y);
    }

    /**
     * A tool with an element takes gestures; field tools always do.
     */
    @Override
    public boolean isEnabled() {
        return currentElement != null;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public boolean canRotate() {
        return false;
    }

    public boolean hasNoField() {
        return currentElement == null;
    }

    @Override
    public void setSignatureId(int kind) {
        // Stored for a later addSignField call, which does nothing with it in this base
        // implementation.
        tvIndex = kind;
    }

    @Override
    public void addSignField(float x, float y, float width, float height, int fontSize, float scale) {
    }
}
