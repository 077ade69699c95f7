/*
 * Provides a static run method with an empty body, so calling it has no effect.
 */
package app.biometric;

public final class NoOpHelper {
    public static void run() {}
}
