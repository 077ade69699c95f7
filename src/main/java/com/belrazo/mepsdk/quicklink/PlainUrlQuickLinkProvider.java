/*
 * Hands back the entry's url unchanged as the link, synchronously, and only when a callback is
 * given.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitem.AppEntry;
import app.events3.Callback;

public class PlainUrlQuickLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(AppEntry entry, Callback<String> callback) {
        if (callback != null) {
            callback.onSuccess(entry.getUrl());
        }
    }
}
