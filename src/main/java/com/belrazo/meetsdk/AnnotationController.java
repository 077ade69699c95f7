package com.belrazo.meetsdk;

/**
 * The annotator of the meeting's shared page (what FilePresentingProviderImpl.getToolProvider()
 * gives): the drawing tool, colour and stroke width, the page it draws on, and whether annotating
 * is on and its tools shown. Its listener hears about changes in the SDK's terms.
 */
public interface AnnotationController {

    enum Tool {
        None, Handwriting, Highlight, Arrow, Line, RoundRect, Eraser, LaserPointer, Ellipse
    }

    interface Listener {
        void onToolChanged(AnnotationController controller, Tool tool);

        void onEnabledChanged(AnnotationController controller, boolean enabled);

        void onVisibilityChanged(AnnotationController controller, boolean visible);
    }

    void setSdkListener(Listener listener);

    void setToolFromSdk(Tool tool);

    void setPageIndex(int index);

    int getPageIndex();

    boolean isEnabled();

    boolean isVisible();

    void setStrokeWidth(int width);

    int getStrokeWidth();

    void setColor(int color);

    int getColor();
}
