/*
 * Call status codes, grouped into hundreds: 1xx for calls still in setup or in progress, 2xx for
 * finished outcomes, and 0 for invalid.
 */
package app.call3;

public enum CallState {
    INVALID(0),
    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),
    CANCELED(200),
    NO_ANSWER(210),
    DECLINED(220),
    ENDED(230),
    FAILED(240);

    private int code;

    CallState(int code) {
        this.code = code;
    }

    /**
     * Any code not listed maps to INVALID, for example 150 or -1, so callers never get null.
     */
    public static CallState fromCode(int code) {
        switch (code) {
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
            case 0:
            default:
                return INVALID;
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * True exactly for the 200 to 240 outcomes; INVALID and the 1xx states are not terminal.
     */
    public boolean isTerminal() {
        return code == 200 || code == 210 || code == 220 || code == 230 || code == 240;
    }
}
