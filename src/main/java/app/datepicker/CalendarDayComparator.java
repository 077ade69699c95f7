package app.datepicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Never returns 0: equal days give 1, so this does not fulfil the Comparator contract.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {

    @Override
    public int compare(CalendarDay lDay, CalendarDay rDay) {
        // -1=before, 1 otherwise
        if(lDay.isBefore(rDay)){
            return -1;
        }
        return 1;
    }
}
