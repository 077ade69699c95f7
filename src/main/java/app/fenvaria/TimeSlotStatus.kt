package app.fenvaria

/**
 * Time slots status
 */
enum class TimeSlotStatus {
    /**
     * Requesting attendee's available time slots
     */
    QUERYING,

    /**
     * Attendee's time slots retrieved successfully
     */
    SUCCESS,

    /**
     * Retrieve attendee's time slots failed
     */
    FAILED,

    HIDE,

    /**
     * No query is needed
     */
    NONEEDQUERY,
}
