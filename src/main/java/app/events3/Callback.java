package app.events3;

/**
 * Common callback for chat client.
 */
public interface Callback<T> {
  /** Success callback
   * @param result - result
   */
  void onSuccess(T result);

  /** Error callback
   * @param errCode - error code returned
   * @param errMsg - error message
   */
  void onError(int errCode, String errMsg);
}
