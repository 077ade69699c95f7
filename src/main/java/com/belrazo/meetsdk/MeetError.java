package com.belrazo.meetsdk;

/**
 * MeetError
 *
 * Errors involved in method calls will return an MeetError with a specific message/code.
 *
 */
public interface MeetError {

    /**
     * Message for the error status.
     */
    String getMessage();

    /**
     * @return Error code.
     */
    int getErrorCode();

    /**
     * Redeclared from Object, so implementations supply their own text form.
     */
    String toString();
}
