package app.calendar2;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class CalendarComparator implements Comparator<Calendar>, Serializable
{
	@Override
	public int compare(Calendar lhs, Calendar rhs)
	{
		// If either side is null the two are treated as equal, so nulls keep their place relative
		// to their neighbours in a stable sort.
		if (lhs != null && rhs != null)
			return lhs.compareTo(rhs);

		return 0;
	}
}
