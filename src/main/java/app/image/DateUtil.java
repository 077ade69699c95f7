/*
 * Converts epoch milliseconds to a year-month-day string in the default time zone, zero-padding
 * month and day, and parses that string back to a Date at local midnight.
 */
package app.image;

import java.util.Calendar;
import java.util.Date;

//                                       YYYY-MM-DD
public class DateUtil {

    public static String formatDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        // Calendar months are zero-based, so one is added before padding; month index 2 becomes 3
        // and is written as 03.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        StringBuilder builder = new StringBuilder();
        builder.append(c.get(Calendar.YEAR)).append("-");
        if (month < 10) {
            builder.append("0").append(month);
        } else {
            builder.append(month);
        }
        builder.append("-");
        if (day < 10) {
            builder.append("0").append(day);
        } else {
            builder.append(day);
        }
        return builder.toString();
    }

    public static Date parseDate(String value) {
        Calendar c = Calendar.getInstance();
        // Input needs at least three dash-separated numeric parts; fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException.
        String[] values = value.split("-");
        c.set(Integer.parseInt(values[0]),
                Integer.parseInt(values[1]) - 1,
                Integer.parseInt(values[2]), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
