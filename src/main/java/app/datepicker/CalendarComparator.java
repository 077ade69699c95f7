package app.datepicker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders calendars by instant. A null on either side counts as equal, so nulls stay where they are
 * in a stable sort.
 */
public class CalendarComparator implements Comparator<Calendar>, Serializable {

    @Override
    public int compare(Calendar lCalendar, Calendar rCalendar) {
        if (null == lCalendar || null == rCalendar) {
            return 0;
        }
        // -1=before,  0=equals, 1=after
        return lCalendar.compareTo(rCalendar);
    }
}
