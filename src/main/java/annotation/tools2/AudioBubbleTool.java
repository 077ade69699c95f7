/*
 * Keeps a single audio bubble: updateBubble2 creates or restyles it, touches drag it, scale and
 * rotate gestures resize and turn it, and draw paints it. A down inside the bubble's bounds starts
 * a drag, and a down elsewhere ends dragging. On up, a release outside the bubble calls
 * commitDrawing, and a non-drag in-bounds tap asks the select callback for the element there. A
 * tap with no bubble, or outside it, gives the page control a new Annotation styled from
 * textTagData.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.AudioBubble;
import app.annotation.ImageElement;
import app.annotation.SvgElement;

import com.belrazo.util.Log;

import app.annotation.Annotation;
import app.config.TextTagData;

/**
 * Tool that places and moves an audio bubble.
 */
public class AudioBubbleTool extends BaseDrawTool<AudioBubble> {


    /**
     * Written on every down, so setText in updateBubble2 receives the latest tap's position.
     */
    private PointF downPoint = new PointF();
    /**
     * (-1, -1) means no drag has begun, and moves are ignored until a down inside the bubble
     * overwrites it.
     */
    private PointF dragStartPoint = new PointF(-1, -1);
    private PointF moveStartPoint = new PointF();
    /**
     * Set by a down inside the bubble or by setCurrentSvgElement; it blocks tap selection and the
     * new-Annotation step on up.
     */
    private boolean dragging = false;

    @Override
    public TouchState onTouch(MotionEvent event) {
        this.touchState.active = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                copyPoint(downPoint, event);
                if (currentElement != null && currentElement.getBounds().contains(event.getX(), event.getY())){
                    currentElement.setDisabled(true);
                    dragging = true;
                    touchState.needsRedraw = true;
                    refreshState();

                    copyPoint(dragStartPoint, event);
                }else {
                    dragging = false;
                    touchState.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single pointer drags, so two-finger scale or rotate gestures never move
                // the bubble.
                if (dragging && event.getPointerCount() == 1 && dragStartPoint.x != -1) {
                    // Moves by the step since the last event: from (100, 200) to (110, 195) gives
                    // (10, -5), and copying the event next keeps each delta incremental.
                    currentElement.moveByClamped(event.getX() - dragStartPoint.x, event.getY() - dragStartPoint.y);
                    copyPoint(dragStartPoint, event);
                    touchState.needsRedraw = false;
                    refreshState();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null && !currentElement.getBounds().contains(event.getX(), event.getY())) {
                    drawCallback.commitDrawing();
                }
                if (isEventInBounds(event) && !dragging) {
                    moveStartPoint.x = event.getX();
                    moveStartPoint.y = event.getY();
                    selectCallback.selectElementAt(event.getX(), event.getY());
                }
                if (currentElement == null || (!currentElement.getBounds().contains(event.getX(), event.getY()) && !dragging)) {
                    Annotation tagData = new Annotation(true);

                    // With no text style set, a default of black, undecorated, size 50 text is
                    // built and kept in textTagData for later taps.
                    if (textTagData == null) {
                        textTagData = new TextTagData();
                        textTagData.textColor = Color.BLACK;
                        textTagData.textDecoration = null;
                        textTagData.fontSize = 50f;
                    }

                    if (textTagData != null) {
                        tagData.fontFamily = textTagData.fontFamily;
                        tagData.textAlign = "center";
                        tagData.fontWeight = textTagData.fontWeight;
                        tagData.fontStyle = textTagData.fontStyle;
                        tagData.textDecoration = textTagData.textDecoration;
                        tagData.lineHeight = textTagData.lineHeight;
                        tagData.textColor = textTagData.textColor;
                        tagData.fontSize = textTagData.fontSize;
                    }
                    pageControl.setChangeListener(tagData);
                }
                if (currentElement != null) {
                    touchState.needsRedraw = true;
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    @Override
    public boolean hasCurrentElement() {
        return currentElement != null;
    }

    @Override
    public boolean onScale(float value, float cx, float cy, float s)
    {
        // Only the first argument is used, and currentElement is dereferenced directly, so this
        // must only run while hasCurrentElement is true.
        currentElement.setScale2(value);
        return true;
    }

    @Override
    public boolean rotateBy(int deltaAngle)
    {
        // Subtracts the delta: rotation 30 with delta 10 becomes 20.
        currentElement.setRotation(currentElement.getRotation() - deltaAngle);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (currentElement != null) {
            ((AudioBubble) currentElement).draw(canvas);
        }
    }


    @Override
    public void setCurrentSvgElement(SvgElement element) {
        super.setCurrentSvgElement(element);
        // The new element counts as being dragged, so the next up neither selects nor builds a new
        // Annotation.
        dragging = true;
    }

    public void updateBubble2(Annotation bubbleTagData, String backgroundFileName, int width, int height) {

        Log.d("AudioBubbleDrawer", "updateBubble() called with: bubbleTagData = [" + bubbleTagData + "], backgroundFileName = [" + backgroundFileName + "], width = [" + width + "], height = [" + height + "]");
        // The first call creates the bubble, names it from bubbleTagData and centres it at (0, 0).
        // Later calls with a changed shapeType or shapeStyle remove the element under the old
        // unique id and rename the bubble. Both paths then pass downPoint to setText.
        if (currentElement == null) {
            currentElement = new AudioBubble();
            bubbleTagData.updateName();
            currentElement.setName(bubbleTagData.elementName);
            applyStyle(currentElement);
            currentElement.setCenter(new PointF(0, 0));
        } else {
            Annotation tagData = currentElement.buildInfo();
            if (tagData.shapeType != bubbleTagData.shapeType || tagData.shapeStyle != bubbleTagData.shapeStyle) {
                bubbleTagData.updateName();
                selectCallback.removeSvgElement(currentElement.getUniqueIdValue());
                currentElement.setName(bubbleTagData.elementName);
            }
        }
        currentElement.setText(backgroundFileName, downPoint, width, height);

        // apply text
        ImageElement element = (ImageElement) currentElement.findChild(ImageElement.class);
        // Centre of the bubble's ImageElement child: posX 10 and width 100 give x 60.
        PointF position = new PointF(element.getPosX() + (element.getWidth() / 2.0f), element.getPosY() + (element.getHeight() / 2.0f));
        int widthOffset = width - 40;

        if(bubbleTagData.fitWidth) {
            currentElement.applyTextInfo(bubbleTagData, position, widthOffset, height);
        }

        // When only fitHeight is set, neither branch runs and applyTextInfo is not called.
        if(!bubbleTagData.fitWidth && !bubbleTagData.fitHeight) {
            currentElement.applyTextInfo(bubbleTagData, position, 0, 0);
        }

        currentElement.setAudio(bubbleTagData.audio);
    }

    @Override
    public boolean isMovable() {
        return true;
    }
}
