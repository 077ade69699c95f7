package standin.shadows;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the system's biometric prompt (the fingerprint or face check that the system UI
 * runs for android.hardware.biometrics.BiometricPrompt): Robolectric's prompt, which the test
 * answers with ShadowBiometricPrompt's authenticateCurrentSessionSuccessfully,
 * failCurrentSessionOnce or cancelCurrentSession, as the user's finger would; a successful check
 * hands back the CryptoObject the prompt was given, as the system does once the key may be used
 * (Robolectric's own hands back none).
 */
@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult.class,
                        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                        ClassParameter.from(int.class, result.getAuthenticationType())));
            }
        });
    }
}
