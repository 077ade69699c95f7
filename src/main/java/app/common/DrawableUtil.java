package app.common;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {
    /**
     * The stroke color follows the drawable's state through the ColorStateList; width is in
     * pixels.
     */
    public static void setStrokeColor(GradientDrawable gradientDrawable, int width, ColorStateList colorStateList) {
        gradientDrawable.setStroke(width, colorStateList);
    }
}
