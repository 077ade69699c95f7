package app.common;

import android.graphics.Canvas;

/**
 * A prepared drawing of an annotation item, replayed on a page canvas.
 */
public interface DrawCommand {
    void draw(Canvas canvas);
}
