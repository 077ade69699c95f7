package availability2

import org.json.JSONArray
import org.json.JSONObject

/**
 * The available periods of one day of the week (0 Sunday .. 6 Saturday). An unavailable day keeps
 * its periods, so switching it on again brings them back.
 */
class WeekAvailability(
    val weekday: Int,
    var timeSlots: MutableList<TimeSlot>? = null,
    var unavailable: Boolean = false
) : Cloneable {

    /** The day under the name the edit screen reads. */
    val dayOfWeek: Int
        get() = weekday

    val isUnavailable: Boolean
        get() = unavailable

    /** A deep copy: editing the copy's periods leaves this day as it is. */
    public override fun clone(): WeekAvailability =
        WeekAvailability(weekday, timeSlots?.map { it.clone() }?.toMutableList(), unavailable)

    fun toJson(): JSONObject = JSONObject()
        .put("day_of_week", weekday)
        .put("is_close", unavailable)
        .put("time_slots", JSONArray().also { array -> timeSlots?.forEach { array.put(it.toJson()) } })

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeekAvailability) return false
        return weekday == other.weekday && unavailable == other.unavailable &&
                (timeSlots ?: emptyList<TimeSlot>()) == (other.timeSlots ?: emptyList<TimeSlot>())
    }

    override fun hashCode(): Int = 31 * (31 * weekday + unavailable.hashCode()) + (timeSlots ?: emptyList<TimeSlot>()).hashCode()

    companion object {
        fun fromJson(json: JSONObject): WeekAvailability {
            val slots = json.optJSONArray("time_slots")?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { TimeSlot.fromJson(it) }
            }?.toMutableList()
            return WeekAvailability(json.optInt("day_of_week"), slots, json.optBoolean("is_close"))
        }
    }
}
