package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Host of the signature capture screen (signature.SignatureFragment: draw or type a signature or
 * initials), started for a result from the signing screens; the fragment sets the result
 * and finishes it. Like MXSignActivity, its screen always fills the display.
 */
public class SignatureActivity extends MXStackActivity {

    @Override
    protected boolean isFullscreenForced() {
        return true;
    }
}
