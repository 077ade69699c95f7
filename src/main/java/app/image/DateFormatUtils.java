package app.image;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.mepsdk.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.update.TracerManager;
import theme.ThemeColors;

/**
 * Date and time texts of the app, in the device's locale and time zone. "Relative" forms say Today,
 * Yesterday or Tomorrow for those days; "smart" forms show only the time for today, the day without
 * the year within this year and the full date otherwise. Times are epoch milliseconds.
 */
public class DateFormatUtils {

    /**
     * due_in_timeframe codes of a relative due date (see DueConfig).
     */
    private static final int TIMEFRAME_HOURS = 10;
    private static final int TIMEFRAME_DAYS = 100;
    private static final int TIMEFRAME_WEEKS = 200;

    protected DateFormatUtils() {
    }

    public static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long dayOffset(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    public static boolean isSameDay(long time1, long time2) {
        return startOfDay(time1) == startOfDay(time2);
    }

    public static boolean isToday(long time) {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isYesterday(long time) {
        return startOfDay(time) == dayOffset(System.currentTimeMillis(), -1);
    }

    public static boolean isTomorrow(long time) {
        return startOfDay(time) == dayOffset(System.currentTimeMillis(), 1);
    }

    /**
     * The start of yesterday.
     */
    public static long yesterdayMillis() {
        return dayOffset(System.currentTimeMillis(), -1);
    }

    /**
     * Before tomorrow starts: today, or already past.
     */
    public static boolean isBeforeTomorrow(long time) {
        return time < dayOffset(System.currentTimeMillis(), 1);
    }

    /**
     * A due date that is today or already past.
     */
    public static boolean isDueNow(long dueDate) {
        return isBeforeTomorrow(dueDate);
    }

    public static boolean isSameYear(long time) {
        return isSameYear(time, System.currentTimeMillis());
    }

    public static boolean isSameYear(long time1, long time2) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(time1);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(time2);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    /**
     * Whole calendar days from the first time to the second (negative when the second is earlier).
     */
    public static int daysBetween(long from, long to) {
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static String formatDateWithPattern(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String formatMediumDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatDateOnly(long time) {
        return formatMediumDate(time);
    }

    public static String formatDate(long time) {
        return formatMediumDate(time);
    }

    public static String formatDate(long time, boolean withTime) {
        return withTime ? formatDateTime(time) : formatMediumDate(time);
    }

    public static String formatFullDate(long time) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(time));
    }

    /**
     * Weekday, month and day abbreviated, with the year: "Mon, Jan 8, 2024".
     */
    public static String formatFullDateAbbrev(long time) {
        return formatDateWithPattern(time, "EEE, MMM d, yyyy");
    }

    /**
     * Month and day: "Jan 8".
     */
    public static String formatDateAbbrev(long time) {
        return formatDateWithPattern(time, "MMM d");
    }

    public static String formatDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * withDate false: the time only; relative: Today/Yesterday/Tomorrow for the date.
     */
    public static String formatDateTime(long time, boolean withDate, boolean relative) {
        if (!withDate) {
            return formatTime(time);
        }
        return (relative ? formatRelativeDay(time) : formatMediumDate(time)) + " " + formatTime(time);
    }

    public static String formatDateTimeLocal(long time) {
        return formatDateTime(time);
    }

    public static String formatShortDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * The time for today, the date otherwise.
     */
    public static String formatTodayOrDate(long time) {
        return isToday(time) ? formatTime(time) : formatMediumDate(time);
    }

    public static String formatTimeOrDate(long time) {
        return formatTodayOrDate(time);
    }

    public static String formatTodayOrDateTime(long time) {
        return isToday(time) ? formatTime(time) : formatDateTime(time);
    }

    /**
     * The day without the year within this year, with it otherwise.
     */
    public static String formatDateOrYear(long time) {
        return isSameYear(time) ? formatDateAbbrev(time) : formatMediumDate(time);
    }

    private static String text(int resId) {
        return TracerManager.getContext().getString(resId);
    }

    /**
     * Today, Yesterday or Tomorrow; the medium date for other days.
     */
    public static String formatRelativeDay(long time) {
        if (isToday(time)) {
            return text(R.string.Today);
        } else if (isYesterday(time)) {
            return text(R.string.Yesterday);
        } else if (isTomorrow(time)) {
            return text(R.string.Tomorrow);
        }
        return formatMediumDate(time);
    }

    /**
     * As formatRelativeDay, other days without the year within this year.
     */
    public static String formatRelativeDayShort(long time) {
        if (isToday(time) || isYesterday(time) || isTomorrow(time)) {
            return formatRelativeDay(time);
        }
        return formatDateOrYear(time);
    }

    public static String formatRelativeDate(long time, boolean withTime) {
        String day = formatRelativeDay(time);
        return withTime ? day + " " + formatTime(time) : day;
    }

    public static String formatRecentDate(long time) {
        return formatRelativeDate(time, true);
    }

    public static String formatDateWithRelativeDay(long time) {
        return formatRelativeDate(time, true);
    }

    /**
     * withTime adds the time; relative says Today/Yesterday/Tomorrow for those days.
     */
    public static String formatDayWithOptions(long time, boolean withTime, boolean relative) {
        String day = relative ? formatRelativeDay(time) : formatMediumDate(time);
        return withTime ? day + " " + formatTime(time) : day;
    }

    public static String formatRelativeDateTime(long time, boolean withTime, boolean abbreviated) {
        String day = abbreviated ? formatRelativeDayShort(time) : formatRelativeDay(time);
        return withTime ? day + " " + formatTime(time) : day;
    }

    /**
     * withTime adds the time; relative names today/yesterday/tomorrow; abbreviated drops the year
     * within this year; weekday puts the weekday in front of other days.
     */
    public static String formatRelativeDayTime(long time, boolean withTime, boolean relative, boolean abbreviated,
                                               boolean weekday) {
        String day;
        if (relative && (isToday(time) || isYesterday(time) || isTomorrow(time))) {
            day = formatRelativeDay(time);
        } else if (weekday) {
            day = formatDateWithPattern(time, "EEE, ") + (abbreviated ? formatDateOrYear(time) : formatMediumDate(time));
        } else {
            day = abbreviated ? formatDateOrYear(time) : formatMediumDate(time);
        }
        return withTime ? day + " " + formatTime(time) : day;
    }

    /**
     * The time today, the day within this year, the full date before; withTime adds the time to
     * days other than today.
     */
    public static String formatSmartDateTime(long time, boolean withTime) {
        if (isToday(time)) {
            return formatTime(time);
        }
        String day = formatDateOrYear(time);
        return withTime ? day + " " + formatTime(time) : day;
    }

    public static String formatSmartDate(long time) {
        return formatSmartDateTime(time, false);
    }

    public static String formatSmartDateOptional(long time, boolean withTime) {
        return formatSmartDateTime(time, withTime);
    }

    /**
     * As formatRelativeDayTime without a weekday.
     */
    public static String formatSmartDateFull(long time, boolean withTime, boolean relative) {
        return formatRelativeDayTime(time, withTime, relative, false, false);
    }

    /**
     * "5 minutes ago", "2 days ago"...
     */
    public static String formatTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                .toString();
    }

    public static String formatDaysAgo(long now, long time) {
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatNow(Context context) {
        return formatCurrentDateTime(context);
    }

    public static String formatCurrentDateTime(Context context) {
        long now = System.currentTimeMillis();
        return DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * "Due Today", "Due Tomorrow", "Due on <date>", or "Overdue" for a past date of an item still
     * open (done: never overdue).
     */
    public static String formatDueDate(Context context, long dueDate, boolean done) {
        if (!done && dueDate < System.currentTimeMillis() && !isToday(dueDate)) {
            return context.getString(R.string.Overdue);
        }
        if (isToday(dueDate)) {
            return context.getString(R.string.Due_Today);
        }
        if (isTomorrow(dueDate)) {
            return context.getString(R.string.Due_Tomorrow);
        }
        return context.getString(R.string.Due_on_x, formatMediumDate(dueDate));
    }

    /**
     * A due time given as a span after the start (mock / template items): the span in the unit of
     * the timeframe code (hours, days, weeks; days when none), put into the string resource as
     * amount and unit.
     */
    public static String formatRemainingTime(Context context, int formatRes, long span, int timeframe,
                                             boolean withPrefix) {
        long amount;
        int unitRes;
        if (timeframe == TIMEFRAME_HOURS) {
            amount = TimeUnit.MILLISECONDS.toHours(span);
            unitRes = R.plurals.hours;
        } else if (timeframe == TIMEFRAME_WEEKS) {
            amount = TimeUnit.MILLISECONDS.toDays(span) / 7;
            unitRes = R.plurals.weeks;
        } else {
            amount = TimeUnit.MILLISECONDS.toDays(span);
            unitRes = R.plurals.days;
        }
        String unit = context.getResources().getQuantityString(unitRes, (int) amount);
        return context.getString(formatRes, String.valueOf(amount), unit);
    }

    /**
     * As formatRemainingTime, with the colour to show it in: the error colour when the binder's own
     * due date has passed (meetings excepted), the secondary text colour otherwise.
     */
    public static Map.Entry<String, Integer> formatRemainingTimeEntry(Context context, int formatRes, long span,
                                                                      int timeframe, long binderDueDate,
                                                                      boolean isMeeting) {
        String text = formatRemainingTime(context, formatRes, span, timeframe, true);
        boolean late = !isMeeting && binderDueDate > 0 && binderDueDate < System.currentTimeMillis();
        int color = ThemeColors.getColor(context, late ? R.attr.colorError : R.attr.colorOnSurfaceVariant, 0);
        return new AbstractMap.SimpleEntry<>(text, color);
    }
}
