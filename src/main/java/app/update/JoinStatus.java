/*
 * Join states, each tied to a fixed integer code; fromValue finds the state for a code by a linear
 * search over values().
 */
package app.update;

public enum JoinStatus {
    none(0),
    pending(10),
    approved(20),
    denied(30),
    blocked(40);

    int value;
    JoinStatus(int init) {
        value = init;
    }

    public static JoinStatus fromValue(int value) {
        for (JoinStatus joinStatus : JoinStatus.values()) {
            if (joinStatus.getValue() == value) {
                return joinStatus;
            }
        }
        // Any code that matches no state, such as 15, falls back to none instead of returning null
        // or throwing.
        return JoinStatus.none;
    }

    public int getValue() {
        return value;
    }
}
