package com.belrazo.binder.ui.common;

/**
 * Pixel sizes images are decoded at when a view shows them small: {@link #sizes} is the width and
 * height of a user avatar.
 */
public final class ImageSizes {

    /** Width and height of a decoded avatar, in pixels. */
    public static final int[] sizes = {200, 200};

    private ImageSizes() {
    }
}
