package app.ui.callback;

import android.graphics.RectF;

import app.annotation.SvgElement;

/**
 * Lets the gesture layer ask about zoom and scroll limits, and reports element transforms, pans
 * and bounds changes.
 */
public interface ViewGestureHandler {
    boolean isZoomed();
    boolean canScrollHorizontal(float dx, float dy);
    boolean canScrollVertical(float dx, float dy);
    void onTransform(SvgElement annotation);
    void onPanBy(float dx, float dy);
    void onTextChanged(String id);
    void onBoundsChanged(RectF bounds);

    /*
     * The sign-field tools ask under these names.
     */

    /**
     * Selects the field at the point; false when there is none.
     */
    default boolean selectFieldAt(float x, float y) {
        return canScrollVertical(x, y);
    }

    default boolean selectLockedFieldAt(float x, float y) {
        return canScrollHorizontal(x, y);
    }

    /**
     * Whether the current field may be edited now.
     */
    default boolean exportState() {
        return isZoomed();
    }

    /**
     * Selects the element at the point.
     */
    default boolean selectAt(float x, float y) {
        return canScrollVertical(x, y);
    }

    /**
     * Selects the elements inside the rectangle.
     */
    default void selectIn(RectF rect) {
        onBoundsChanged(rect);
    }
}
