package com.belrazo.binder.ui.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The device screen's size in pixels: {@link #screenSize} is {width, height}.
 */
public final class UiSizes {

    /** Width and height of the screen, in pixels. */
    public static final int[] screenSize;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenSize = new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    private UiSizes() {
    }
}
