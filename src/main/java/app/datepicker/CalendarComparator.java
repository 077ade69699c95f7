package app.datepicker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders calendars by instant. Nulls sort before all non-null calendars and are equal to each
 * other.
 */
public class CalendarComparator implements Comparator<Calendar>, Serializable {

    @Override
    public int compare(Calendar lCalendar, Calendar rCalendar) {
        if (null == lCalendar || null == rCalendar) {
            return (null == lCalendar ? 0 : 1) - (null == rCalendar ? 0 : 1);
        }
        // -1=before,  0=equals, 1=after
        return lCalendar.compareTo(rCalendar);
    }
}
