/*
 * Extension helpers on Meet that read its start time through BinderUtil, either to test it against
 * a given day or to wrap it in a Calendar.
 */
package app.calendar3

import app.image.BinderUtil
import app.image.DateTextFormatter
import app.model.UserBinder as Meet
import java.util.Calendar

fun Meet.isOnDay(dayInMillis: Long): Boolean {
    return DateTextFormatter.isSameDay(BinderUtil.getMeetStartTime(this@isOnDay), dayInMillis)
}

fun Meet.toCalendar(): Calendar {
    return Calendar.getInstance().also { it.timeInMillis = BinderUtil.getMeetStartTime(this@toCalendar) }
}
