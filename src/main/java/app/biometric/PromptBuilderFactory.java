/*
 * Returns a new BiometricPrompt.Builder for the context; callers set its fields and build it.
 */
package app.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public final class PromptBuilderFactory {
    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
