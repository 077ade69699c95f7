package app.fenvaria

import android.text.format.DateUtils
import com.belrazo.binder.ui.util.AndroidUtils
import app.core2.ApplicationDelegate
import app.image.DateFormatUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Meet request availability for one day
 */
class MrAvailability(
    val date: String,
    val slots: MutableList<String>,
    val timezone: String
) {

    /**
     * TimeSlotAdapter shows all slots when this is set and only the first ten otherwise. It is
     * left out of equals and hashCode.
     */
    var selected = false

    /**
     * Time slot format with 24h
     */
    private val slotFormatter = SimpleDateFormat("HHmmss").apply {
        // set time zone of busy slots
        this.timeZone = TimeZone.getTimeZone(timezone)
    }

    /**
     * The pattern is picked once per instance from the device's 24-hour setting, e.g. "14:30"
     * versus "2:30 PM".
     */
    private val localTimeFormatter = SimpleDateFormat(
        if (AndroidUtils.getTimeFormatFlags(ApplicationDelegate.getContext())
            == DateUtils.FORMAT_24HOUR
        ) "HH:mm" else "h:mm a"
    )

    /**
     * Format the given time slot
     * @param slot the slot time
     * @return the formatted time string
     */
    fun formatSlot(slot: String): String {
        // The slot is read as a time in timezone and printed in the device default zone, so the
        // shown time can differ from the stored digits.
        val time = slotFormatter.parse(slot)

        return localTimeFormatter.format(time)

    }


    /**
     * Convert the availability date to local date
     * @return java.util.Date
     */
    val toLocalDate: Date by lazy {
        // Computed once, on first use, as midnight in the device default zone.
        SimpleDateFormat("yyyyMMdd").parse(date)
    }

    fun isOnDate(c: Calendar): Boolean {
        return DateFormatUtils.isSameDay(c.time.time, toLocalDate.time)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MrAvailability) return false

        if (date != other.date) return false
        if (slots != other.slots) return false
        if (timezone != other.timezone) return false

        return true
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + slots.hashCode()
        result = 31 * result + timezone.hashCode()
        return result
    }

    override fun toString(): String {
        return "MrAvailability(date='$date', slots=$slots, timezone='$timezone')"
    }


}
