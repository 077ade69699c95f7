package app.datepicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders days by date; equal days give 0.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {

    @Override
    public int compare(CalendarDay lDay, CalendarDay rDay) {
        // -1=before, 1=after, 0 otherwise
        if(lDay.isBefore(rDay)){
            return -1;
        }
        return lDay.isAfter(rDay) ? 1 : 0;
    }
}
