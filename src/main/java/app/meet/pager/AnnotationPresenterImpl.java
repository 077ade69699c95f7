/*
 * Holds the annotation state of one page (tool, page index, stroke width, colour, enabled and
 * visible flags) and relays changes to two optional observers, an app listener and an SDK
 * listener. The setters for tool, page, width and colour all lead to one change notification that
 * carries the current tool. The enable and visibility setters instead use their own SDK callbacks
 * plus a generic state change. Drawing actions such as points, shapes, text and commits are not
 * handled here; they are forwarded to the app listener and dropped while none is set.
 */
package app.meet.pager;

public class AnnotationPresenterImpl implements AnnotationPresenter
{
    private boolean enabled;
    private int pageIndex;
    private int strokeWidth;
    private int color;
    private AnnotationListener listener;

    /**
     * Starts as None, while enabled and visible start false and width and colour start at zero
     * until a setter runs.
     */
    private AnnotationTool tool = AnnotationTool.None;
    private com.belrazo.meetsdk.AnnotationController.Listener sdkListener;
    private boolean visible;

    /**
     * Only nine tools have an SDK counterpart here; every other tool is
     * reported to the SDK as None.
     */
    private com.belrazo.meetsdk.AnnotationController.Tool toSdkTool(AnnotationTool tool) {
        switch (tool) {
            case None: return com.belrazo.meetsdk.AnnotationController.Tool.None;
            case Handwriting: return com.belrazo.meetsdk.AnnotationController.Tool.Handwriting;
            case Highlight: return com.belrazo.meetsdk.AnnotationController.Tool.Highlight;
            case Arrow: return com.belrazo.meetsdk.AnnotationController.Tool.Arrow;
            case Line: return com.belrazo.meetsdk.AnnotationController.Tool.Line;
            case RoundRect: return com.belrazo.meetsdk.AnnotationController.Tool.RoundRect;
            case Ellipse: return com.belrazo.meetsdk.AnnotationController.Tool.Ellipse;
            case Eraser: return com.belrazo.meetsdk.AnnotationController.Tool.Eraser;
            case LaserPointer: return com.belrazo.meetsdk.AnnotationController.Tool.LaserPointer;
        }
        return com.belrazo.meetsdk.AnnotationController.Tool.None;
    }

    /**
     * Tells the app listener the full tool but the SDK listener the mapped one: with Text
     * selected, the app sees Text while the SDK sees None. The app listener is always called
     * before the SDK listener.
     */
    private void notifyChanged() {
        if (listener != null) {
            listener.onToolChanged(this, tool);
        }

        if (sdkListener != null) {
            sdkListener.onToolChanged(this, toSdkTool(tool));
        }
    }

    /**
     * Drops both observers, after which every forwarding method silently does nothing; the stored
     * tool, width, colour and flags are kept.
     */
    @Override
    public void release() {
        listener = null;
        sdkListener = null;
    }

    @Override
    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void sendPoints(int[] points) {
        if (listener != null) {
            listener.sendPoints(points);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void commit() {
        if (listener != null) {
            listener.commit();
        }
    }

    @Override
    public void addShape(app.annotation.Annotation shape) {
        if (listener != null) {
            listener.addShape(shape);
        }
    }

    @Override
    public void addText(String text) {
        if (listener != null) {
            listener.addText(text);
        }
    }

    @Override
    public void setListener(AnnotationListener l) {
        listener = l;
    }

    @Override
    public void refresh() {
        if(listener != null){
            listener.refresh();
        }
    }

    @Override
    public void setTool(AnnotationTool t) {
        tool = t;
        notifyChanged();
    }

    @Override
    public AnnotationTool getTool() {
        return tool;
    }

    @Override
    public void finish() {
        if (listener != null) {
            listener.finish();
        }
    }

    @Override
    public void setSdkListener(com.belrazo.meetsdk.AnnotationController.Listener listener) {
        sdkListener = listener;
    }

    /**
     * A page change is announced through the same tool-changed callbacks with the unchanged tool;
     * there is no separate page callback.
     */
    @Override
    public void setPageIndex(int index) {
        pageIndex = index;
        notifyChanged();
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        notifyChanged();
    }

    @Override
    public void setColor(int color) {
        // A colour change is reported like a width change: as a tool change with the same tool.
        this.color = color;
        notifyChanged();
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void clearSelection() {
        if (listener != null) {
            listener.clearSelection();
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;

        // Unlike notifyChanged, this calls the SDK listener first, and the app listener then gets
        // a state change rather than a tool change.
        if (sdkListener != null) {
            sdkListener.onEnabledChanged(this, isEnabled);
        }

        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    @Override
    public void setToolFromSdk(com.belrazo.meetsdk.AnnotationController.Tool t) {
        // Goes through both mappings: an SDK Ellipse becomes Ellipse and is echoed back to the SDK
        // listener as Ellipse, while an SDK tool outside the nine arrives as None.
        setTool(AnnotationTool.fromSdk(t));
    }

    @Override
    public void setVisible(boolean isVisible) {
        visible = isVisible;
        if (sdkListener != null) {
            sdkListener.onVisibilityChanged(this, isVisible);
        }

        if (listener != null) {
            listener.onStateChanged(this);
        }
    }
}
