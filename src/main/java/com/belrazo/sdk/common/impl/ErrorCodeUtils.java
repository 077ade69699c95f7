/*
 * Maps error codes from two sources, ErrorInfo objects and plain integer request codes, onto one
 * set of SDK codes, and maps an SDK code to its message text. Callers convert first and then pass
 * the result to convertToSDKErrorMessage, so both steps must agree on the same code set. Any code
 * without a case becomes 0, which reads as "Unknown error".
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.meetsdk.ErrorInfo;

public class ErrorCodeUtils {
    /**
     * Switches on error.getErrorCode(). For example, 515 falls in the 258/514/515 group and
     * returns 8, while an unlisted code such as 5 returns 0.
     */
    public static int convertToSDKErrorCode(ErrorInfo error) {
        switch (error.getErrorCode()) {
            case 2:
                return 9;
            case 3:
            case 4:
                return 2;
            case 258:
            case 514:
            case 515:
                return 8;
            case 260:
            case 771:
            case 775:
                return 7;
            case 516:
            case 770:
                return 3;
            case 1027:
            case 1283:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Several source codes share one SDK code. For example, 100, 150 and 413 all give 4, and 404,
     * 406, 409 and 60010 all give 7.
     */
    public static int convertToSDKErrorCode(int restErrorCode) {
        int errorCode;
        switch (restErrorCode) {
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
            case 400:
                errorCode = 9;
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
            case 60010:
                errorCode = 7;
                break;
            case 408:
                errorCode = 5;
                break;
            case 412:
                errorCode = 8;
                break;
            case 3000:
                errorCode = 2;
                break;
            case 10201:
                errorCode = 1;
                break;
            case 60020:
                errorCode = 11;
                break;
            case 60030:
                errorCode = 12;
                break;
            default:
                errorCode = 0;
        }
        return errorCode;
    }

    /**
     * Covers SDK codes 1 to 12, and 0 or any other value falls to the default. Traced end to end,
     * convertToSDKErrorCode(404) gives 7, and this method turns 7 into "Some object related with
     * the request is invalid".
     */
    public static String convertToSDKErrorMessage(int sdkErrorCode) {
        String errorMsg;
        switch (sdkErrorCode) {
            case 1:
                errorMsg = "No account is linked yet";
                break;
            case 2:
                errorMsg = "No network connection";
                break;
            case 3:
                errorMsg = "No permission for the request";
                break;
            case 4:
                errorMsg = "Exceed limit of the user’s plan";
                break;
            case 5:
                errorMsg = "Request timeout";
                break;
            case 6:
                errorMsg = "Invalid account info";
                break;
            case 7:
                errorMsg = "Some object related with the request is invalid";
                break;
            case 8:
                errorMsg = "The precondition of the request is not satisfied";
                break;
            case 9:
                errorMsg = "The request is not valid which typically means parameter error";
                break;
            case 10:
                errorMsg = "The request is not supported by the device or declined by the user";
                break;
            case 11:
                errorMsg = "Meeting already ended";
                break;
            case 12:
                errorMsg = "Incorrect meet password";
                break;
            default:
                errorMsg = "Unknown error";
                break;
        }
        return errorMsg;
    }
}
