package time

import java.util.Calendar

/** Due dates picked on a calendar. */
object DueDateUtil {
    /** An action picked for a day is due at the end of that day. */
    fun toDueDate(dayMillis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dayMillis
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
