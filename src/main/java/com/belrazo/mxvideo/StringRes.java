/*
 * Holds one integer resource identifier constant, app_name, in a nested class.
 */
package com.belrazo.mxvideo;

public final class StringRes {
    private StringRes() {
    }

    public static final class string {
        public static final int app_name = 2132020048;

        private string() {
        }
    }
}
