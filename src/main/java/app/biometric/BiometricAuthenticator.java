/*
 * Common contract for the two authenticators: run one biometric encrypt or decrypt of a string, or
 * cancel the running one.
 */
package app.biometric;

import android.os.CancellationSignal;

public interface BiometricAuthenticator {
    void authenticate2(String keyName,
                       int mode,
                       String data,
                       CancellationSignal cancel,
                       BiometricManager.AuthCallback callback);
    void cancel();
}
