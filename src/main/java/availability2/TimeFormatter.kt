package availability2

import android.text.format.DateUtils
import app.core2.ApplicationDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Times of the availability screens: stored as "HHmmss" ("240000" is the end of the day) and shown
 * as "14:30" or "2:30 PM", following the device's 24-hour setting.
 */
object TimeFormatter {

    private fun displayPattern(): String =
        if (AndroidUtils.getTimeFormatFlags(ApplicationDelegate.getContext()) == DateUtils.FORMAT_24HOUR) "HH:mm" else "h:mm a"

    /** Minutes since midnight of a stored time; "240000" gives 1440. */
    fun toMinutes(stored: String): Int {
        val digits = stored.padEnd(6, '0')
        return digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt()
    }

    /** Today at the stored time (the end of the day is tomorrow's midnight). */
    fun toCalendar(stored: String): Calendar {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.MINUTE, toMinutes(stored))
        return calendar
    }

    /** The time of day of millis, in the stored form. */
    fun toStoredTime(millis: Long): String = SimpleDateFormat("HHmmss", Locale.US).format(millis)

    /** The time of day of millis, as shown. */
    fun formatMillis(millis: Long): String = SimpleDateFormat(displayPattern(), Locale.getDefault()).format(millis)

    /** A stored time as shown. */
    fun formatStoredTime(stored: String): String = formatMillis(toCalendar(stored).timeInMillis)

    /** A stored time as shown (the overview screen's name). */
    fun format(stored: String): String = formatStoredTime(stored)
}
