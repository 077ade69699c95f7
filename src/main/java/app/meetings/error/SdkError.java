/*
 * Implements MeetError as a fixed numeric code plus readable text. A static table, filled once
 * when the class loads, maps known codes to messages. fromCode reads that table, create takes
 * caller text, and three converters turn data-sharing, audio/video and conference-session error
 * enums into codes before the same lookup. The message is never null: a code with no table entry
 * carries an empty message.
 */
package app.meetings.error;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.confbridge.ConfSession;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

public class SdkError implements MeetError {

    /**
     * Shared by all factories and only written in the static block. The codes of each commented
     * group lie in one block of 256, for example the screenshare codes 513 to 531 lie in 512 to
     * 767.
     */
    static HashMap<Integer, String> messages = new HashMap<>();

    private int errorCode;
    /**
     * Starts empty, so getMessage returns "" rather than null for an unmapped code.
     */
    private String message = "";

    static {
        // common
        messages.put(1,
                "Unknown error!");
        messages.put(2,
                "Invalid parameters!");
        messages.put(3,
                "Network Proxy connection failed. Please make sure it is valid.");
        messages.put(4,
                "Connect server failed!");
        messages.put(5,
                "The API must be called in Main Thread!");
        // conf
        messages.put(258,
                "Already in one session, end or leave the session firstly!");
        messages.put(274,
                "Has not joined session!");
        messages.put(259,
                "Session invalid, you have quited session or session has been ended!");
        messages.put(260,
                "Component invalid, component has already been ended or session has " +
                        "been ended!");
        messages.put(261,
                "Component initialization failed!");

        // screenshare
        messages.put(513,
                "Screen share conference is not ready!");
        messages.put(514,
                "ScreenShare already in progress!");
        messages.put(515,
                "No screen share in progress!");
        messages.put(516,
                "Screen share privilege not acquired");
        messages.put(517,
                "Start screen share failed!");
        messages.put(531,
                "ScreenShare isn't in start/resume state!");
        messages.put(518,
                "Another one is in progress!");
        messages.put(519,
                "You are not presenter nor host!");
        messages.put(520,
                "ScreenShare has been stopped!");

        // fileshare
        messages.put(769,
                "File presenting already in progress!");
        messages.put(770,
                "File presenting privilege not acquired");
        messages.put(771,
                "Input file doesn't exist!");
        messages.put(772,
                "Fail to upload file to server!");
        messages.put(784,
                "No sharing page found!");
        messages.put(775,
                "Fail to convert file!");

        // voip
        messages.put(1025,
                "Audio conference not ready!");
        messages.put(1026,
                "VOIP already in progress!");
        messages.put(1027,
                "Audio recording device not found!");
        messages.put(1028,
                "Audio playback device not found!");

        // video
        messages.put(1281,
                "Video conference not ready!");
        messages.put(1282,
                "Video already in progress!");
        messages.put(1283,
                "Camera capture device not found or occupied by other application!");
        messages.put(1284,
                "Video camera has not been turned on!");
        messages.put(1296,
                "Has not joined video yet!");

        // chat
        messages.put(1537,
                "Chat already in progress!");

        // recording
        messages.put(1793,
                "Already started recording");
    }

    /**
     * Private so instances come only from the factories; a null message keeps the empty default.
     */
    private SdkError(int errorCode, String message) {
        this.errorCode = errorCode;
        if (message != null) {
            this.message = message;
        }
    }

    /**
     * For example, fromCode(2) gives code 2 with "Invalid parameters!", while fromCode(9999) keeps
     * code 9999 with an empty message.
     */
    static public MeetError fromCode(int errorCode) {
        return new SdkError(errorCode, messages.get(errorCode));
    }

    /**
     * Uses the caller's text as given and skips the table.
     */
    public static MeetError create(int errorCode, String message) {
        return new SdkError(errorCode, message);
    }

    /**
     * Both proxy cases share code 3. Codes 521 and 522 have no table entry, so those errors carry
     * an empty message; any constant not listed becomes code 1, "Unknown error!".
     */
    static public MeetError fromDsError(DSProvider.DSErrorCode errorCode) {
        int m;
        switch (errorCode) {
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                m = 3;
                break;
            case TIMEOUT_JOINSERVER:
                m = 522;
                break;
            case INVALID_PARAM:
                m = 2;
                break;
            case START_DS_DENIED:
                m = 518;
                break;
            case STOP_DS_DENIED:
                m = 519;
                break;
            case INVALID_DSID:
                m = 520;
                break;
            case INTERNAL_SERVER:
                m = 521;
                break;
            default:
                m = 1;
        }

        return new SdkError(m, messages.get(m));
    }

    /**
     * A missing camera maps to 1283, the camera message. Codes 1285, 1286 and 6 have no table
     * entry and get an empty message, and constants not listed become code 1.
     */
    static public MeetError fromAvError(AVProvider.AVErrorCode errorCode) {
        int m;
        switch (errorCode) {
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                m = 3;
                break;
            case TIMEOUT_JOINSERVER:
                m = 1286;
                break;
            case INVALID_PARAM:
                m = 2;
                break;
            case INTERNAL_SERVER:
                m = 1285;
                break;
            case INTERNAL:
                m = 6;
                break;
            case ERR_VIDEO_NO_DEVICE:
                m = 1283;
                break;
            default:
                m = 1;
        }

        return new SdkError(m, messages.get(m));
    }

    /**
     * Only START_CB_DENIED gets its own code, 2052, which has no table entry; every other constant
     * becomes code 1.
     */
    static public MeetError fromCbError(ConfSession.ErrorCode errorCode) {
        int m;
        switch (errorCode) {
            case START_CB_DENIED:
                m = 2052;
                break;
            default:
                m = 1;
        }

        return new SdkError(m, messages.get(m));
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * For example, code 2 prints as "error code=[2] message=Invalid parameters!".
     */
    @Override
    public String toString() {
        return "error code=[" + errorCode + "] message=" + message;
    }
}
