package app.binder;

/**
 * Result callback for binder action.
 */
public interface ResultCallback {
    /**
     * Success carries a message, a file ID and a share message. Failure carries an integer code
     * and text.
     */
    void onSuccess(String message, String fileId, String shareMessage);

    void onFailure(int errorCode, String errorMessage);
}
