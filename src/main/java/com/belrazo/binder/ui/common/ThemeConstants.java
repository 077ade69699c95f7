/*
 * Holds shared sizing and colour values as interface constants: pixel-size pairs, width and height
 * ratio pairs, two single colours, an ARGB palette and hex colour strings.
 */
package com.belrazo.binder.ui.common;

import android.graphics.Color;

public interface ThemeConstants {

    /**
     * Each size pair holds two values, for example 320 and 280.
     */
    int thumbnailSize[] = new int[]{320, 280};
    int previewSize[] = new int[]{320, 280};
    int iconSize[] = new int[]{320, 280};
    int badgeSize[] = new int[]{280, 280};
    int maxImageSize[] = new int[]{1024, 1024};

    /**
     * Each ratio pair is two proportions rather than pixel sizes. For example, cardRatio is 196 to
     * 233.
     */
    float thumbnailRatio[] = new float[]{138f, 164.05103f};
    float cardRatio[] = new float[]{196f, 233f};
    float bannerRatio[] = new float[]{139f, 183f};
    float heroRatio[] = new float[]{185f, 242f};
    float squareRatio[] = new float[]{140f, 140f};
    float tileRatio[] = new float[]{180f, 180f};
    float avatarRatio[] = new float[]{92f, 92f};
    float compactRatio[] = new float[]{92f, 96f};
    float wideRatio[] = new float[]{98f, 110f};
    /**
     * Color.rgb sets full alpha, so both single colours are opaque.
     */
    int whiteColor = Color.rgb(255, 255, 255);

    int orangeColor = Color.rgb(255, 165, 0);

    /**
     * Each value is in 0xAARRGGBB form with alpha ff, so all five palette entries are opaque.
     */
    int[] paletteColors = {0xff004499, 0xff425900, 0xff660000, 0xff630063, 0xff7a5100,};

    /**
     * Ten strings in #RRGGBB form, with no alpha component.
     */
    String[] colorHexCodes = new String[]{
            "#0C5E6F",
            "#A7340F",
            "#8A2DA3",
            "#07479A",
            "#673F15",
            "#3D660C",
            "#AC1E4A",
            "#5334BC",
            "#20664D",
            "#552C6D",
    };
}
