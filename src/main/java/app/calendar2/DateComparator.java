package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for CalendarDay values
 */
public class DateComparator implements Comparator<CalendarDay>, Serializable
{
	@Override
	public int compare(CalendarDay lhs, CalendarDay rhs)
	{
		// Returns 0 for two equal days, so the order of the pair does not
		// depend on argument order.
		if (lhs.isBefore(rhs))
			return -1;
		else if (lhs.isAfter(rhs))
			return 1;
		else
			return 0;
	}
}
