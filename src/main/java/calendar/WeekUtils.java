package calendar;

import dates.CalendarDateBuilder;

import model.CalendarDate;
import model.IndexedLabel;
import model.WeekDay;

class WeekUtils {

	/**
	 * Counts how many times weekday `day` falls in a period of `totalDays` days that starts on
	 * `start`. For example, an offset of 2 and 10 days gives (10-2-1)/7+1 = 2. A negative offset
	 * wraps forward by 7 first.
	 */
	static int weeksBetween(WeekDay day, WeekDay start, int totalDays) {
		int relativeOffset = day.dayOfWeek - start.dayOfWeek;
		return (relativeOffset >= 0) ?
			(totalDays - relativeOffset - 1) / 7 + 1 :
			(totalDays - (7 + relativeOffset) - 1) / 7 + 1;
	}

	/**
	 Day number of week index `label` for weekday `offset` in a period of `dayCount` days
	 starting on `day` (negative labels count from the end), minus `sow`;
	 0 when the result is outside 1..`topDay`.
	*/
	static int dayInWeekOffset(WeekDay day, int dayCount, int label, WeekDay offset, int sow, int topDay) {
		// Gives the 1-based position of `offset`'s first occurrence in the period, in the range
		// 1..7.
		int relativeOffset = (offset.dayOfWeek + 7 - day.dayOfWeek) % 7 + 1;
		relativeOffset = (label > 0) ?
			(label - 1) * 7 + relativeOffset - sow :
			(relativeOffset + 378) - ((relativeOffset + 378 - dayCount) + 6) / 7 * 7 + ((label + 1) * 7) - sow;
		if (relativeOffset <= 0 || relativeOffset > topDay) relativeOffset = 0;
		return relativeOffset;
	}

	/** what week does this label correspond to? */
	static int weekNumberOf (IndexedLabel label, WeekDay day, int weekCount) {
		return label.index + weeksBetween(label.label, day, weekCount) + 1;
	}

	/** returns the first date on or after `date` that falls on `day`. */
	static CalendarDate alignDate (CalendarDate date, WeekDay day) {
		CalendarDateBuilder c = new CalendarDateBuilder(date);
		// If the date is past the target weekday, move forward 7-dif days. If it is before, move
		// forward |dif| days. For example, weekday 5 with target 2 moves forward 4 days. A
		// matching day stays put.
		int dif = WeekDay.fromDate(date).dayOfWeek - day.dayOfWeek;
		if (dif > 0) dif = 7 - dif;
		if (dif < 0) dif = -dif;
		c.day += dif;
		return c.build();
	}

	static int[] reverseArray(int[] array) {
		return reverseRange(array, 0, array.length);
	}

	/**
	 * `start` is inclusive and `end` is exclusive. The result is a new array in reverse order, and
	 * the input is not changed.
	 */
	static int[] reverseRange(int[] array, int start, int end) {
		IntArrayBuilder arr = new IntArrayBuilder();
		for (int k = end; --k>=start;) arr.add(array[k]);
		return arr.build();
	}
}
