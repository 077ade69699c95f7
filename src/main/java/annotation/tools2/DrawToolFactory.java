/*
 * Maps each ElementType2 value to a newly constructed tool, so every call returns a fresh instance
 * with no state shared between calls. Several tools are named differently from their type: Line
 * gives MarkerTool and Text gives MovableFieldDrawer.
 */
package annotation.tools2;

import app.config.ElementType2;

/**
 * Factory to produce new draw tools
 */
public class DrawToolFactory {
    public static DrawTool create(ElementType2 type) {
        switch (type) {
            case Line:
                return new MarkerTool();
            case Rect:
                return new RectangleTool();
            case Eraser:
                return new EraserTool();
            case Ellipse:
                return new EllipseTool();
            case Points:
                return new PlaceDotTool();
            case Highlight:
                return new PlaceTool();
            case Image:
                return new ImageTool();
            case Signature:
                return new PathSignDrawer();
            case Text:
                return new MovableFieldDrawer();
            case ArrowLine:
                return new ArrowLineTool();
            case AudioBubble:
                return new AudioBubbleTool();
            case Select:
                return new SelectionTool();
            case Sign:
                return new SignDrawer();

        }
        // Reached for any type without a case; a null type instead throws NullPointerException at
        // the switch.
        return null;
    }
}
