/*
 * Declares the app-side annotation controller on top of the SDK's controller. It holds a tool enum
 * that can be converted from the SDK's tool type, a listener that receives drawing actions along
 * with tool and state changes, and the operations a pager uses to drive annotation on a page.
 * Callers set a listener, then change tools or push shapes, text and points through the presenter
 * to that listener.
 */
package app.meet.pager;

import app.annotation.Annotation;

public interface AnnotationPresenter extends com.belrazo.meetsdk.AnnotationController
{
    enum AnnotationTool
    {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer,
        Select,
        Write,
        FilledRect,
        FilledEllipse,
        Text,
        Image,
        Signature,
        VoiceTag,
        TextTag,
        AudioBubble,
        Cut,
        UserPointer;

        /**
         * Only nine SDK tools map to a same-named value; the default branch turns any other SDK
         * tool into None, so tools such as Text or Cut are never produced by this conversion.
         */
        static AnnotationTool fromSdk(com.belrazo.meetsdk.AnnotationController.Tool tool) {
            switch (tool) {
                case None: return None;
                case Handwriting: return Handwriting;
                case Highlight: return Highlight;
                case Arrow: return Arrow;
                case Line: return Line;
                case RoundRect: return RoundRect;
                case Eraser: return Eraser;
                case LaserPointer: return LaserPointer;
                case Ellipse: return Ellipse;
                default: return None;
            }
        }
    }

    interface AnnotationListener {
        void addText(String text);
        void refresh();
        void addShape(Annotation annotation);
        void commit();
        void clearSelection();
        void sendPoints(int[] points);
        void finish();
        void onToolChanged(AnnotationPresenter presenter, AnnotationTool annotationTool);
        void onStateChanged(AnnotationPresenter presenter);
    }

    void setTool(AnnotationTool tool);
    AnnotationTool getTool();
    void setListener(AnnotationListener listener);
    void refresh();
    void addText(String text);
    void setEnabled(boolean enabled);

    void addShape(Annotation annotation);
    void commit();
    void clearSelection();
    void sendPoints(int[] points);
    int getPageIndex();
    void finish();
    void release();
    int getStrokeWidth();

    void setVisible(boolean isVisible);
}
