package com.belrazo.binder.ui.common;

/**
 * Size of a file tile in the file grids, {width, height} in dp, for tablets and for phones.
 */
public final class GridItemSize {

    public static final int[] TABLET = {140, 140};

    public static final int[] PHONE = {100, 100};

    private GridItemSize() {
    }
}
