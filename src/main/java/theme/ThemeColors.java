/*
 * Resolves theme colour attributes to ARGB ints by handing every lookup to Material's
 * MaterialColors. The many alias methods below all forward to the four getColor overloads, so one
 * change there changes every alias. View overloads read the theme of the view's context.
 * isLightColor separately classifies a colour by its relative luminance.
 */
package theme;

import android.content.Context;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;

/**
 * Colours of the current theme, looked up by attribute (R.attr.colorPrimary, colorOnSurface...),
 * from a view's context or a context. Without a default, a theme that lacks the attribute throws
 * IllegalArgumentException (as Material's lookup does); with one, the default is returned.
 */
public final class ThemeColors {

    /**
     * Passed to Material's context lookup as the component name it reports when the theme lacks
     * the attribute.
     */
    private static final String COMPONENT = "ThemeColors";

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private ThemeColors() {
    }

    public static int getColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int getColor(View view, int attr, int defaultColor) {
        return MaterialColors.getColor(view, attr, defaultColor);
    }

    public static int getColor(Context context, int attr) {
        // With no default, a theme missing the attribute throws IllegalArgumentException instead
        // of returning a fallback colour.
        return MaterialColors.getColor(context, attr, COMPONENT);
    }

    public static int getColor(Context context, int attr, int defaultColor) {
        return MaterialColors.getColor(context, attr, defaultColor);
    }

    /**
     * Gives the same result as getColor(View, int); this and every later alias family only forward
     * to the matching getColor overload.
     */
    public static int resolveColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int resolveColor(View view, int attr, int defaultColor) {
        return getColor(view, attr, defaultColor);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int resolveColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int getThemeColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getThemeColor(View view, int attr, int defaultColor) {
        return getColor(view, attr, defaultColor);
    }

    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveColorAttr(View view, int attr) {
        return getColor(view, attr);
    }

    public static int resolveColorAttr(View view, int attr, int defaultColor) {
        return getColor(view, attr, defaultColor);
    }

    public static int resolveColorAttr(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int resolveColorAttr(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveViewColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getViewColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getColorFromAttr(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getColorOrDefault(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveColorWithDefault(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    /**
     * True for a colour light enough that dark text reads on it.
     */
    public static boolean isLightColor(int color) {
        // calculateLuminance gives relative luminance from 0 to 1. White scores 1.0 and black 0.0.
        // Mid grey 0x808080 scores about 0.22, so it counts as dark despite its half-strength
        // channels. A value of exactly 0.5 also counts as dark.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }
}
