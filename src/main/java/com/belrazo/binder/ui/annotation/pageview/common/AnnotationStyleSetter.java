/*
 * Declares setters through which a target accepts stroke color, fill color, stroke width and font
 * size.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

public interface AnnotationStyleSetter {
    void setStrokeColor(Integer color);

    void setFillColor(Integer fillColor);

    void setStrokeWidth(float strokeWidth);

    void setFontSize(float fontSize);
}
