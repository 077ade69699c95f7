package availability2

import org.json.JSONObject

/**
 * One available period of a day, its ends stored as "HHmmss" in the availability's time zone
 * ("240000" is the end of the day). errorType marks a period the edit screen cannot save:
 * 1 start not before end, 2 overlapping the period before it, 3 no period of at least an hour left.
 */
class TimeSlot(
    var startTime: String,
    var endTime: String
) : Cloneable {

    var errorType: Int = 0

    /** The start under the name the overview screen reads. */
    val start: String
        get() = startTime

    /** The end under the name the overview screen reads. */
    val end: String
        get() = endTime

    /** Length in minutes; 0 when the end is not after the start. */
    val minutes: Int
        get() = (TimeFormatter.toMinutes(endTime) - TimeFormatter.toMinutes(startTime)).coerceAtLeast(0)

    public override fun clone(): TimeSlot = TimeSlot(startTime, endTime).also { it.errorType = errorType }

    fun toJson(): JSONObject = JSONObject().put("start_time", startTime).put("end_time", endTime)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeSlot) return false
        return startTime == other.startTime && endTime == other.endTime
    }

    override fun hashCode(): Int = 31 * startTime.hashCode() + endTime.hashCode()

    override fun toString(): String = "TimeSlot($startTime-$endTime, errorType=$errorType)"

    companion object {
        fun fromJson(json: JSONObject): TimeSlot =
            TimeSlot(json.optString("start_time", "090000"), json.optString("end_time", "170000"))
    }
}
