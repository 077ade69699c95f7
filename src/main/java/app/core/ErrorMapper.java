/*
 * Translates numeric failure codes from two sources into one shared set of app error types, 1 to
 * 13, and turns an error type into a fixed English message. mapServerCode handles server response
 * codes and mapException handles the code carried by a MeetError. The callers shown here pass the
 * result of mapServerCode into getErrorMessage. Any code that is not listed maps to 0, which
 * getErrorMessage renders as "Unknown error".
 */
package app.core;

import com.belrazo.meetsdk.MeetError;

public class ErrorMapper {
    /**
     * Groups server codes by meaning. For example, 401 and 2020 through 2085 give 6 (invalid
     * account info), 403 gives 3, and 404, 406, 409 and 60010 all give 7. The codes 60020, 60030
     * and 60040 give the meeting-specific types 11, 12 and 13.
     */
    public static int mapServerCode(int serverCode) {
        // Stays 0 when no case matches, because this switch has no default branch.
        int errorCode = 0;
        switch (serverCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                errorCode = 4;
                break;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                errorCode = 6;
                break;
            case 403:
                errorCode = 3;
                break;
            case 404:
            case 406:
            case 409:
                errorCode = 7;
                break;
            case 408:
                errorCode = 5;
                break;
            case 412:
                errorCode = 8;
                break;
            case 400:
                errorCode = 9;
                break;
            case 3000:
                errorCode = 2;
                break;
            case 10201:
                errorCode = 1;
                break;
            case 60010:
                errorCode = 7;
                break;
            case 60020:
                errorCode = 11;
                break;
            case 60030:
                errorCode = 12;
                break;
            case 60040:
                errorCode = 13;
                break;
        }

        return errorCode;
    }

    /**
     * Produces the same target types as mapServerCode, but from a MeetError's own code. For
     * example, 3 and 4 both mean no network (2), 258, 514 and 515 mean a failed precondition (8),
     * and 1027 and 1283 mean unsupported or declined (10). error must be non-null because its code
     * is read directly.
     */
    public static int mapException(MeetError error) {
        int errorCode;

        switch (error.getErrorCode()) {
            case 2:
                errorCode = 9;
                break;
            case 3:
                errorCode = 2;
                break;
            case 4:
                errorCode = 2;
                break;
            case 258:
                errorCode = 8;
                break;
            case 260:
                errorCode = 7;
                break;
            case 514:
                errorCode = 8;
                break;
            case 515:
                errorCode = 8;
                break;
            case 516:
                errorCode = 3;
                break;
            case 770:
                errorCode = 3;
                break;
            case 771:
                errorCode = 7;
                break;
            case 775:
                errorCode = 7;
                break;
            case 1027:
                errorCode = 10;
                break;
            case 1283:
                errorCode = 10;
                break;
            default:
                errorCode = 0;
        }

        return errorCode;
    }

    /**
     * Meaningful for 1 to 13. Zero and every other value fall to the default "Unknown error", so
     * the result is never null.
     */
    public static String getErrorMessage(int errorType) {
        String message;
        switch (errorType) {
        case 1:
            message = "No account is linked yet";
            break;
        case 2:
            message = "No network connection";
            break;
        case 3:
            message = "No permission for the request";
            break;
        case 4:
            message = "Exceed limit of the user’s plan";
            break;
        case 5:
            message = "Request timeout";
            break;
        case 6:
            message = "Invalid account info";
            break;
        case 7:
            message = "Some object related with the request is invalid";
            break;
        case 8:
            message = "The precondition of the request is not satisfied";
            break;
        case 9:
            message = "The request is not valid which typically means parameter error";
            break;
        case 10:
            message = "The request is not supported by the device or declined by the user";
            break;
        case 11:
            message = "Meeting already ended";
            break;
        case 12:
            message = "Incorrect meet password";
            break;
        case 13:
            message = "Waiting list is enabled";
            break;
        default:
            message = "Unknown error";
        }

        return message;
    }
}
