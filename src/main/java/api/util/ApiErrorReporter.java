/*
 * Sends a fixed "Api is null" failure, with status -1 and a null message, to the listener,
 * ignoring a null listener.
 */
package api.util;

public class ApiErrorReporter {
    public ApiErrorReporter() {
        // EMPTY CONSTRUCTOR
    }

    public void reportApiError(ErrorListener errorListener) {
        if (errorListener != null) {
            errorListener.onFailure(null, -1, "Api is null");
        }
    }

    public interface ErrorListener {
        void onFailure(String errorMessage, int statusCode, String extra);
    }
}
