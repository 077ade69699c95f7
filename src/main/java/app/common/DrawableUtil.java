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

    /**
     * The round background of an initials avatar: the theme's primary container colour, with the
     * view's own size.
     */
    public static android.graphics.drawable.Drawable getAvatarBackground(android.content.Context context, android.view.View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(com.google.android.material.color.MaterialColors.getColor(view,
                com.belrazo.mepsdk.R.attr.colorPrimaryContainer));
        return drawable;
    }
}
