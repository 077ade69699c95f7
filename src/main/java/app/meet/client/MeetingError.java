/*
 * Lists the error codes and messages handed to SDK callers, as OpenChatCallback does with
 * MEPPermissionError and MEPObjectNotFoundError.
 */
package app.meet.client;

public enum MeetingError {
    MEPDomainsError(101, "domains not found"),
    MEPInvalidAccountError(102, "invalid account"),
    MEPNotLinkedError(103, "account not linked"),
    MEPObjectNotFoundError(105, "object not found"),
    MEPMeetEndedError(106, "meet already ended"),
    /**
     * Codes do not follow declaration order; for example, 104 comes after 106 and 107 after 111,
     * so ordinal() differs from getErrorCode().
     */
    MEPNetworkError(104, "cannot connect to server"),
    MEPUnknownError(108, "unknown error"),
    MEPAuthorizedError(109, "invalid account type"),
    MEPAccountDisabledError(110, "account not active"),
    MEPAccountLockedError(111, "account locked"),
    MEPPermissionError(107, "permission denied"),
    MEPIncorrectMeetPasswordError(112, "incorrect meet password"),
    MEPAnotherMeetInProgressError(113, "Unable to join the meeting. Another meeting is in progress."),
    MEPInvalidParamError(114, "invalid parameter"),
    MEPMeetLockedError(115, "meet locked");
    
    /**
     * Each constant's code and message are set once by the constructor, and there are no setters.
     */
    private int errorCode;
    private String errorMessage;

    private MeetingError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
