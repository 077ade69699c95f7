/*
 * Models a reply listing time slots under data.timeslots, where each slot has a start_time and an
 * end_time stored as Long values.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class TimeslotsResponse(
    @SerializedName("data")
    val data: TimeslotsData? = null
): ApiResponse() {
    override fun toString(): String {
        return "MrTimeSlotData(data=$data)"
    }

    data class TimeslotsData(
        @SerializedName("timeslots")
        val timeslots: List<TimeSlot>? = null
    ) {
        override fun toString(): String {
            return "Data(timeSlots=$timeslots)"
        }
    }

    /**
     * Both times are required constructor values with no defaults. Nothing here checks that
     * endTime comes after startTime.
     */
    data class TimeSlot(
        @SerializedName("start_time")
        val startTime: Long,

        @SerializedName("end_time")
        val endTime: Long
    ) {
        override fun toString(): String {
            return "TimeSlot(start_time=$startTime, end_time=$endTime)"
        }
    }
}
