package app.mep.util;

/**
 * Argument checks that throw with a formatted message.
 */
public class Preconditions {
  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      // The message is built only when the check fails.
      throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
    }
  }
}
