package app.calendar2;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class CalendarComparator implements Comparator<Calendar>, Serializable
{
	@Override
	public int compare(Calendar lhs, Calendar rhs)
	{
		// Nulls sort before all non-null calendars and are equal to each other.
		if (lhs != null && rhs != null)
			return lhs.compareTo(rhs);

		return (lhs == null ? 0 : 1) - (rhs == null ? 0 : 1);
	}
}
