package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * The calendars of a linked Google or Outlook account (GET .../calendar/events): Google names a
 * calendar by "summary" and marks the main one "primary"; Outlook uses "name" and
 * "isDefaultCalendar".
 */
class CalendarEventResponse(
    @SerializedName("data")
    val data: List<CalendarItem>? = null
) : ApiResponse() {

    class CalendarItem(
        @SerializedName("id")
        val id: String = "",
        @SerializedName("summary")
        val summary: String? = null,
        @SerializedName("primary")
        val isPrimary: Boolean = false,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("isDefaultCalendar")
        private val defaultCalendar: Boolean = false
    ) {
        fun isDefaultCalendar(): Boolean = defaultCalendar
    }
}
