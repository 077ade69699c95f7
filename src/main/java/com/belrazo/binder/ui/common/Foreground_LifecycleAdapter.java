/*
 * Routes process lifecycle events to Foreground's package-private handlers. ON_STOP calls
 * onAppBackgrounded and ON_START calls onAppForegrounded. Any other event, and the any-event pass,
 * does nothing.
 */
package com.belrazo.binder.ui.common;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Foreground_LifecycleAdapter implements GeneratedAdapter {

    final Foreground foreground;

    Foreground_LifecycleAdapter(Foreground receiver) {
        this.foreground = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // With a logger present, the handler runs only if the logger approves the call.
            // Without one it always runs.
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                foreground.onAppBackgrounded();
            }
        } else if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                foreground.onAppForegrounded();
            }
        }
    }
}
