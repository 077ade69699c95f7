package com.belrazo.binder.ui.util;

/**
 * UIDeviceHelper under the name some screens use: every UIDeviceHelper static (dpToPx,
 * hideKeyboard, showToast, startStackActivity, showFragment, ...) is callable as DimensionUtils.x.
 */
public final class DimensionUtils extends UIDeviceHelper {

    private DimensionUtils() {
    }
}
