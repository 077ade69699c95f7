/*
 * Treats a scheme link as handled without reading it: SchemeHandler is built with the link's Uri,
 * isAvailable returns true, and handleGroup ignores the GroupObject and only reports success to
 * the listener.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import com.belrazo.util.Log;

import app.model.GroupObject;
import app.task.SchemeHandler;

class HomeLinkHandler extends SchemeHandler {
    private static final String logTag = "k";
    private final HomeLinkHandler.LinkListener listener;

    public HomeLinkHandler(Uri data, HomeLinkHandler.LinkListener listener) {
        super(data);
        Log.d(logTag, "HomeLinkHandler: ");
        this.listener = listener;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void handleGroup(GroupObject obj) {
        Log.d(logTag, "handleLink: ");
        // The listener may be null, and then handleGroup only logs.
        if (this.listener != null) {
            this.listener.onSuccess();
        }

    }

    public interface LinkListener extends app.task.SchemeHandler.SchemeCallback {
        void onSuccess();
    }
}
