package app.common;

import android.content.res.Resources;

import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers of the meeting and due-date screens. Times and spans are in milliseconds.
 */
public final class TimeUtils {

    /**
     * The hour a picked due day stands for: the start of the working day.
     */
    private static final int WORK_START_HOUR = 9;
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);

    private TimeUtils() {
    }

    /**
     * The same instant six calendar months earlier (31 August gives 28/29 February).
     */
    public static long sixMonthsBefore(long epochMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochMillis);
        cal.add(Calendar.MONTH, -6);
        return cal.getTimeInMillis();
    }

    /**
     * That day at the start of the working day (9:00 local time).
     */
    public static long adjustToWorkStart(long dayMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayMillis);
        cal.set(Calendar.HOUR_OF_DAY, WORK_START_HOUR);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The next five-minute mark (a time already on one is kept).
     */
    public static Date roundToNextFiveMinutes(Date date) {
        long t = date.getTime();
        long minute = TimeUnit.MINUTES.toMillis(1);
        t = (t + minute - 1) / minute * minute;
        long rounded = (t + FIVE_MINUTES - 1) / FIVE_MINUTES * FIVE_MINUTES;
        return new Date(rounded);
    }

    /**
     * "15 minutes", "2 hours": whole hours in hours, anything else in minutes.
     */
    public static String formatDuration(Resources res, long spanMillis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(spanMillis);
        if (minutes >= 60 && minutes % 60 == 0) {
            int hours = (int) (minutes / 60);
            return hours + " " + res.getQuantityString(R.plurals.hours, hours);
        }
        return minutes + " " + res.getQuantityString(R.plurals.minutes, (int) minutes);
    }

    /**
     * The reminder choice for an offset before the start: at start time, N mins or N hour(s)
     * before.
     */
    public static String formatReminderTime(Resources res, long offsetMillis) {
        if (offsetMillis <= 0) {
            return res.getString(R.string.Remind_me_at_start_time);
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(offsetMillis);
        if (minutes >= 60 && minutes % 60 == 0) {
            return res.getString(R.string.Remind_me_x_hour_before, String.valueOf(minutes / 60));
        }
        return res.getString(R.string.Remind_me_x_mins_before, String.valueOf(minutes));
    }
}
