/*
 * Activity that forces fullscreen and turns on stacking by overriding both base-class hooks to
 * return true.
 */
package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

public class WebClipActivity extends MXStackActivity {

    @Override
    protected boolean isFullscreenForced() {
        return true;
    }

    protected boolean isStackEnabled() {
        return true;
    }
}
