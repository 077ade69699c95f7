/*
 * Maps the two waiting-room audience settings to the integer codes 0 and 10, and codes back to
 * settings.
 */
package app.update;

public enum WaitingRoomAudience {
    WAITING_ROOM_AUDIENCE_GUEST(0),
    WAITING_ROOM_AUDIENCE_ALL(10);
    private final int value;

    WaitingRoomAudience(int waitingRoomAudience){
        value = waitingRoomAudience;
    }

    /**
     * Linear search over values(). A code that matches nothing, such as 5, falls back to
     * WAITING_ROOM_AUDIENCE_GUEST, the code-0 entry, so callers never receive null.
     */
    public static WaitingRoomAudience fromValue(int waitingRoomAudience){
        WaitingRoomAudience[] values = WaitingRoomAudience.values();
        for (WaitingRoomAudience audience : values){
            if (audience.getValue()==waitingRoomAudience){
                return audience;
            }
        }
        return WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST;
    }
    public int getValue() {
        return value;
    }
}
