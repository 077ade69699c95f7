package app.ui.callback;

import android.graphics.RectF;

import app.annotation.SvgElement;

/**
 * Lets the draw tools and layers select, edit, erase and remove the page's elements, and ask
 * whether the current element may be edited.
 */
public interface ViewGestureHandler {
    boolean isCurrentElementEditable();
    boolean selectGroupElementAt(float x, float y);
    boolean selectElementAt(float x, float y);
    void startEditingElement(SvgElement element);
    void eraseElementAt(float x, float y);
    void removeSvgElement(String id);
    void selectElementsInRect(RectF rect);
}
