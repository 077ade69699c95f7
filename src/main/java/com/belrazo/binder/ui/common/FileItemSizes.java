package com.belrazo.binder.ui.common;

/**
 * Size of a file tile in the file pickers, {width, height} in dp: the same tiles as the file grid
 * ({@link GridItemSize}).
 */
public final class FileItemSizes {

    public static final int[] TABLET_ITEM_SIZE = GridItemSize.TABLET;

    public static final int[] PHONE_ITEM_SIZE = GridItemSize.PHONE;

    private FileItemSizes() {
    }
}
