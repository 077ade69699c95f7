/*
 * A Dot that starts at opacity 127 and reports its shape type as Highlight.
 */
package app.annotation;

/**
 * highlight element
 */

public class HighlightElement extends Dot {
    public HighlightElement() {
        super();
        this.setOpacity(127);
    }

    @Override
    public app.config.ElementType2 getShapeType() {
        return app.config.ElementType2.Highlight;
    }

}
