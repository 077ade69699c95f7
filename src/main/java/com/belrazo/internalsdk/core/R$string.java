/*
 * Holds one string resource ID constant; the private constructor keeps the class from being
 * instantiated.
 */
package com.belrazo.internalsdk.core;

public final class R$string {
    public static final int app_name = 2132020048;

    private R$string() {
    }
}
