/*
 * Saves and restores the fragment's mLastFontId field in an Android Bundle for Icepick, under keys
 * prefixed with this class's qualified name. A null bundle on restore changes nothing, so the
 * field keeps its default of zero.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import icepick.Injector;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment> extends Injector.Object<T> {
    private static final Injector.Helper bundleKeys = new Injector.Helper("com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.mLastFontId = bundleKeys.getInt(state, "mLastFontId");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        bundleKeys.putInt(state, "mLastFontId", target.mLastFontId);
    }
}
