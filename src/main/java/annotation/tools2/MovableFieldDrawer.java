/*
 * Drags an existing SvgTextArea or creates one with a tap on empty space. A down event inside the
 * current element's bounds arms the moved flag, and move events then shift the element by the
 * delta from lastPoint. An up event with no drag selects whatever lies under the finger, or builds
 * a new text area there and hands it to signActions.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.SvgTextArea;

public class MovableFieldDrawer extends BaseDrawTool<SvgTextArea> {

	/**
	 * Set by a down inside the current element, or by a tap that selects one. It gates dragging
	 * and whether draw paints the shape outline.
	 */
	private boolean moved = false;
	private PointF lastPoint = new PointF();

	@Override
	public void reset() {
		super.reset();
		moved = false;
	}

	@Override
	public TouchState onTouch(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isEventInBounds(e)) {
					copyPoint(lastPoint, e);
					if (currentElement != null) {
						if (currentElement.getBounds().contains(e.getX(), e.getY())) {
							moved = true;
							touchState.needsRedraw = true;
							refreshState();
						} else {
							drawCallback.finishEditing();
							moved = false;
						}
					} else {
						touchState.needsRedraw = false;
					}
				} else {
					moved = false;
					touchState.needsRedraw = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isEventInBounds(e) && moved) {
					if (currentElement != null) {
						// The delta is measured from the previous event, not from the down, so
						// lastPoint is updated after each step; e.g. going from (100,50) to
						// (104,53) moves the element by (4,3).
						currentElement.moveByClamped(e.getX() - lastPoint.x, e.getY() - lastPoint.y);
						touchState.needsRedraw = false;
						refreshState();
						copyPoint(lastPoint, e);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isEventInBounds(e)) {
					if (!moved) {
						touchHelper.selectElementAt(e.getX(), e.getY());
						if (currentElement == null) {
							currentElement = new SvgTextArea();
							initElement(currentElement);
							if (textTagData != null) {
								currentElement.applyStyle(textTagData);
							}
							currentElement.setX(e.getX());
							currentElement.setY(e.getY());
							touchState.needsRedraw = false;
							signActions.handleSelection(currentElement);
						} else {
							moved = true;
							refreshState();
						}
					}
				}
				if (moved) {
					touchState.needsRedraw = true;
				}
				break;
		}
		return touchState;
	}

	@Override
	public void draw(Canvas canvas) {
		if (currentElement != null) {
			if (moved) {
				currentElement.drawShape(canvas);
			}
			currentElement.drawBackground(canvas);
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
