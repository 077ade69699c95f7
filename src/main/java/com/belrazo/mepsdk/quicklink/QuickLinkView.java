/*
 * Callbacks the presenter uses to report link creation, pin changes and failed content checks.
 */
package com.belrazo.mepsdk.quicklink;

import app.mvp.MxView;

import app.model.Board;

public interface QuickLinkView extends MxView {
    void onLinkCreated(Board binder);

    void onPinStatusChanged(boolean isPinned);
    void onNoPermission();
    void onInvalidBinder();
}
