/*
 * Loads the magisk_detector native library once in the app zygote, before app processes fork from
 * it.
 */
package com.belrazo.mepwl.magisk;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;

public class AppZygote implements ZygotePreload {
    @Override
    public void doPreload(ApplicationInfo appinfo) {
        System.loadLibrary("magisk_detector");
    }
}
