/*
 * Returns a fresh anonymous VersionProvider on each call; it overrides nothing, relying wholly on
 * the interface's own methods.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.ui.app.VersionFactory;
import com.belrazo.binder.ui.app.VersionProvider;

public class SDKVersionFactoryImpl implements VersionFactory {
    @Override
    public VersionProvider getVersionProvider() {
        return new VersionProvider() {
        };
    }
}
