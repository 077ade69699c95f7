package availability2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Availability that replaces the weekly one from startDate to endDate ("yyyyMMdd"; no end or the
 * same date is a single day): other periods, or unavailable.
 */
class SpecialDay(
    var startDate: String,
    var endDate: String? = null,
    var timeSlots: MutableList<TimeSlot>? = null,
    var isUnavailable: Boolean = false
) {

    fun toJson(): JSONObject = JSONObject()
        .put("start_date", startDate)
        .put("end_date", endDate ?: startDate)
        .put("is_close", isUnavailable)
        .put("time_slots", JSONArray().also { array -> timeSlots?.forEach { array.put(it.toJson()) } })

    companion object {
        fun fromJson(json: JSONObject): SpecialDay {
            val slots = json.optJSONArray("time_slots")?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { TimeSlot.fromJson(it) }
            }?.toMutableList()
            return SpecialDay(json.optString("start_date"), json.optString("end_date").ifEmpty { null }, slots,
                json.optBoolean("is_close"))
        }
    }
}
