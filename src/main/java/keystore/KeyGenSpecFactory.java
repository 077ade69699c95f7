/*
 * Wraps creation of an Android keystore KeyGenParameterSpec builder from an alias and purposes.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyGenSpecFactory {

    public static KeyGenParameterSpec.Builder newBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }
}
