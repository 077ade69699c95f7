/*
 * Single-method contract each quick link kind implements to produce its link asynchronously.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitem.AppEntry;
import app.events3.Callback;

public interface QuickLinkProvider {
    public void generateLink(AppEntry entry, Callback<String> callback);
}
