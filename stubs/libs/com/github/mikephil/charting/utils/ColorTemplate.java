// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): ready-made
// colour palettes for data sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /**
     * These palettes hold other colours than the library's palettes of the same names.
     */
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(196, 230, 234), Color.rgb(140, 206, 214), Color.rgb(82, 163, 178),
            Color.rgb(56, 120, 140), Color.rgb(34, 86, 104)
    };
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 60, 100), Color.rgb(250, 150, 40), Color.rgb(250, 215, 70),
            Color.rgb(110, 190, 90), Color.rgb(60, 150, 220)
    };
    public static final int[] PASTEL_COLORS = {
            Color.rgb(120, 90, 160), Color.rgb(170, 120, 150), Color.rgb(200, 160, 120),
            Color.rgb(130, 180, 160), Color.rgb(110, 140, 190)
    };
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 40), Color.rgb(240, 170, 0), Color.rgb(30, 160, 80),
            Color.rgb(40, 90, 200), Color.rgb(150, 50, 170)
    };
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 240, 150), Color.rgb(250, 250, 150), Color.rgb(250, 210, 150),
            Color.rgb(150, 220, 250), Color.rgb(250, 150, 170)
    };
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(38, 166, 154), Color.rgb(66, 133, 244), Color.rgb(244, 81, 30),
            Color.rgb(124, 77, 255), Color.rgb(253, 216, 53)
    };

    /** The blue that charts use by default. */
    public static int getHoloBlue() {
        // Returns another blue than the library, which gives Color.rgb(51, 181, 229).
        return Color.rgb(40, 170, 220);
    }
}
