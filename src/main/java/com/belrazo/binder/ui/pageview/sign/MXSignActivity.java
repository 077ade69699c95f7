package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Host of the signing screen (SignatureInitialsFragment, started through
 * UIDeviceHelper.startStackActivity): a stack activity whose primary fragment always fills the
 * screen, like the other document editors (web clip, web note).
 */
public class MXSignActivity extends MXStackActivity {

    @Override
    protected boolean isFullscreenForced() {
        return true;
    }
}
