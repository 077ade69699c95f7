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
		// Never returns 0, so two equal days are not reported as equal and the order of the pair
		// depends on argument order.
		if (lhs.isBefore(rhs))
			return -1;
		else
			return 1;
	}
}
