package com.belrazo.meetsdk;

/**
 * The callback for handling asynchronous operation.
 */
public interface MeetCallback<T> {
    /**
     * Method invoked when this operation is complete and success.
     *
     * @param result The result for this operation.
     */
    void onSuccess(T result);

    /**
     * Method invoked when this operation has failed.
     *
     * @param error Error object.
     */
    void onError(MeetError error);
}
