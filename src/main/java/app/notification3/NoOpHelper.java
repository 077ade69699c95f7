/*
 * Holds one static method whose body does nothing. Calling it only triggers loading of this class.
 */
package app.notification3;

public final class NoOpHelper {
  /**
   * Intentionally empty.
   */
  public static void ensureLoaded() {}
}
