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
}
