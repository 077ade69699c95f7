/*
 * Picks the link provider from the entry's identity string; any identity that isn't matched, such
 * as "normal", gets the plain-url provider.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitem.AppEntry;

public class QuickLinkProviderFactory {
    public static QuickLinkProvider create(AppEntry entry) {
        // Switching on a String throws NullPointerException when the identity is null.
        switch (entry.getIdentity()) {
            case "app":
                return new AppSchemeQuickLinkProvider();
            case "JWT":
                return new JwtQuickLinkProvider();
            case "stonehage":
                return new SrlQuickLinkProvider();
            default:
                return new PlainUrlQuickLinkProvider();
        }
    }
}
