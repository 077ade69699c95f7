package com.belrazo.binder.ui.app;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.update.TracerManager;

/**
 * The application context and its resources, for views and helpers that have no context of their
 * own at hand (the context MEPClient.initialize hands to TracerManager).
 */
public final class AppResources {

    private AppResources() {
    }

    public static Context getAppContext() {
        return TracerManager.getContext();
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(getAppContext(), colorRes);
    }
}
