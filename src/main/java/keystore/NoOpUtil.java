/*
 * Provides a static run method whose body performs no work.
 */
package keystore;

public final class NoOpUtil {
    public static void run() {
    }
}
