/*
 * Holds one static method that takes no arguments and does nothing.
 */
package com.belrazo.binder.ui.scan;

public final class EmptyHelper {
    public static void doNothing() {
        // do nothing
    }
}
