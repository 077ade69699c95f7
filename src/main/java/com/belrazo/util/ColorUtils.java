package com.belrazo.util;

import android.graphics.Color;

/**
 * Shades of a branding colour: the pressed state of a button (darker) and the soft overlay or
 * background behind a control (lighter). The alpha stays.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** Each RGB channel moved towards black by {@code factor} (0 = same, 1 = black). */
    public static int darker(int color, float factor) {
        float keep = 1f - clamp(factor);
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * keep),
                Math.round(Color.green(color) * keep),
                Math.round(Color.blue(color) * keep));
    }

    /** Each RGB channel moved towards white by {@code factor} (0 = same, 1 = white). */
    public static int lighter(int color, float factor) {
        float f = clamp(factor);
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * f),
                Math.round(Color.green(color) + (255 - Color.green(color)) * f),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * f));
    }

    private static float clamp(float factor) {
        return Math.max(0f, Math.min(1f, factor));
    }
}
