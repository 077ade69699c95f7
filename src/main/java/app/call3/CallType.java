/*
 * Kind of peer client a call was made with, read from the call log's numeric code.
 */
package app.call3;

public enum CallType {
    INVALID(0),
    UC(10),
    PHONE(20);

    private int code;

    CallType(int code) {
        this.code = code;
    }

    /**
     * Unknown codes fall back to INVALID, so the result is never null.
     */
    public static CallType fromCode(int code) {
        switch (code) {
            case 10:
                return UC;
            case 20:
                return PHONE;
            case 0:
            default:
                return INVALID;
        }
    }
}
