/*
 * Saves a canvas layer with the given alpha over a rectangle, using the overload without flags
 * above API 21, and returns the save count.
 */
package app.compat;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {

    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom,
                                           int alpha) {
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }
        // 31: every save flag set
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, 31);
    }

}
